/*
 * Lists discrepancy states of a domain object and merges two states through add, where CLEAN acts
 * as the identity and DIRTY absorbs every other state; the two static methods return fixed names
 * for the local and planned status parameters.
 */
package com.veldetia.cose.model;

public enum DomainObjectDiscrepancyStatus
{
    CLEAN
    {
        // CLEAN adds nothing, so the result is the other status unchanged.
        public DomainObjectDiscrepancyStatus add(DomainObjectDiscrepancyStatus discrepancyStatus)
        {
            return discrepancyStatus;
        }
    },
    DIRTY
    {
        public DomainObjectDiscrepancyStatus add(DomainObjectDiscrepancyStatus discrepancyStatus)
        {
            return DIRTY;
        }
    },
    NEW,
    CHANGED
    {
        public DomainObjectDiscrepancyStatus add(DomainObjectDiscrepancyStatus discrepancyStatus)
        {
            // CHANGED already covers an object that contains discrepancies, so that pair stays
            // CHANGED; for example CHANGED.add(NEW) falls back to the default and gives DIRTY.
            if (discrepancyStatus == CONTAINS_DISCREPANCIES)
            {
                return this;
            }
            return super.add(discrepancyStatus);
        }
    },
    /**
     * Once a to be deleted object is deleted, the status is no longer valid
     */
    DELETED,
    CONTAINS_DISCREPANCIES
    {
        public DomainObjectDiscrepancyStatus add(DomainObjectDiscrepancyStatus discrepancyStatus)
        {
            switch (discrepancyStatus)
            {
                case CLEAN:
                case CONTAINS_DISCREPANCIES:
                    return CONTAINS_DISCREPANCIES;
                case CHANGED:
                    return CHANGED;
                case NEW:
                case DELETED:
                case DIRTY:
                    return DIRTY;
                // REINSTATE has no case above, so CONTAINS_DISCREPANCIES.add(REINSTATE) ends here
                // with an IllegalStateException.
                default:
                    throw new IllegalStateException(String.format("Unknown discrepancy status: %s", discrepancyStatus));
            }
        }
    },
    /**
     * Only applicable for delete operations - aka reinstate
     */
    REINSTATE;

    private static final String LOCAL_NAME = "localDiscrepancyStatus";
    private static final String PLANNED_NAME = "plannedDiscrepancyStatus";

    /**
     * Default merge: adding CLEAN or the same status keeps this one, and any other pairing gives
     * DIRTY, for example NEW.add(DELETED) is DIRTY while NEW.add(NEW) stays NEW.
     */
    public DomainObjectDiscrepancyStatus add(DomainObjectDiscrepancyStatus discrepancyStatus)
    {
        if (discrepancyStatus == CLEAN || discrepancyStatus == this)
        {
            return this;
        }
        return DIRTY;
    }

    public static String localParamName()
    {
        return LOCAL_NAME;
    }

    public static String plannedParamName()
    {
        return PLANNED_NAME;
    }
}
