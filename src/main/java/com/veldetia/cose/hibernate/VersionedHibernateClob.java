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
 * A implementation of the {@link CoseClobType} interface.
 * 
 */
@Entity
public abstract class VersionedHibernateClob extends VersionedHibernateLob implements CoseClobType
{
    private static final long serialVersionUID = 1L;

    /** The actual data saved in the database. */
    @Lob
    @Column(name = "CLOB_DATA")
    private Clob clobData;

    /** The actual clob data as a string. */
    private transient String clobDataString;

    /**
     * A default constructor.
     */
    public VersionedHibernateClob() { }

    /**
     * Copy constructor which creates an equivalent clob from the specified one.
     * 
     * @param existingClob
     *            the clob to copy data from.
     */
    public VersionedHibernateClob(CoseClobType existingClob)
    {
        // A null source yields an empty clob with no data, MIME type, file name or data-set flag.
        if (existingClob != null)
        {
            if (existingClob.getClobData() != null)
            {
                // Built from the source's string content, so the new instance holds its own Clob
                // and does not share the source's.
                clobData = NonContextualLobCreator.INSTANCE.createClob(existingClob.getClobData());
            }
            setMIMEType(existingClob.getMIMEType());
            setFileName(existingClob.getFileName());
            setLobDataSet(existingClob.isLobDataSet());
        }
    }

    @Override
    public String getClobData()
    {
        // The text is read from the Clob once and then cached. The cache is transient, so after
        // deserialization it is rebuilt on first access.
        if (clobData != null && clobDataString == null)
        {
            try
            {
                clobDataString = IOUtils.toString(clobData.getCharacterStream());
            }
            catch (Exception ex)
            {
                // Any read failure, checked or not, is raised as an unchecked COSERuntimeException
                // that keeps the cause.
                throw new COSERuntimeException(
                        MessageFormat.format("Failed to read clob data: {0}", ex.toString()), ex);
            }
        }
        // Strings are immutable, so the cached value is returned without copying.
        return clobDataString;
    }

    /**
     * Sets the specified clob data.
     * 
     * @param clobData
     *            the actual clob data to be set.
     */
    private void setClobData(final String clobData)
    {
        if (clobData != null)
        {
            this.clobData = NonContextualLobCreator.INSTANCE.createClob(clobData);
        }
        else
        {
            this.clobData = null;
        }
        // Dropping the cache makes the next getClobData read the new Clob instead of stale text.
        this.clobDataString = null;
    }

    /**
     * Writes the object to the specified stream.
     * 
     * @param o
     *            the object output stream used for writing the object.
     * @throws IOException
     *             if writing the object fails.
     */
    private void writeObject(final ObjectOutputStream o) throws IOException
    {
        // Only the text is written, with no defaultWriteObject, so readObject must read exactly
        // this one object. Null is written when there is no data.
        o.writeObject(getClobData());
    }

    /**
     * Reads the object from the specified stream.
     * 
     * @param o
     *            the object input stream used for reading the data from.
     * @throws IOException
     *             if reading the object fails.
     * @throws ClassNotFoundException
     *             if reading the object fails.
     */
    private void readObject(final ObjectInputStream o)
            throws IOException, ClassNotFoundException
    {
        final String clobString = (String) o.readObject();
        setClobData(clobString);
    }
}
