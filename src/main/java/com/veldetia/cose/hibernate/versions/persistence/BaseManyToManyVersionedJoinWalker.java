/*
 * Builds WHERE clauses that load a many-to-many collection through its join table at a chosen
 * revision. whereMatchingRevisionString checks that the join key has two columns and that there is
 * one collection persister. It then builds a revision subselect over the target table and wraps it
 * in a condition, which whereTargetTableString repeats once per batch slot. whereTargetTableString
 * records the join table alias, so getJoinTableAlias returns null until it has run.
 * getTargetTableAlias reads the walker's first outer join association, and getOuterJoin reads all
 * of them.
 */
package com.veldetia.cose.hibernate.versions.persistence;

import java.util.Arrays;

import org.hibernate.MappingException;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.LoadQueryInfluencers;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.loader.OuterJoinableAssociation;
import org.hibernate.loader.collection.BasicCollectionJoinWalker;
import org.hibernate.persister.collection.QueryableCollection;
import org.hibernate.sql.ConditionFragment;

public class BaseManyToManyVersionedJoinWalker extends BasicCollectionJoinWalker {
    /**
     * Every instance of this walker shares this one subselect builder.
     */
    private static final RevisionSubselect SQL_REVISION_SUBSELECT = new SQLRevisionSubselect();

    private String joinTableAlias;

    public BaseManyToManyVersionedJoinWalker(QueryableCollection collectionPersister, int batchSize, String subquery,
            SessionFactoryImplementor factory, LoadQueryInfluencers loadQueryInfluencers) throws MappingException {
        super(collectionPersister, batchSize, subquery, factory, loadQueryInfluencers);
    }

    /**
     * levels and matchingRevision go to the subselect builder unchanged. The result has one ? for
     * the join table revision and one for DELETED in each batch slot, plus any parameters the
     * subselect itself contains.
     */
    StringBuffer whereMatchingRevisionString(String joinTableAlias, String[] columnNames, int levels,
            boolean matchingRevision, int batchSize, Dialect dialect) {
        if (columnNames.length != 2) {
            throw new IllegalStateException(
                    "ManyToManyMatchingRevisionJoinWalker.whereString() - expecting two part foreign key: "
                            + Arrays.toString(columnNames));
        }

        if (getCollectionPersisters().length != 1) {
            throw new IllegalStateException(
                    "ManyToManyLatestInChildBranchJoinWalker.whereString() - expecting single collection persister: "
                            + Arrays.toString(getCollectionPersisters()));
        }

        QueryableCollection collectionPersister = (QueryableCollection) getCollectionPersisters()[0];
        // The numbers 2 and 3 give the subselect's copy of the target table and its inner
        // subselect's copy separate aliases.
        String subTableAlias = generateTableAlias(2, null, collectionPersister);
        String subTableAliasForInnerSubselect = generateTableAlias(3, null, collectionPersister);

        // The join table's object reference is the first element column whose name contains ID but
        // not REVISION. If no column matches, the reference stays null and null is passed to the
        // subselect builder.
        String[] collectionColumnNames = collectionPersister.getElementColumnNames();
        String joinTableObjectIdReference = null;
        for (String collectionColumnName : collectionColumnNames) {
            if (collectionColumnName.contains("ID") && !collectionColumnName.contains("REVISION"))
                joinTableObjectIdReference = collectionColumnName;
            if (joinTableObjectIdReference != null)
                break;
        }

        // The first outer join association is the target entity table; its name passes through
        // trimSubselect before it is embedded in the subselect.
        String targetTableName = ((OuterJoinableAssociation) associations.get(0)).getJoinable().getTableName();
        targetTableName = MatchingRevisionEntityJoinWalker.trimSubselect(targetTableName);

        String revisionSubselect = SQL_REVISION_SUBSELECT.revisionSubselectWithOuterSelect(targetTableName,
                joinTableAlias, subTableAlias, subTableAliasForInnerSubselect, levels, matchingRevision, dialect,
                joinTableObjectIdReference);

        // Gives alias.REVISION_ID=(subselect) and alias.DELETED=? on the target table alias.
        ConditionFragment targetTableId = new ConditionFragment()
                .setTableAlias(getTargetTableAlias())
                .setCondition(new String[] { "REVISION_ID", "DELETED" },
                        new String[] { "(" + revisionSubselect + ")", "?" });

        return whereTargetTableString(joinTableAlias, columnNames, batchSize, targetTableId);
    }

    StringBuffer whereTargetTableString(String joinTableAlias, String[] columnNames, int batchSize,
            ConditionFragment targetTableId) {
        // The alias is stored before the key check, so it is kept even when the method then
        // throws.
        this.joinTableAlias = joinTableAlias;
        String joinTableRevisionId;
        if (columnNames.length == 2) {
            // The object id column is compared with the literal text <batch_ids>, and the revision
            // column gets a ? parameter.
            ConditionFragment joinTableObjectId = new ConditionFragment().setTableAlias(joinTableAlias).setCondition(
                    new String[] { columnNames[0] }, "<batch_ids>");
            joinTableRevisionId = new ConditionFragment().setTableAlias(joinTableAlias).setCondition(
                    new String[] { columnNames[1] }, "?").toFragmentString();

            StringBuffer whereString = new StringBuffer();
            if (batchSize == 1) {
                whereString.append(joinTableObjectId.toFragmentString());
                whereString.append(" and ").append(joinTableRevisionId);
                whereString.append(" and ").append(targetTableId.toFragmentString());
            } else {
                // With batchSize 2 this gives (A and B and C or A and B and C), where A, B and C
                // are the object id, join revision and target conditions. Every slot uses the same
                // placeholders, so parameters are bound once per slot. A batchSize of zero or less
                // gives ().
                whereString.append('(');
                for (int i = 0; i < batchSize; i++) {
                    if (i > 0)
                        whereString.append(" or ");
                    whereString.append(joinTableObjectId.toFragmentString());
                    whereString.append(" and ").append(joinTableRevisionId);
                    whereString.append(" and ").append(targetTableId.toFragmentString());
                }
                whereString.append(')');
            }
            return whereString;
        } else {
            throw new IllegalStateException(
                    "ManyToManyMatchingRevisionJoinWalker.whereString() - expecting two part foreign key: "
                            + Arrays.toString(columnNames));
        }
    }

    /**
     * Right-hand alias of the first association, the alias the built conditions use for the target
     * table.
     */
    String getTargetTableAlias() {
        return ((OuterJoinableAssociation) associations.get(0)).getRHSAlias();

    }

    String getJoinTableAlias() {
        return joinTableAlias;
    }

    /**
     * Merges the outer joins of every association into one FROM fragment string.
     */
    String getOuterJoin() {
        return mergeOuterJoins(associations).toFromFragmentString();
    }
}
