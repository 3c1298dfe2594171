/*
 * When a PersistentSet is initialized, walks its elements: a deleted versioned entity whose
 * revision key includes deleted rows is marked as undeleting, and when the realm uses data-level
 * security each HibernateEntity goes through HibernateSecurityUtils.blockReadIfNecessary. Other
 * collection types are left untouched.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import com.veldetia.cose.configuration.COSERealm;
import com.veldetia.cose.hibernate.HibernateEntity;
import com.veldetia.cose.hibernate.VersionedHibernateEntity;
import com.veldetia.cose.hibernate.utils.HibernateSecurityUtils;

import org.hibernate.HibernateException;
import org.hibernate.collection.PersistentSet;
import org.hibernate.event.InitializeCollectionEvent;
import org.hibernate.event.InitializeCollectionEventListener;

/**
 * Listener responsible to override a handling of not undeleted children.
 *
 */
public class COSEInitializeCollectionEventListener implements InitializeCollectionEventListener
{
   private static final long serialVersionUID = 1L;

   /**
    * Consulted for every element, so the security setting is read at event time rather than at
    * construction.
    */
   private transient COSERealm realm;

   /**
    * Constructor.
    * @param realm realm
    */
   public COSEInitializeCollectionEventListener(COSERealm realm)
   {
      this.realm = realm;
   }

   public void onInitializeCollection(InitializeCollectionEvent event) throws org.hibernate.HibernateException
   {
      // Only sets are inspected; any other collection type passes through unchanged.
      if (event.getCollection() instanceof PersistentSet)
      {
         PersistentSet set = (PersistentSet) event.getCollection();
         for (Object object : set)
         {
            if (object instanceof VersionedHibernateEntity)
            {
               VersionedHibernateEntity versionedHibernateEntity = (VersionedHibernateEntity) object;
               if (versionedHibernateEntity.isDeleted() && versionedHibernateEntity.getRevisionKey().includeDeleted())
               {
                  // setting flag "undeleting" to be able to enable deleted
                  // entities for root
                  versionedHibernateEntity.getRevisionKey().setUndeleting(true);
               }
            }
            // Applied to every element, including versioned ones just flagged as undeleting.
            if (realm.isUsingDataLevelSecurity())
            {
               if (object instanceof HibernateEntity)
               {
                  HibernateSecurityUtils.blockReadIfNecessary((HibernateEntity) object);
               }

            }
         }
      }
   }
}
