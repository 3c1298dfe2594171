package com.veldetia.cose.session;

import com.veldetia.cose.model.RelationMetaData;
import com.veldetia.cose.model.VersionedDomainObject;
import com.veldetia.cose.security.COSESecurityManager;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Merge utility for COSE merge operations
 * 
 */
public class MergeUtils {

    private MergeUtils() {

        //prevent instantiation of this static class
    }

    /**
     * Used to obtain all the VersionedDomainObject which are related by the
     * relationName. The driving object is forced readable while the relation
     * is read, bypassing read access security.
     * 
     * @param drivingObject
     *            the object used to access the relation; this must belong on
     *            the targetBranch of the merge currently being performed.
     * @param relationName
     *            name of the relation on the driving object
     * @return all VersionedDomainObjects related to the object passed in
     */
    public static Set<VersionedDomainObject> getRelatedObjects(VersionedDomainObject drivingObject, String relationName) {

        // A null driving object yields the immutable empty set instead of an exception, so callers
        // must not add to the result without copying it first.
        if (drivingObject == null) {
            return Collections.emptySet();
        }

        COSESecurityManager security = new COSESecurityManager();

        // The override has to be in place before getRelation is called. The finally block clears
        // it on every exit, including a thrown exception, so it never outlives this call.
        security.forceReadable(drivingObject);
        try {
            // A relation comes back as null, as a Set of related objects, or as one related
            // object. The branches below turn all three into a Set.
            Object relation = drivingObject.getRelation(relationName);

            if (relation == null) {
                return Collections.emptySet();

            } else if (relation instanceof Set<?>) {
                // The copy lets callers add or remove entries without touching the Set held by the
                // driving object.
                return new HashSet<VersionedDomainObject>((Set<VersionedDomainObject>)relation);

            } else {
                // A single-valued relation is wrapped in a mutable one-element set. Any value that
                // is not a Set must be a VersionedDomainObject, or the cast throws
                // ClassCastException.
                Set<VersionedDomainObject> relationSet = new HashSet<VersionedDomainObject>();
                relationSet.add((VersionedDomainObject)relation);
                return relationSet;
            }
        } finally {
            security.clearForcedReadable();
        }
    }

    /**
     * Searches the searchCollection for the queryingDomainObject by comparing
     * objectIds. If the object is part of the collection, return it. If not,
     * return null.
     * 
     * @param queryingDomainObject
     *            VersionedDomainObject object being searched for in the
     *            searchCollection
     * @param searchCollection
     *            collection of objects on the targetBranch to search
     * @return the matching collection item if it is found, null if not
     */
    public static VersionedDomainObject domainObjectExistsInsearchCollectionIgnoringRevisionId(final VersionedDomainObject queryingDomainObject, final Collection<VersionedDomainObject> searchCollection) {

        if (queryingDomainObject == null) {
            return null;
        }

        if (searchCollection != null) { // null auto returns null
            for (VersionedDomainObject listItem : searchCollection) {
                // Matching uses objectId alone, so another revision of the same entity counts as
                // found. The first match in iteration order is returned, and every item needs a
                // non-null entity.
                if (listItem.getEntity().getObjectId() == queryingDomainObject.getEntity().getObjectId()) {
                    return listItem;
                }
            }
        }
        return null;
    }

