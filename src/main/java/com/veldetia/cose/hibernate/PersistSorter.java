/*
 * Orders a batch of versioned domain objects awaiting persist so that each object comes after the
 * objects its non-nullable entity references point to. orderPersists copies the input and hands
 * the copy to sortByDependencies. That method repeatedly asks PersistComparator whether any
 * remaining object must precede a candidate. The comparator reads the subject's property values,
 * types and nullability through its Hibernate persister, and matches entity-valued properties
 * against the other object's entity by identity or by revision keys. Any exception, including a
 * dependency cycle, leaves the original order in place.
 */
package com.veldetia.cose.hibernate;

import com.veldetia.cose.entity.InventoryEntity;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.VersionedDomainObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.impl.SessionFactoryImpl;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Inspects a collection of persist operations and attempts to sort
 * them to an order which avoids to issue errors regarding parent-child inserts.
 */
@Deprecated
public class PersistSorter {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(PersistSorter.class);
    
    /**
     * Taken from hdm once at construction and used by every comparison for the session factory and
     * entity mode.
     */
    private final Session session;
    private final HibernateDomainManager hdm;
    
    public PersistSorter(final HibernateDomainManager hdm) {
        this.session = hdm.getHibernateSession();
        this.hdm = hdm;
    }
    
    /**
     * Returns the persists sorted by foreign key dependencies; on failure the original order is returned.
     * @param currentPersists
     * @return
     */
    public List<VersionedDomainObject> orderPersists(final Collection<VersionedDomainObject> currentPersists) {
        // sortByDependencies drains this copy, so the fallback builds a fresh copy instead of
        // returning a partly emptied list.
        List<VersionedDomainObject> persists = new ArrayList<VersionedDomainObject>(currentPersists);
        try {
            return sortByDependencies(persists, new PersistComparator());

        } catch (Exception e) {
            // Catches the cycle IllegalStateException as well as any failure while inspecting
            // entities.
            LOGGER.warn("Failed to sort persists", e);
            return new ArrayList<VersionedDomainObject>(currentPersists);
        }
    }

    /**
     * Repeatedly takes the first remaining persist that no other remaining persist has to precede.
     */
    private List<VersionedDomainObject> sortByDependencies(final List<VersionedDomainObject> remaining,
            final Comparator<VersionedDomainObject> comparator) {
        List<VersionedDomainObject> sorted = new ArrayList<VersionedDomainObject>(remaining.size());
        while (!remaining.isEmpty()) {
            int next = -1;
            // Candidate i is ready when no other remaining item j compares below it, that is, when
            // no j must be persisted first. The scan takes the earliest ready item, so independent
            // objects keep their input order. Example: A holds a non-nullable reference to B and
            // the list is [A, B]. compare(B, A) is -1, so A is not ready. compare(A, B) is 1, so B
            // is taken first, then A.
            for (int i = 0; i < remaining.size() && next < 0; i++) {
                boolean ready = true;
                for (int j = 0; j < remaining.size() && ready; j++) {
                    ready = (i == j) || comparator.compare(remaining.get(j), remaining.get(i)) >= 0;
                }
                if (ready) {
                    next = i;
                }
            }
            // No ready item means every remaining item has a predecessor. Two objects holding
            // nullable references to each other get -1 in both directions and end here.
            if (next < 0) {
                throw new IllegalStateException("Cyclic dependencies between persists");
            }
            // Each pass removes one item, so the loop runs once per input item and the cost grows
            // with the cube of the batch size.
            sorted.add(remaining.remove(next));
        }
        return sorted;
    }
    
    /**
     * Negative puts o1 first, positive puts o2 first, zero means neither references the other.
     * This is a precedence test for sortByDependencies rather than a consistent ordering, and
     * mutual nullable references yield -1 both ways.
     */
    class PersistComparator implements Comparator<VersionedDomainObject> {
        @Override
        public int compare(final VersionedDomainObject o1, final VersionedDomainObject o2) {
            LocateForeignKeyResult firstResults = hasNonNullableFkTo(o1, o2);
            if (firstResults.foundFk && !firstResults.nullable) {
                return 1;
            }

            LocateForeignKeyResult secondResults = hasNonNullableFkTo(o2, o1);
            if (secondResults.foundFk && !secondResults.nullable) {
                return -1;
            }

            // Only nullable references remain, and the referencing side is placed first.
            if (firstResults.foundFk) {
                return -1;
            } else if (secondResults.foundFk) {
                return 1;
            }

            return 0;
        }
        
