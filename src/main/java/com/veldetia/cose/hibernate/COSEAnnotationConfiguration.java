package com.veldetia.cose.hibernate;

import com.veldetia.cose.hibernate.utils.COSEDatabaseConstraintNameGenerator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.hibernate.dialect.Dialect;
import org.hibernate.id.PersistentIdentifierGenerator;
import org.hibernate.mapping.AuxiliaryDatabaseObject;
import org.hibernate.mapping.ForeignKey;
import org.hibernate.mapping.Index;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.PrimaryKey;
import org.hibernate.mapping.Table;
import org.hibernate.mapping.UniqueKey;
import org.hibernate.util.ArrayHelper;
import org.hibernate.util.StringHelper;

/**
 * Leaves out the tables of IGNORED_ENTITIES, and collection tables shared by both, from the create
 * and drop scripts. When a name generator is set, it can rename primary key, unique key, foreign
 * key and index constraints.
 */
public class COSEAnnotationConfiguration extends AnnotationConfiguration {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Null until getTableMappings first runs. Until then keepTable keeps every table. Once built,
     * the set is never rebuilt.
     */
    Collection <Table> ignoreTables = null;
    
    /**
     * Compared with PersistentClass.getEntityName, so entries must be fully qualified entity
     * names.
     */
    static List<String> IGNORED_ENTITIES = Arrays.asList(new String[]{"com.veldetia.cose.internal.security.CoseRiaUserEntity",
            "com.veldetia.cose.internal.security.CoseUserGroupEntity"});
    
    /**
     * Null means the property has not been read yet. A missing property parses as false, so
     * sequences are dropped by default.
     */
    Boolean keepSequence;
    
    transient COSEDatabaseConstraintNameGenerator databaseConstraintNameGenerator = null;
    
    /**
     * Both flags take effect only when databaseConstraintNameGenerator is set.
     */
    Boolean includePrimaryKeyName = false;
    Boolean includeUniqueKeyName = false;
    
    public void setDatabaseConstraintNameGenerator(COSEDatabaseConstraintNameGenerator databaseConstraintNameGenerator) {
        this.databaseConstraintNameGenerator = databaseConstraintNameGenerator;
    }
    
    public void setIncludePrimaryKeyName(Boolean includePrimaryKeyName) {
        this.includePrimaryKeyName = includePrimaryKeyName;
    }
    
    public void setIncludeUniqueKeyName(Boolean includeUniqueKeyName) {
        this.includeUniqueKeyName = includeUniqueKeyName;
    }
    
    /**
     * Stock Hibernate 3.6.10 has no schemaCreate* hooks: build the script as stock does, in stock order, through the hooks below.
     */
    @Override
    public String[] generateSchemaCreationScript(Dialect dialect) throws HibernateException {
        // secondPassCompile must run first so tables, keys and generators are complete. All tables
        // are created before keys and foreign keys, so every referenced table already exists.
        secondPassCompile();
        List script = new ArrayList(50);
        String defaultCatalog = getProperty(Environment.DEFAULT_CATALOG);
        String defaultSchema = getProperty(Environment.DEFAULT_SCHEMA);
        Iterator iter = getTableMappings();
        while (iter.hasNext()) {
            Table table = (Table) iter.next();
            if (table.isPhysicalTable()) {
                schemaCreatePhysicalTable(script, table, dialect, defaultCatalog, defaultSchema);
            }
        }
        // A second pass over the mappings, so unique keys are added only after every table is
        // created.
        iter = getTableMappings();
        while (iter.hasNext()) {
            schemaCreateKeys(script, (Table) iter.next(), dialect, defaultCatalog, defaultSchema);
        }
        // Indexes and foreign keys are created here, before sequences and auxiliary objects.
        schemaCreateCustom(script, dialect, defaultCatalog, defaultSchema);
        iter = iterateGenerators(dialect);
        while (iter.hasNext()) {
            script.addAll(Arrays.asList(((PersistentIdentifierGenerator) iter.next()).sqlCreateStrings(dialect)));
        }
        for (AuxiliaryDatabaseObject auxiliaryDatabaseObject : auxiliaryDatabaseObjects) {
            if (auxiliaryDatabaseObject.appliesToDialect(dialect)) {
                script.add(auxiliaryDatabaseObject.sqlCreateString(dialect, buildMapping(), defaultCatalog, defaultSchema));
            }
        }
        return ArrayHelper.toStringArray(script);
    }
    
