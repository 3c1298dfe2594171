/*
 * Once Hibernate has written an update, clears the dirty flag of the updated entity when it is a
 * HibernateEntity; any other entity type passes through untouched.
 */
package com.veldetia.cose.hibernate;

import org.hibernate.event.PostUpdateEvent;
import org.hibernate.event.PostUpdateEventListener;

/**
 * HibernatePostUpdateEventListener
 */
class HibernatePostUpdateEventListener extends HibernateCRUDEventListener implements PostUpdateEventListener {
	private static final long serialVersionUID = 1L;

	@Override
	public void onPostUpdate(PostUpdateEvent event) {
		// reset entity dirty state - effectively turning off 'dirty flag' mechanishm
		if (event.getEntity() instanceof HibernateEntity) {
			HibernateEntity hibernateEntity = (HibernateEntity) event.getEntity();
			hibernateEntity.setDirty(false);
		}
	}

}