    /**
     * Searches the searchCollection for the queryingDomainObject by comparing
     * objectIds. If the object exists in the collection, remove it. 
     * 
     * @param queryingDomainObject
     *            VersionedDomainObject object being searched for in the
     *            searchCollection
     * @param searchCollection
     *            collection of objects on the targetBranch to search
     */
    public static void removeDomainObjectFromSearchCollectionIgnoringRevisionId(final VersionedDomainObject queryingDomainObject, final Collection<VersionedDomainObject> searchCollection) {

        if (queryingDomainObject == null) {
            return;
        }

        // The collection's iterator must support remove, or UnsupportedOperationException is
        // thrown when a match is found.
        if (searchCollection != null && searchCollection.isEmpty() == false) {

            Iterator<VersionedDomainObject> iterator = searchCollection.iterator();

            // The loop runs to the end instead of stopping at the first hit, so every entry
            // sharing the objectId is removed, not only one.
            while (iterator.hasNext()) {
                VersionedDomainObject versionedDomainObject = iterator.next();
                if (versionedDomainObject.getEntity().getObjectId() == queryingDomainObject.getEntity().getObjectId()) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Searches the searchCollection for the queryingObjectId by comparing
     * objectIds. If the object is part of the collection, return it. If not,
     * return null.
     * 
     * @param queryingObjectId
     *            objectId, as a numeric string, being searched for in the
     *            searchCollection
     * @param searchCollection
     *            collection of objects on the targetBranch to search
     * @return the matching collection item if it is found, null if not
     */
    public static VersionedDomainObject domainObjectExistsInsearchCollectionIgnoringRevisionId(final String queryingObjectId, final Collection<VersionedDomainObject> searchCollection) {

        if (queryingObjectId == null) {
            return null;
        }

        if (searchCollection != null) { // null auto returns null

            // Parsing happens only when there is a collection to search. A non-numeric id throws
            // NumberFormatException, while "42" matches an entity with objectId 42.
            long queryingObjectIdAsLong = Long.valueOf(queryingObjectId);

            for (VersionedDomainObject listItem : searchCollection) {
                if (listItem.getEntity().getObjectId() == queryingObjectIdAsLong) {
                    return listItem;
                }
            }
        }
        return null;
    }

    /**
     * Sorts a list of VersionedDomainObjects according to their foreign key
     * dependencies for persistence, placing an object ahead of another when it
     * holds no foreign key to it while the other does, or when the other holds
     * a mandatory foreign key to it.
     * 
     * @param persists
     *            the list of objects to be persisted on the targetBranch
     */
    public static void sortDependencies(List<VersionedDomainObject> persists) {

        // Sorts the list in place, so it must be modifiable. Collections.sort is stable, so pairs
        // that compare as 0 keep their original order.
        Collections.sort(persists, new Comparator<VersionedDomainObject>() {

            public int compare(VersionedDomainObject object1, VersionedDomainObject object2) {

                boolean object1HoldsFK = false;
                boolean object1HoldsMandatoryFK = false;
                boolean object2HoldsFK = false;
                boolean object2HoldsMandatoryFK = false;

                // When object1 has a relation toward object2's class, the foreign key sits on
                // object1 if the relation says so, otherwise on object2's side.
                for (RelationMetaData relation : object1.getClassMetaData().getRelationMetaData().values()) {
                    if (relation.getRelatedClass().isAssignableFrom(object2.getClass())) {
                        if (relation.getHasForeignKey()) {
                            object1HoldsFK = true;
                            if (relation.isMandatory()) {
                                object1HoldsMandatoryFK = true;
                            }
                        } else {
                            object2HoldsFK = true;
                        }
                    }
                }

                // Mirror of the loop above, with object2 looking toward object1's class, so a key
                // declared on either side is seen.
                for (RelationMetaData relation : object2.getClassMetaData().getRelationMetaData().values()) {
                    if (relation.getRelatedClass().isAssignableFrom(object1.getClass())) {
                        if (relation.getHasForeignKey()) {
                            object2HoldsFK = true;
                            if (relation.isMandatory()) {
                                object2HoldsMandatoryFK = true;
                            }
                        } else {
                            object1HoldsFK = true;
                        }
                    }
                }

                // Mandatory keys decide first: the holder goes after the object it references. For
                // example, if only object2 holds a mandatory key, -1 puts object1 first.
                if (object1HoldsMandatoryFK != object2HoldsMandatoryFK) {
                    return object2HoldsMandatoryFK ? -1 : 1;
                } else if (object1HoldsFK != object2HoldsFK) {
                    // Without a mandatory difference, any foreign key decides in the same
                    // direction.
                    return object2HoldsFK ? -1 : 1;
                } else {
                    // Unrelated pairs, or pairs where both or neither hold a key, stay in their
                    // input order.
                    return 0;
                }
            }
        });
    }
}