    /**
     * Stock Hibernate 3.6.10 has no schemaDrop* hooks: build the script as stock does, in stock order, through the hooks below.
     */
    @Override
    public String[] generateDropSchemaScript(Dialect dialect) throws HibernateException {
        // The drop order reverses the create order: auxiliary objects last-first, then foreign
        // keys, tables and generators.
        secondPassCompile();
        List script = new ArrayList(50);
        String defaultCatalog = getProperty(Environment.DEFAULT_CATALOG);
        String defaultSchema = getProperty(Environment.DEFAULT_SCHEMA);
        // The list iterator starts at size() so the loop walks auxiliary objects backwards.
        ListIterator<AuxiliaryDatabaseObject> auxIter = auxiliaryDatabaseObjects.listIterator(auxiliaryDatabaseObjects.size());
        while (auxIter.hasPrevious()) {
            AuxiliaryDatabaseObject auxiliaryDatabaseObject = auxIter.previous();
            if (auxiliaryDatabaseObject.appliesToDialect(dialect)) {
                script.add(auxiliaryDatabaseObject.sqlDropString(dialect, defaultCatalog, defaultSchema));
            }
        }
        Iterator iter = getTableMappings();
        while (iter.hasNext()) {
            Table table = (Table) iter.next();
            if (dialect.dropConstraints() && table.isPhysicalTable()) {
                schemaDropForeignKey(script, table, dialect, defaultCatalog, defaultSchema);
            }
        }
        // Foreign keys are dropped before any table, or dropping a referenced table could fail.
        schemaDropCustom(script, dialect, defaultCatalog, defaultSchema);
        iter = getTableMappings();
        while (iter.hasNext()) {
            Table table = (Table) iter.next();
            if (table.isPhysicalTable()) {
                schemaDropPhysicalTable(script, table, dialect, defaultCatalog, defaultSchema);
            }
        }
        iter = iterateGenerators(dialect);
        while (iter.hasNext()) {
            schemaDropGenerator(script, (PersistentIdentifierGenerator) iter.next(), dialect, defaultCatalog, defaultSchema);
        }
        return ArrayHelper.toStringArray(script);
    }
    
    /** Stock Configuration.iterateGenerators(Dialect) is private. */
    private Iterator iterateGenerators(Dialect dialect) {
        try {
            // Depends on the private method's name and signature in Configuration; if they differ,
            // a HibernateException is thrown. Runtime exceptions raised inside it are rethrown
            // unwrapped.
            Method iterateGenerators = Configuration.class.getDeclaredMethod("iterateGenerators", Dialect.class);
            iterateGenerators.setAccessible(true);
            return (Iterator) iterateGenerators.invoke(this, dialect);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new HibernateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new HibernateException("Could not iterate the identifier generators", e);
        }
    }
    
