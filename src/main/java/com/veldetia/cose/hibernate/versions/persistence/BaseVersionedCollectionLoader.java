/*
 * Base collection loader for versioned collections. It holds a union repeat count and routes
 * Hibernate's parameter binding through VersionedEntityLoader.bindVersionedParameterValues,
 * passing the first entity persister's metamodel, the factory and that count. Subclasses may bind
 * with other flags, as the many-to-many loader does.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.hibernate.engine.LoadQueryInfluencers;
import org.hibernate.engine.QueryParameters;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.loader.collection.CollectionLoader;
import org.hibernate.persister.collection.QueryableCollection;
import org.hibernate.tuple.entity.EntityMetamodel;

public abstract class BaseVersionedCollectionLoader extends CollectionLoader {
    /**
     * The binder receives this repeat count. It starts at 1 and changes only through the
     * package-private setter.
     */
    private int unionWhereClauseRepeats = 1;

    public BaseVersionedCollectionLoader(QueryableCollection collectionPersister, SessionFactoryImplementor factory,
            LoadQueryInfluencers loadQueryInfluencers) {
        super(collectionPersister, factory, loadQueryInfluencers);
    }

    int getUnionWhereClauseRepeats() {
        return unionWhereClauseRepeats;
    }

    void setUnionWhereClauseRepeats(int unionWhereClauseRepeats) {
        this.unionWhereClauseRepeats = unionWhereClauseRepeats;
    }

    @Override
    protected int bindParameterValues(PreparedStatement statement, QueryParameters queryParameters, int startIndex,
            SessionImplementor session) throws SQLException {
        // Needs at least one entity persister. The two boolean flags here are true, then false.
        EntityMetamodel entityMetamodel = getEntityPersisters()[0].getEntityMetamodel();
        return VersionedEntityLoader.bindVersionedParameterValues(statement, queryParameters, startIndex, session,
                getFactory(), entityMetamodel, true, false, getUnionWhereClauseRepeats());
    }
}
