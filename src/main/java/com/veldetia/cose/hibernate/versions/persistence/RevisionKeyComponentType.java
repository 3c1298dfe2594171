/*
 * Wraps the revision key's component type so a key can be read from its natural columns or from
 * those plus two trailing columns for the querying branch and revision. hydrate and resolve route
 * the expanded read through nullSafeGet. isEqual and getHashCode count the querying branch and
 * revision when present, and the plain revision only when neither is. setBranchType must run
 * before expanded reads or comparisons involving a querying branch.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.hibernate.RevisionKey;
import com.veldetia.cose.hibernate.utils.WrappedComponentType;
import com.veldetia.cose.hibernate.versions.BranchHibernateEntity;
import com.veldetia.cose.hibernate.versions.RevisionHibernateEntity;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Arrays;

import org.hibernate.EntityMode;
import org.hibernate.HibernateException;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.type.CompositeType;
import org.hibernate.type.Type;

/**
 * Component type of the revision key.
 * This class addresses read of the key extended with the querying branch and revision columns.
 */
public class RevisionKeyComponentType extends WrappedComponentType {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Count of aliases OneToManyVersionedPersister appends; that code fills exactly two slots, so
	 * both sides must change together.
	 */
	static final int EXTRA_COLUMNS = 2;
	
	private final Type idType;
	private Type branchType;
	private final Type revisionType;
	
	/**
	 * Expects the object id as the first subtype and the revision as the second. The revision type
	 * also reads and compares the querying revision.
	 */
	RevisionKeyComponentType(CompositeType componentType) {
		super(componentType);
		idType = componentType.getSubtypes()[0];
		revisionType = componentType.getSubtypes()[1];
	}

	void setBranchType(Type branchType) {
		this.branchType = branchType;
	}
	
	/**
	 * With an inner span of 2, two names read the key normally. Four names read the key from the
	 * first two, then the branch from the third and the revision from the fourth. Any other count
	 * throws, and a null key skips the extras.
	 */
	@Override
	public Object nullSafeGet(ResultSet rs, String[] names, SessionImplementor session, Object owner) throws HibernateException, SQLException {
		int revisionKeyColumnSpan = getInnerType().getColumnSpan(session.getFactory());
		if (names.length == revisionKeyColumnSpan) {
			return super.nullSafeGet(rs, names, session, owner);
		} else {
			int expandedColumnSpan = revisionKeyColumnSpan + EXTRA_COLUMNS;
			if (names.length != expandedColumnSpan) { throw new COSERuntimeException(MessageFormat.format("Unexpected column names - expected {0} or {1} columns: {2}", revisionKeyColumnSpan, expandedColumnSpan, Arrays.toString(names))); }
			String[] naturalIdentifierAliases = Arrays.copyOf(names, revisionKeyColumnSpan);
			RevisionKey revisionKey = (RevisionKey)super.nullSafeGet(rs, naturalIdentifierAliases, session, owner);
			if (revisionKey == null) { return null; }
			revisionKey.setQueryingBranch((BranchHibernateEntity)branchType.nullSafeGet(rs, names[naturalIdentifierAliases.length], session, owner));
			revisionKey.setQueryingRevision((RevisionHibernateEntity)revisionType.nullSafeGet(rs, names[naturalIdentifierAliases.length + 1], session, owner));
			return revisionKey;
		}
	}

	/**
	 * Stock 3.6 Loader reads entity keys by hydrate and resolve, not nullSafeGet: the expanded key is read whole here.
	 */
	@Override
	public Object hydrate(ResultSet rs, String[] names, SessionImplementor session, Object owner) throws HibernateException, SQLException {
		return names.length == getInnerType().getColumnSpan(session.getFactory()) ? super.hydrate(rs, names, session, owner) : nullSafeGet(rs, names, session, owner);
	}

	@Override
	public Object resolve(Object value, SessionImplementor session, Object owner) throws HibernateException {
		// A RevisionKey already built by hydrate's expanded read is returned as it is.
		return value instanceof RevisionKey ? value : super.resolve(value, session, owner);
	}

	/**
	 * Keys with different deleted states are unequal unless one of them is undeleting. After the
	 * ids match, a querying branch or revision set on one key must be set and equal on the other.
	 */
	@Override
	public boolean isEqual(Object x, Object y, EntityMode entityMode, SessionFactoryImplementor factory) throws HibernateException {
		if (x==y) {
			return true;
		} else if (x==null || y==null) {
			return false;
		}
		RevisionKey xKey = (RevisionKey)x, yKey = (RevisionKey)y;
		if (xKey.isFromDeletedEntity() != yKey.isFromDeletedEntity() && !xKey.isUndeleting() && !yKey.isUndeleting()) {
			return false;
		}
		if (xKey.isRestoredVersionOfDeleted() != yKey.isRestoredVersionOfDeleted()) {
			return false;
		}
		if (!idType.isEqual(xKey.getObjectId(), yKey.getObjectId(), entityMode, factory)) {
			return false;
		}
		boolean noQueryingBranchOrRevision = true;
		if (xKey.getQueryingBranch()!=null || yKey.getQueryingBranch()!=null) {
			if (xKey.getQueryingBranch()==null || yKey.getQueryingBranch()==null) {
				return false;
			}
			if (!branchType.isEqual(xKey.getQueryingBranch(), yKey.getQueryingBranch(), entityMode, factory)) {
				return false;
			}
			noQueryingBranchOrRevision = false;
		}
		if (xKey.getQueryingRevision()!=null || yKey.getQueryingRevision()!=null) {
			if (xKey.getQueryingRevision()==null || yKey.getQueryingRevision()==null) {
				return false;
			}
			if (!revisionType.isEqual(xKey.getQueryingRevision(), yKey.getQueryingRevision(), entityMode, factory)) {
				return false;
			}
			noQueryingBranchOrRevision = false;
		}
		if (noQueryingBranchOrRevision) {
			if (xKey.getRevision()!=null || yKey.getRevision()!=null) {
				if (xKey.getRevision()==null || yKey.getRevision()==null) {
					return false;
				}
				if (!revisionType.isEqual(xKey.getRevision(), yKey.getRevision(), entityMode, factory)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * With id hash h, revision hash r and no querying branch or revision, the result is ((17 + h)
	 * × 12673 + r) × 31, where 12673 = 19 × 23 × 29. The deleted and restored flags are left out.
	 */
	@Override
	public int getHashCode(Object x, EntityMode entityMode, SessionFactoryImplementor factory) {
		RevisionKey xKey = (RevisionKey)x;
		int result = 17;
		result += idType.getHashCode(xKey.getObjectId(), entityMode, factory);
		result *=19;
		boolean noQueryingBranchOrRevision = true;
		if (xKey.getQueryingBranch()!=null) {
			result += branchType.getHashCode(xKey.getQueryingBranch(), entityMode, factory);
			noQueryingBranchOrRevision = false;
		}
		result *=23;
		if (xKey.getQueryingRevision()!=null) {
			result += revisionType.getHashCode(xKey.getQueryingRevision(), entityMode, factory);
			noQueryingBranchOrRevision = false;
		}
		result *=29;
		if (noQueryingBranchOrRevision && xKey.getRevision()!=null) {
			result += revisionType.getHashCode(xKey.getRevision(), entityMode, factory);
		}
		result*=31;
		return result;
	}


}
