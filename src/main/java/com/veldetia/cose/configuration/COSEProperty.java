package com.veldetia.cose.configuration;

/**
 * Interface to hold the property names used by COSEConfiguration.
 */
public interface COSEProperty
{
    /** Used for disabling data validation. */
    String DISABLE_DATA_VALIDATION = "disable_data_validation";
    
    /** Used for disabling user rights checks. */
    String DISABLE_USER_RIGHTS = "disable_user_rights";

    /** Used to ignore the exception thrown when trying to get a domain class. */
    String IGNORE_DOMAIN_CLASS_LOOKUP_EXCEPTION = "ignore_domain_class_lookup_exception";

    /** Used to indicate batch mode to cose. */
    String BATCH_MODE = "cose.batch_mode";

    /** Used to turn discrepancy calculation on or off for the realm. */
    String DISCREPANCY_MODE = "cose.discrepancy_mode";
    
    /** Security property for the realm. */
    String SECURITY_PROPERTY = "cose.security";

    /** Used to keep sequences when hbm2ddl auto is applied. */
    String PARAM_KEEP_SEQUENCE = "cose.hbm2ddl.auto.keep_sequence";
    
    /** Realm property that may be defined to disable the multiple table unique constraint creation.*/
    String DISABLED_MULTI_TABLE_UNIQUE_CONSTRAINTS_PROPERTY = "cose.multi_table_unique_constraints.disabled";

    /** 
     * Realm property that may be defined to bypass the bytecode instrumentation check for entity classes. 
     * This check is used to ensure entities are instrumented.
     */
    String BYPASS_BYTECODE_CHECK_PROPERTY = "cose.skip_bytecode_validation";

    /** If true then will use hash of INV_CHILD_ORPHAN rows when deciding whether a parent needs to be re-linked to its children. */
    String CONSIDER_HASH_FOR_RELATION = "cose.consider_hash_for_relation_compare";
    
    /**
     * Enable the locking of the basic versioning object when modifying.
     */
    String OBJECT_LOCK_PROPERTY = "cose.object_locking"; 

    /** Enables planned discrepancy versioning. */
    String PLANNED_DISCREPANCY_COUNTER_USE = "cose.discrepancy.use_planned_discrepancy_counter";
    
    /** Enables DISCREPANT_STALE_CHILD_COUNT_COLUMN column. Relevant only if PLANNED_DISCREPANCY_COUNTER_USE is true. */
    String USE_DISCREPANT_STALE_CHILD_COUNT_COLUMN = "cose.use.discrepant.stale.child.count.column";
    
    /** Enables one level discrepancy propagation if PLANNED_DISCREPANCY_COUNTER_USE is also true. */
    String DISCREPANCY_ONE_LEVEL_PROPAGATION = "cose.discrepancy.one_level_propagation";

    /** Enables delayed discrepancy calculation. */
    String DELAYED_DISCREPANCY_CALCULATION_USE = "cose.discrepancy.use_delayed_discrepancy_calculation";
    
    /** Enables discrepancy calculation on initialized set only. */
    String DISCREPANCY_USE_INITIALIZED_SET = "cose.discrepancy.use_initialized_set";
    
    /** Enables ignoring of orphan objects whose optional parent is no longer alive during cascade delete. */
    String CASCADE_DELETE_IGNORE_OPTIONAL_PARENT_ORPHANS = "cose.cascade_delete.ignore_optional_parent_orphans";
}