    protected void schemaCreatePhysicalTable(List script, Table table, Dialect dialect, String defaultCatalog, String defaultSchema) {
        if (keepTable(table)) {
            
            // Captures the default constraint SQL before the create statement is built, so it can
            // be found and replaced as text in that statement.
            String origPkScript = null;
            PrimaryKey pk = null;
            // With this flag set, every kept table must have a primary key, because pk is
            // dereferenced here.
            if (includePrimaryKeyName) {
                pk = table.getPrimaryKey();
                origPkScript = pk.sqlConstraintString(dialect);
            }
            
            Map<UniqueKey, String> origUkScripts = null;
            if (includeUniqueKeyName) {
                origUkScripts = new HashMap<UniqueKey, String>();
                Iterator ukIter = table.getUniqueKeyIterator();
                while (ukIter.hasNext()) {
                    UniqueKey uk = (UniqueKey) ukIter.next();
                    origUkScripts.put(uk, uk.sqlConstraintString(dialect));
                }    
            }
            
            script.add(table.sqlCreateString(dialect, buildMapping(), defaultCatalog, defaultSchema));
            Iterator<String> comments = table.sqlCommentStrings(dialect, defaultCatalog, defaultSchema);
            while (comments.hasNext()) {
                script.add(comments.next());
            }
            
            // Without a generator, both flags have no effect and the default constraint text
            // stays.
            if ((includePrimaryKeyName || includeUniqueKeyName) && databaseConstraintNameGenerator != null) {
                
                // Matches by substring across the whole script built so far, not only the
                // statement just added.
                for (int i = 0; i < script.size(); i++) {
                    String scriptStr = (String) script.get(i);
                    
                    if (scriptStr.contains("create table " + table.getName())) {
                        if (includePrimaryKeyName) {
                            // If the default text is not found verbatim, the statement stays
                            // unchanged.
                            scriptStr = StringHelper.replace(scriptStr, origPkScript, pk.sqlConstraintString(dialect, databaseConstraintNameGenerator.generatePrimaryKeyName(table), "", ""));
                        }
                        
                        if (includeUniqueKeyName) {
                            for (Map.Entry<UniqueKey, String> entry : origUkScripts.entrySet() ) {
                                String origUkScript = entry.getValue();
                                
                                UniqueKey uk = entry.getKey();
                                
                                scriptStr = StringHelper.replace(scriptStr, origUkScript, uk.sqlConstraintString(dialect, databaseConstraintNameGenerator.generateUniqueKeyName(table, uk), "", ""));
                            }
                        }
                        
                        script.set(i, scriptStr);
                    }
                } 
            }
            
        }
    }
    
    protected void schemaCreateKeys(List script, Table table, Dialect dialect, String defaultCatalog, String defaultSchema) {
        if ( table.isPhysicalTable() && keepTable(table) ) {
            // Where the dialect supports it, unique keys are already inside create table, so they
            // are emitted separately only otherwise.
            if ( !dialect.supportsUniqueConstraintInCreateAlterTable() ) {
                schemaCreateUniqueKey(script, table, dialect, defaultCatalog, defaultSchema);
            }
        }
    }
    
    protected void schemaCreateUniqueKey(List script, Table table, Dialect dialect, String defaultCatalog, String defaultSchema) {
        if ( keepTable(table) ) {
            Iterator subIter = table.getUniqueKeyIterator();
            while ( subIter.hasNext() ) {
                UniqueKey uk = (UniqueKey) subIter.next();
                //prevent the use of the wrong schema, catalog or table name
                Table existingTable = uk.getTable();
                uk.setTable(table); 
                String constraintString = uk.sqlCreateString( dialect, buildMapping(), defaultCatalog, defaultSchema );
                uk.setTable(existingTable); //restor the original table info
                if (constraintString != null) script.add( constraintString );
            }
        }
    }
    
    protected void schemaCreateCustom(List script, Dialect dialect, String defaultCatalog, String defaultSchema) {
        Iterator iter = getTableMappings();
        while ( iter.hasNext() ) {
            Table table = (Table) iter.next();
            if ( table.isPhysicalTable() && keepTable(table) ) {
                // A table's indexes are written before its foreign keys.
                schemaCreateIndex(script, table, dialect, defaultCatalog, defaultSchema);
                
                if ( dialect.hasAlterTable() ) {
                    // Here the list is reset for each table. In schemaDropCustom it spans all
                    // tables.
                    List<ForeignKey> previouslyProcessedFKs = new ArrayList<ForeignKey>();
                    Iterator<ForeignKey> fkIter = (Iterator<ForeignKey>) table.getForeignKeyIterator();
                    while ( fkIter.hasNext() ) {
                        ForeignKey fk = fkIter.next();
                        // When the dialect has the self-referential bug, self-referencing keys and
                        // the second key of a mutual pair are left out. Example: A→B is processed,
                        // then B→A is skipped.
                        if ( fk.isPhysicalConstraint() 
                            && (! dialect.hasSelfReferentialForeignKeyBug() 
                                || !( isSelfReferencingFK(fk) || isCircularReferencingFK(fk, previouslyProcessedFKs))) ) {
                            
                            // use a generated foreign key name for this statement only, then restore the original one
                            if (dialect.getMaxAliasLength() > -1) {
                                String fkName = fk.getName();
                                
                                if (databaseConstraintNameGenerator != null) {
                                    fk.setName(databaseConstraintNameGenerator.generateForeignKeyName(dialect, fk));
                                }
                                
                                script.add( fk.sqlCreateString( dialect, buildMapping(), defaultCatalog, defaultSchema ) );
                                
                                // Restores the mapping's own name after the statement is
                                // generated.
                                fk.setName(fkName);
                            } else {
                                script.add( fk.sqlCreateString( dialect, buildMapping(), defaultCatalog, defaultSchema ) );
                            }
                            
                            previouslyProcessedFKs.add(fk);
                        }
                    }
                }
                
            }
        }
    }
    
