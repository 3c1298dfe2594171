package com.veldetia.cose.hibernate;

import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.model.CoseBlobType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Blob;
import java.text.MessageFormat;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;

import org.apache.commons.io.IOUtils;
import org.hibernate.engine.jdbc.NonContextualLobCreator;

/**
 * A implementation of the {@link CoseBlobType} interface.
 * 
 */
@Entity
public abstract class VersionedHibernateBlob extends VersionedHibernateLob implements CoseBlobType
{
    private static final long serialVersionUID = 1L;

    /** The actual data saved in the database. */
    @Lob
    @Column(name = "BLOB_DATA")
    private Blob blobData;

    /** The byte array extracted from the data. */
    private transient byte[] blobDataBytes;

    /**
     * A default constructor.
     */
    public VersionedHibernateBlob() { }

    /**
     * Copy constructor which creates an equivalent blob from the specified one.
     * 
     * @param existingBlob
     *            the blob to copy data from.
     */
    public VersionedHibernateBlob(CoseBlobType existingBlob)
    {
        // A null source yields an empty blob with no data, MIME type, file name or data-set flag.
        if (existingBlob != null)
        {
            if (existingBlob.getBlobData() != null)
            {
                // Built from the source's byte copy, so the new instance holds its own Blob and
                // does not share the source's.
                blobData = NonContextualLobCreator.INSTANCE.createBlob(existingBlob.getBlobData());
            }
            setMIMEType(existingBlob.getMIMEType());
            setFileName(existingBlob.getFileName());
            setLobDataSet(existingBlob.isLobDataSet());
        }
    }

    @Override
    public byte[] getBlobData()
    {
        // The bytes are read from the Blob once and then cached. The cache is transient, so after
        // deserialization it is rebuilt on first access.
        if (blobData != null && blobDataBytes == null)
        {
            try
            {
                blobDataBytes = IOUtils.toByteArray(blobData.getBinaryStream());
            }
            catch (Exception ex)
            {
                // Any read failure, checked or not, is raised as an unchecked COSERuntimeException
                // that keeps the cause.
                throw new COSERuntimeException(
                        MessageFormat.format("Failed to read blob data: {0}", ex.toString()), ex);
            }
        }
        // A copy is returned so callers cannot alter the cached bytes.
        return (blobDataBytes != null ? blobDataBytes.clone() : null);
    }

    /**
     * Sets the actual blob data.
     * 
     * @param blobData
     *            the actual blob data to be set.
     */
    private void setBlobData(final byte[] blobData)
    {
        if (blobData != null)
        {
            this.blobData = NonContextualLobCreator.INSTANCE.createBlob(blobData);
        }
        else
        {
            this.blobData = null;
        }
        // Dropping the cache makes the next getBlobData read the new Blob instead of stale bytes.
        this.blobDataBytes = null;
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
        // Only the byte content is written, with no defaultWriteObject, so readObject must read
        // exactly this one object. Null is written when there is no data.
        o.writeObject(getBlobData());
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
        byte[] blobBytes = (byte[]) o.readObject();
        setBlobData(blobBytes);
    }
}
