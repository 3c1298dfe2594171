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
 * Class extended to hold binary data
 */
@Entity
public abstract class UnversionedHibernateBlob extends UnversionedHibernateLob implements CoseBlobType
{

    private static final long serialVersionUID = 1L;

    /** See {@link #getBlobData()}*/
    @Lob
    @Column(name = "BLOB_DATA")
    private Blob blobData;

    /** The byte array representing the contents of this blob */
    private transient byte blobDataBytes[];

    /** Default constructor */
    public UnversionedHibernateBlob()
    {
    }

    /**
     * Constructor creating a copy of the provided blob
     * @param existingBlob the blob to copy
     */
    public UnversionedHibernateBlob(CoseBlobType existingBlob)
    {
        if (existingBlob != null)
        {
            if (existingBlob.getBlobData() != null)
            {
                // The source blob's bytes are read twice: once for the null test and once for the
                // copy.
                blobData = NonContextualLobCreator.INSTANCE.createBlob(existingBlob.getBlobData());
            }
            setMIMEType(existingBlob.getMIMEType());
            setFileName(existingBlob.getFileName());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getBlobData()
    {
        // The blob stream is read only once. The bytes stay cached until setBlobData clears them.
        if (blobData != null && blobDataBytes == null)
        {
            try
            {
                blobDataBytes = IOUtils.toByteArray(blobData.getBinaryStream());
            }
            catch (Exception ex)
            {
                // We failed to read the blob. Place the relevant details into the message and chain the underlying exception
                throw new COSERuntimeException(MessageFormat.format("Failed to read blob data: {0}", ex.toString()), ex);
            }
        }

        // A copy is returned so callers cannot alter the cached bytes.
        return (blobDataBytes != null) ? blobDataBytes.clone() : null;
    }

    /**
     * Replaces the contents of this blob and clears the cached bytes
     * @param blobData the new contents, or null to clear
     */
    public void setBlobData(byte[] blobData)
    {
        if (blobData != null)
        {
            this.blobData = NonContextualLobCreator.INSTANCE.createBlob(blobData);
        }
        else
        {
            this.blobData = null;
        }
        // Clearing the cache makes the next getBlobData read the new blob rather than the old
        // bytes.
        this.blobDataBytes = null;
    }

    /**
     * Writes the contents of the blob to an object output stream
     * @param o the output stream to write to
     * @throws IOException
     */
    private void writeObject(final ObjectOutputStream o) throws IOException
    {
        // Only the bytes are written, never the Blob itself. A null blob is written as null.
        o.writeObject(getBlobData());
    }

    /**
     * Reads from an object input stream to provide the contents of a blob
     * @param o the input stream
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(final ObjectInputStream o) throws IOException, ClassNotFoundException
    {
        byte blobBytes[] = (byte[]) o.readObject();
        // setBlobData rebuilds the Blob and resets the transient cache, so a deserialized object
        // behaves like one built by hand.
        setBlobData(blobBytes);
    }
}
