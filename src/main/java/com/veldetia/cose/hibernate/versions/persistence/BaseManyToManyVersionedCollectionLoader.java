/*
 * Loads many-to-many versioned collections and replaces Hibernate's parameter binding for them.
 * The constructor passes the persister, factory and query influencers to the base versioned
 * loader. Binding goes to VersionedEntityLoader.bindVersionedParameterValues with the base class's
 * union repeat count.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.hibernate.MappingException;
import org.hibernate.engine.LoadQueryInfluencers;
import org.hibernate.engine.QueryParameters;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.persister.collection.QueryableCollection;
import org.hibernate.tuple.entity.EntityMetamodel;

public abstract class BaseManyToManyVersionedCollectionLoader extends BaseVersionedCollectionLoader {

	public BaseManyToManyVersionedCollectionLoader(QueryableCollection collectionPersister, int batchSize, SessionFactoryImplementor factory,
			LoadQueryInfluencers loadQueryInfluencers) throws MappingException {
		super(collectionPersister, factory, loadQueryInfluencers);
	}

	@Override
	protected int bindParameterValues(PreparedStatement statement, QueryParameters queryParameters, int startIndex, SessionImplementor session) throws SQLException {
		// The metamodel comes from the first entity persister, so at least one must exist. Unlike
		// the base class, this passes true as the second boolean flag.
		EntityMetamodel entityMetamodel = getEntityPersisters()[0].getEntityMetamodel();
		return VersionedEntityLoader.bindVersionedParameterValues(statement, queryParameters, startIndex, session, getFactory(), entityMetamodel, true, true, getUnionWhereClauseRepeats());
	}
}
