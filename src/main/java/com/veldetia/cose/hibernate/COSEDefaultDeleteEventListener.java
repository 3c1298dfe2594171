package com.veldetia.cose.hibernate;

import com.veldetia.cose.configuration.COSERealm;
import com.veldetia.cose.hibernate.utils.COSEHibernateUtils;

import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.engine.EntityEntry;
import org.hibernate.event.EventSource;
import org.hibernate.event.def.DefaultDeleteEventListener;
import org.hibernate.persister.entity.EntityPersister;

/**
 * This listener handles the delete operation cascading delete of orphans.
 * COSE-beans framework supports cascade delete meaning that both mandatory and optional children will also be removed
 * in case of deletion of a parent. When the optional child has a bidirectional relation with its parent(i.e. two sides of the relation)
 * after deletion of a parent the corresponding attribute of the optional child will be set to null.
 */
public class COSEDefaultDeleteEventListener extends DefaultDeleteEventListener {
    
    private static final long serialVersionUID = 1L;
    
    private final transient COSERealm realm;
    
    /**
     * Instance creator.
     * @param realm {@link COSERealm} instance for current application. 
     * Will be used to get the domain manager and its cascadeDeleteIgnoreOptionalParentOrphans setting.
     */
    public COSEDefaultDeleteEventListener(COSERealm realm) {
        super();
        this.realm = realm;
    }
    
    /**
     * Cascades delete of orphans.
     * Overridden method gets triggered when deletion of the HibernateEntity occur. 
     * Deletion triggers cascade deletion of related bidirectional children and corresponding fields of optional children are nullified. 
     * @param session {@link EventSource} the session object to extract information of current database session.
     * @param persister {@link EntityPersister} the persister for entity to be checked for orphaned related children.
     * @param entity {@link Object} the entity being deleted.
     * @param entityEntry {@link EntityEntry} this is an entry corresponding to persister.
     * @param transientEntities {@link Set} for storing of entities which are planned for deletion.
     * @throws HibernateException 
     */
    @Override
    protected void cascadeBeforeDelete(
            EventSource session,
            EntityPersister persister,
            Object entity,
            EntityEntry entityEntry,
            Set transientEntities)
            throws HibernateException {
        
        // Entities that are not a HibernateEntity, or that have no entity entry, skip orphan
        // handling and only get the default cascade.
        if (entityEntry != null && entity instanceof HibernateEntity) {
            // The cascadeDeleteIgnoreOptionalParentOrphans setting is read from the domain manager
            // on every delete, so a change to it applies from the next deletion.
            COSEHibernateUtils.deleteOrphans((HibernateEntity)entity, entityEntry, session, realm.getDomainManagerProvider().getDomainManager().isCascadeDeleteIgnoreOptionalParentOrphans());
        }
        // Orphan handling runs before the default cascade. The default cascade always runs, even
        // when orphan handling was skipped.
        super.cascadeBeforeDelete(session, persister, entity, entityEntry, transientEntities);
    }
    
    
}