    protected void schemaCreateIndex(List script, Table table, Dialect dialect, String defaultCatalog, String defaultSchema) {
        // With no generator set, this writes no index statements at all.
        if (keepTable(table) && databaseConstraintNameGenerator != null) {
            Iterator indexIter = table.getIndexIterator();
            while ( indexIter.hasNext() ) {
                Index index = (Index) indexIter.next();
                // Unlike foreign keys, the generated index name is kept on the mapping.
                index.setName(databaseConstraintNameGenerator.generateIndexName(index));
                script.add( index.sqlCreateString(dialect, buildMapping(), defaultCatalog, defaultSchema) );
            }    
        }
    }
    
    protected void schemaDropCustom(List script, Dialect dialect, String defaultCatalog, String defaultSchema) {
        if (dialect.dropConstraints()) {
            Iterator<Table> tableIter = getTableMappings();
            // Shared across tables, so a mutual pair is detected even when its two keys sit on
            // different tables.
            List<ForeignKey> previouslyProcessedFKs = new ArrayList<ForeignKey>();
            
            while ( tableIter.hasNext() ) {
                Table table = tableIter.next();

                if ( table.isPhysicalTable() && keepTable(table) ) {
                    Iterator<ForeignKey> fkIter = (Iterator<ForeignKey>) table.getForeignKeyIterator();
                    while ( fkIter.hasNext() ) {

                        ForeignKey fk = fkIter.next();
                        if ( fk.isPhysicalConstraint() 
                            && (! dialect.hasSelfReferentialForeignKeyBug() 
                                || !( isSelfReferencingFK(fk) || isCircularReferencingFK(fk, previouslyProcessedFKs))) ) {
                            
                            // use a generated foreign key name for this statement only, then restore the original one
                            if (dialect.getMaxAliasLength() > -1) {
                                String fkName = fk.getName();
                                if (databaseConstraintNameGenerator != null) {
                                    fk.setName(databaseConstraintNameGenerator.generateForeignKeyName(dialect, fk));
                                }
                                
                                script.add(fk.sqlDropString(dialect, defaultCatalog, defaultSchema));
                                
                                fk.setName(fkName);
                            } else {
                                script.add(fk.sqlDropString(dialect, defaultCatalog, defaultSchema));
                            }
                            
                            previouslyProcessedFKs.add(fk);
                        }
                    }
                }

            }
        }
    }
    
    /**
     * Drops the table only if it is not one of the ignored tables.
     */
    protected void schemaDropPhysicalTable(List script, Table table, Dialect dialect, String defaultCatalog, String defaultSchema) {
        if (keepTable(table)) {
            script.add(table.sqlDropString(dialect, defaultCatalog, defaultSchema));
        }
    }
    
