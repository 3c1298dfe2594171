/*
 * Abstract base for unversioned LOB entities. Its ids come from the OBJECT_ID_SEQ sequence. The
 * persister annotation routes its loads and flushes through the unversioned persister, which adds
 * the data-level security checks.
 */
package com.veldetia.cose.hibernate;

import javax.persistence.Entity;
import javax.persistence.SequenceGenerator;

import org.hibernate.annotations.Persister;

@Entity
@SequenceGenerator(name = "SEQ_STORE", sequenceName = "OBJECT_ID_SEQ")
@Persister(impl = UnversionedDomainObjectTablePerClassPersister.class)
public abstract class UnversionedHibernateLob extends HibernateLob
{
    private static final long serialVersionUID = 1L;

    @Override
    public void setMIMEType(final String mimeType)
    {
        super.setMIMEType(mimeType);
    }

    @Override
    public void setFileName(final String fileName)
    {
        super.setFileName(fileName);
    }
}
