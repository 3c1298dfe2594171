/*
 * Abstract base mapped superclass for stored large objects. It maps a sequence-generated id and an
 * optimistic-lock version stored under the same column name as HibernateEntity, plus a MIME type,
 * a file name and a flag for whether LOB data is present. Those three can be changed only by
 * subclasses. A static helper loads a lazy proxy and unwraps it, and isEquivalent compares two
 * LOBs by their underlying class and id, the same way HibernateEntity does.
 */
package com.veldetia.cose.hibernate;

import com.veldetia.cose.model.CoseLob;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.MappedSuperclass;
import javax.persistence.SequenceGenerator;
import javax.persistence.Version;

import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;

/**
 * Base LOB entity class
 * 
 */
@MappedSuperclass
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
@SequenceGenerator(name="LOB_STORE", sequenceName="LOB_ID_SEQ")
public abstract class HibernateLob implements CoseLob, CoseEntity, Serializable{

    /*
     * Persistence-related constants
     */
    public static final String OBJECT_ID_COLUMN = "OBJECT_ID";
    public static final String OBJECT_ID_SEQ = "OBJECT_ID_SEQ";

    /**
     * Names of class members.
     */
    public static final String MIME_TYPE = "mimeType";
    /**
     * Property names as strings, for referring to these fields by name, such as in queries.
     */
    public static final String FILE_NAME = "fileName";
    public static final String LOB_DATA_SET = "lobDataSet";

	/**
	 * The id is assigned from a database sequence at persist time.
	 */
	@Id
    @GeneratedValue(strategy=GenerationType.SEQUENCE, generator="SEQ_STORE")
	@Column(name = OBJECT_ID_COLUMN)
	private long id;

    /**
     * Reuses the version column name of HibernateEntity so both kinds of table share one lock
     * column name.
     */
    @Version
    @Column(name = HibernateEntity.OPTLOCK_COLUMN)
    private Integer lockVersion;

    @Column(name = "MIME_TYPE")
    private String mimeType;

    @Column(name = "FILE_NAME")
    private String fileName;
    
    /**
     * No annotation here, so under field access JPA persists it under a default column name. It
     * starts as true for new instances.
     */
    private boolean lobDataSet = true;

    //empty constructor to allow proxying
    public HibernateLob(){
    }
    
	public HibernateLob(String mimeType){
		setMIMEType(mimeType);
	}

	@Override
	public long getObjectId() {
		return id;
	}

	@Override
	public void setObjectId(long id) throws IllegalArgumentException {
		this.id = id;
	}

    public Integer getLockVersion() {
        return lockVersion;
    }

    public void setLockVersion(Integer lockVersion) {
        this.lockVersion = lockVersion;
    }

	public String getMIMEType(){
		return mimeType;
	}

	/**
	 * Protected setters leave MIME type, file name and data flag to subclasses; the one-argument
	 * constructor sets only the MIME type.
	 */
	protected void setMIMEType(String mimeType){
		this.mimeType = mimeType;
	}

	public String getFileName() {
		return fileName;
	}

	protected void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public boolean isLobDataSet () {
		return lobDataSet;
	}
	
	protected void setLobDataSet(boolean lobDataSet) {
		this.lobDataSet = lobDataSet;
	}
	

	/**
	 * Takes a HibernateLob instance and returns the real instance, initialising it and
	 * unwrapping it if it is a proxy.
	 * @param <T> HibernateLob type
	 * @param lob
	 * @return The corresponding Lob instance.
	 */
	static <T extends HibernateLob> T getRealHibernateLob(final T lob){
		T  lobLocal = null;
		if(lob == null){
			throw new IllegalArgumentException("Entity Lob passed for initialisation is null");
		}
		
		// Loading the proxy first makes getImplementation return a populated object; a non-proxy
		// is returned as passed.
		Hibernate.initialize(lob);
		lobLocal = lob;
		if (lob instanceof HibernateProxy) {			
			final HibernateProxy hibernateProxy = (HibernateProxy) lob;
			@SuppressWarnings("unchecked")
            final T instance = (T)hibernateProxy.getHibernateLazyInitializer()
					.getImplementation();
			lobLocal = instance;
		}
		return lobLocal;
	}
	
	public boolean isEquivalent(HibernateLob lob) {
		if(this == lob) return true;
		// The underlying classes are compared, so a proxy and its loaded target are treated alike.
		if(!Hibernate.getClass(lob).equals(Hibernate.getClass(this))) return false;
		// An id of 0 never matches, so two distinct LOBs that both have id 0 are not equivalent.
		if(getObjectId() == 0) return false;
		if(getObjectId() != lob.getObjectId()) return false;
		return true;
	}
	
}