    /**
     * Intentionally does nothing; foreign key constraints are dropped in schemaDropCustom.
     */
    protected void schemaDropForeignKey(List script, Table table, Dialect dialect, String defaultCatalog, String defaultSchema) {
    }
    
    
    protected void schemaDropGenerator(List script, PersistentIdentifierGenerator generator, Dialect dialect, String defaultCatalog, String defaultSchema) {
        // Read once and cached for all later generators.
        if (keepSequence == null) {
            keepSequence = Boolean.parseBoolean(getProperty("cose.hbm2ddl.auto.keep_sequence"));
        }
        
        if (!keepSequence) {
            script.addAll(Arrays.asList(generator.sqlDropStrings(dialect)));
        }
    }
    
    // verify if table should be kept while hbm2ddl or not
    public boolean keepTable(Table table) {
        // Checks equality first, then table name, so a different Table object with the same name
        // is also skipped.
        if (ignoreTables != null) {
            if (ignoreTables.contains(table)) {
                return false;
            }
            
            for (Table ignoreTable : ignoreTables) {
                if (ignoreTable.getName().equals(table.getName())) { //most likely equals won't work
                    return false;
                }
            }
        }
        
        return true;
    }
    
    @Override
    public Iterator getTableMappings() {
        // Built on the first call only. The script generators call this before keepTable, so the
        // set is ready when they need it.
        if (ignoreTables == null) {
            ignoreTables = new HashSet <Table> ();
            
            Iterator itr = classes.values().iterator();
            while (itr.hasNext()) {
                Object next = itr.next();
                if (next instanceof PersistentClass) {
                    PersistentClass entityClass = (PersistentClass) next;
                    if (IGNORED_ENTITIES.contains(entityClass.getEntityName())) {
                        ignoreTables.add(entityClass.getTable());    
                    }
                }
            }
            
            if (!ignoreTables.isEmpty()) {
                Map<Table, Integer> collectionTables = new HashMap<Table, Integer>();
                // Counts, per collection table, how many ignored tables own a collection stored in
                // it.
                for (Table ignoreTable : ignoreTables) {
                  //one collection table can belong to two ignored classes
                    Iterator collectionMappings = getCollectionMappings();
                    while(collectionMappings.hasNext()) {
                        final org.hibernate.mapping.Collection collection = (org.hibernate.mapping.Collection) collectionMappings.next();                        
                        // The owner is matched by table name, not by Table equality.
                        if (collection.getOwner().getTable().getName().equals(ignoreTable.getName())) {
                            if (!collectionTables.containsKey(collection.getCollectionTable())) {
                                collectionTables.put(collection.getCollectionTable(), 1);
                            } else {
                                Integer counter = collectionTables.get(collection.getCollectionTable());
                                collectionTables.put(collection.getCollectionTable(), counter + 1);
                            }
                        }
                    }        
                }
                
                for (Map.Entry <Table, Integer> entry : collectionTables.entrySet()) {
                    // Only tables counted exactly twice are ignored. Example: a join table used
                    // from both ignored entities counts 2 and is skipped; one used from only one
                    // side counts 1 and is still created.
                    if (entry.getValue() == 2) {
                        ignoreTables.add(entry.getKey());     
                    }
                }
            }    
        }
        
        return super.getTableMappings();
    }
    
    /**
     * determine whether foreign key references the same table as it belongs to
     * @param foreignKey
     * @return true if foreignKey is self-referencing
     */
    public static boolean isSelfReferencingFK(ForeignKey foreignKey) {
        // Compares with Table.equals, not by name.
        return foreignKey.getTable().equals(foreignKey.getReferencedTable());
    }
    
    /**
     * determine whether foreign key can produce circular reference
     * @param foreignKey
     * @param previouslyProcessedFKs
     * @return true if there is a reverse reference for foreignKey in previouslyProcessedFKs 
     */
    public static boolean isCircularReferencingFK(ForeignKey foreignKey, List<ForeignKey> previouslyProcessedFKs) {
        for (ForeignKey existingFK : previouslyProcessedFKs) {
            // Example: an earlier key on A referencing B, and this key on B referencing A, returns
            // true.
            if (existingFK.getTable().equals(foreignKey.getReferencedTable())
               && existingFK.getReferencedTable().equals(foreignKey.getTable())) {
                return true;
            }
        }
        return false;
    }
}