        /**
         * Examines all fields of the subject and reports whether one of them references the target,
         * and whether such a reference is non-nullable.
         */
        private LocateForeignKeyResult hasNonNullableFkTo(final DomainObject subject, final DomainObject target) {
            // The defaults report no reference. A subject whose persister isn't an
            // AbstractEntityPersister is not inspected and returns them unchanged.
            final LocateForeignKeyResult results = new LocateForeignKeyResult();

            InventoryEntity subjectEntity = subject.getEntity();
            InventoryEntity targetEntity = target.getEntity();
            
            SessionFactoryImpl factory = (SessionFactoryImpl) session.getSessionFactory();
            EntityPersister subjectPersister = factory.getEntityPersister(subjectEntity.getClass().getName());
            
            if (subjectPersister instanceof AbstractEntityPersister) {
                
                AbstractEntityPersister persister = (AbstractEntityPersister) subjectPersister;
                
                Object[] values = persister.getPropertyValues(subjectEntity, session.getEntityMode());
                Type[] types = persister.getPropertyTypes();
                boolean[] nullable = persister.getPropertyNullability();
                
                for (int i = 0; i < values.length; i++) {
                    
                    if (types[i].isEntityType()) {
                        Class<?> targetEntityClass = targetEntity.getClass();
                        // Matches properties whose declared entity class is the target's class or
                        // one of its supertypes. Properties mapped to no column are skipped.
                        if (types[i].getReturnedClass().isAssignableFrom(targetEntityClass)) {
                            String[] columnNames = persister.getPropertyColumnNames(i);
                            if ((columnNames != null) && (columnNames.length > 0)) {
                                if (values[i] instanceof VersionedHibernateEntity) {
                                    
                                    // The target entity must be a VersionedHibernateEntity. Any
                                    // other kind throws here, and orderPersists then keeps the
                                    // original order.
                                    RevisionKey targetRevisionKey = ((VersionedHibernateEntity) targetEntity).getRevisionKey();
                                    RevisionKey valueRevisionKey = ((VersionedHibernateEntity) values[i]).getRevisionKey();
                                    
                                    if (valueRevisionKey != null) {
                                        
                                        boolean match = false;
                                        
                                        // The same instance matches directly. Otherwise both keys
                                        // need equal object ids, and their revisions, after
                                        // ensureRevision is called for any missing one, need equal
                                        // object ids as well.
                                        if (targetEntity == values[i]) {
                                            
                                            match = true;
                                            
                                        } else { 
                                            
                                            if (targetRevisionKey.getObjectId() == valueRevisionKey.getObjectId()) {
                                                
                                                if (targetRevisionKey.getRevision() == null) {
                                                    hdm.getVersioningSession().ensureRevision(targetEntity);
                                                }
                                                if (valueRevisionKey.getRevision() == null) {
                                                    hdm.getVersioningSession().ensureRevision((VersionedHibernateEntity) values[i]);
                                                }
                                                
                                                if (targetRevisionKey.getRevision().getObjectId() == valueRevisionKey.getRevision().getObjectId()) {
                                                    match = true;
                                                }
                                            } 
                                        }
                                        
                                        // A nullable match records foundFk and the scan continues,
                                        // because a later non-nullable property to the same target
                                        // returns at once with nullable false.
                                        if (match) {
                                            results.foundFk = true;
                                            if (nullable[i] == false) {
                                                results.nullable = false;
                                                return results;
                                            }
                                        }
                                        
                                    } 
                                    
                                } 
                            }
                        }
                    }
                }
            }
            return results;
        }
    }
    
    /**
     * foundFk starts false and nullable starts true, so nullable turns false only together with a
     * found non-nullable reference.
     */
    static class LocateForeignKeyResult {
        LocateForeignKeyResult(){}
        LocateForeignKeyResult(boolean foundFk, boolean nullable) {
            this.foundFk = foundFk;
            this.nullable = nullable;
        }
        boolean foundFk = false;
        boolean nullable = true;
    } 
}
