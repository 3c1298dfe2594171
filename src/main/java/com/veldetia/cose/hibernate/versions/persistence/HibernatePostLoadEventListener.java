/*
 * Runs after Hibernate loads an entity and acts only on versioned entities that are flagged
 * deleted.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import com.veldetia.cose.hibernate.RevisionKey;
import com.veldetia.cose.hibernate.VersionedHibernateEntity;

import org.hibernate.event.PostLoadEvent;
import org.hibernate.event.PostLoadEventListener;

/**
 * PostLoad listener for versioned entities.
 */
public class HibernatePostLoadEventListener implements PostLoadEventListener {
  private static final long serialVersionUID = 1L;

  public void onPostLoad(PostLoadEvent event) {
    Object entity = event.getEntity();

    if (entity instanceof VersionedHibernateEntity) {
      VersionedHibernateEntity vhe = (VersionedHibernateEntity) entity;
      if (vhe.isDeleted()) {
        RevisionKey revisionKey = vhe.getRevisionKey();
        // A deleted entity whose revision key does not include deleted rows keeps its key
        // unchanged.
        if (revisionKey.includeDeleted()) {
          // a deleted revision loaded with deleted rows included is flagged as undeleting
          revisionKey.setUndeleting(true);
        }
      }
    }
  }
}
