package com.veldetia.cose.hibernate;

import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.model.CoseClobType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Clob;
import java.text.MessageFormat;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;

import org.apache.commons.io.IOUtils;
import org.hibernate.engine.jdbc.NonContextualLobCreator;

/**
 * Class extended to hold large character data. NOTE: Strings already have support in Hibernate without requiring
 * this to be used.
 */
@Entity
public abstract class UnversionedHibernateClob extends UnversionedHibernateLob implements CoseClobType
{

    private static final long serialVersionUID = 1L;

    /** See {@link #getClobData()} */
    @Lob
    @Column(name = "CLOB_DATA")
    private Clob clobData;

    /** The cached string representation of this clob */
    private transient String clobDataString;

    /** Default constructor */
    public UnversionedHibernateClob()
    {
    }

    /**
     * Constructor creating a copy of the provided clob
     * @param existingClob the clob to copy
     */
    public UnversionedHibernateClob(CoseClobType existingClob)
    {
        if (existingClob != null)
        {
            if (existingClob.getClobData() != null)
            {
                // The source clob's text is read twice: once for the null test and once for the
                // copy.
                clobData = NonContextualLobCreator.INSTANCE.createClob(existingClob.getClobData());
            }
            setMIMEType(existingClob.getMIMEType());
            setFileName(existingClob.getFileName());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getClobData()
    {
        // The character stream is read only once. The string stays cached until setClobData clears
        // it.
        if (clobData != null && clobDataString == null)
        {
            try
            {
                clobDataString = IOUtils.toString(clobData.getCharacterStream());

            }
            catch (Exception ex)
            {
                // We failed to read the clob. Place the relevant details into the message and chain the underlying exception
                throw new COSERuntimeException(MessageFormat.format("Failed to read clob data: {0}", ex.toString()), ex);
            }
        }

        // The cached string is returned directly, since a String cannot be modified by callers.
        return clobDataString;
    }

    /**
     * Replaces the contents of this clob and clears the cached string
     * @param clobData the new contents, or null to clear
     */
    public void setClobData(String clobData)
    {
        if (clobData != null)
        {
            this.clobData = NonContextualLobCreator.INSTANCE.createClob(clobData);
        }
        else
        {
            this.clobData = null;
        }

        // Clearing the cache makes the next getClobData read the new clob rather than the old
        // text.
        this.clobDataString = null;
    }

    /**
     * Writes the contents of the clob to an object output stream
     * @param o the output stream to write to
     * @throws IOException
     */
    private void writeObject(final ObjectOutputStream o) throws IOException
    {
        // Only the text is written, never the Clob itself. A null clob is written as null.
        o.writeObject(getClobData());
    }

    /**
     * Reads from an object input stream to provide the contents of a clob
     * @param o the input stream
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(final ObjectInputStream o) throws IOException, ClassNotFoundException
    {
        String clobString = (String) o.readObject();
        // setClobData rebuilds the Clob and resets the transient cache, so a deserialized object
        // behaves like one built by hand.
        setClobData(clobString);
    }
}
