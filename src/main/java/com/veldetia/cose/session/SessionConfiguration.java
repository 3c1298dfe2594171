/*
 * Carries the settings a session runs with: a batch mode, a discrepancy mode and a set of boolean
 * switches for locking, discrepancy calculation, merging and cascade deletion. All values are
 * fixed in the constructor and read through getters, and the constants give defaults for three of
 * them.
 */
package com.veldetia.cose.session;

import com.veldetia.cose.versions.DiscrepancyMode;

public class SessionConfiguration {
	/**
	 * The default batch mode is built from the two names import and merge.
	 */
	public static final BatchMode DEFAULT_BATCHMODE = new BatchMode(new String[] { "import", "merge" });
	/**
	 * Default discrepancy handling is FULL, so full discrepancy calculation applies unless a
	 * caller passes another mode.
	 */
	public static final DiscrepancyMode DEFAULT_DISCREPANCY_MODE = DiscrepancyMode.FULL;
	/**
	 * Full-compare discrepancies are off by default.
	 */
	public static final boolean DEFAULT_USE_FULL_COMPARE_DISCREPANCIES = false;

	private final BatchMode batchMode;
	private final DiscrepancyMode discrepancyMode;
	private final boolean isObjectLockingEnabled;
	private final boolean isDiscrepancyUseInitializedSetEnabled;
	private final boolean useFullCompareDiscrepancies;
	private final boolean useRelationHashInMerge;
	private final boolean isPlannedDiscrepancyCounterUse;
	private final boolean isOneLevelPropagationDiscrepancy;
	/**
	 * These two fields lack final, yet nothing in this class assigns them after construction, so
	 * they behave like the rest.
	 */
	private boolean isUseDiscrepantNStaleChildColumnEnabled;
	private boolean isCascadeDeleteIgnoreOptionalParentOrphans;
	private final boolean isDelayedDiscrepancyCalculationUse;

	/**
	 * Nine of the eleven parameters are booleans, and their order differs from the field order, so
	 * a swapped argument compiles silently; callers must pass them exactly in this sequence, with
	 * initialised-set before object locking and the discrepant/stale child column flag last.
	 */
	public SessionConfiguration(BatchMode batchMode, DiscrepancyMode discrepancyMode, boolean isDiscrepancyUseInitializedSetEnabled, boolean isObjectLockingEnabled, boolean isPlannedDiscrepancyCounterUse, boolean isOneLevelPropagationDiscrepancy, boolean useFullCompareDiscrepancies, boolean useRelationHashInMerge,
			boolean isCascadeDeleteIgnoreOptionalParentOrphans, boolean isDelayedDiscrepancyCalculationUse, boolean isUseDiscrepantNStaleChildColumnEnabled) {
		this.batchMode = batchMode;
		this.discrepancyMode = discrepancyMode;
		this.isObjectLockingEnabled = isObjectLockingEnabled;
		this.isDiscrepancyUseInitializedSetEnabled = isDiscrepancyUseInitializedSetEnabled;
		this.isCascadeDeleteIgnoreOptionalParentOrphans = isCascadeDeleteIgnoreOptionalParentOrphans;
		this.useFullCompareDiscrepancies = useFullCompareDiscrepancies;
		this.useRelationHashInMerge = useRelationHashInMerge;
		this.isPlannedDiscrepancyCounterUse = isPlannedDiscrepancyCounterUse;
		this.isOneLevelPropagationDiscrepancy = isOneLevelPropagationDiscrepancy;
		this.isDelayedDiscrepancyCalculationUse = isDelayedDiscrepancyCalculationUse;
		this.isUseDiscrepantNStaleChildColumnEnabled = isUseDiscrepantNStaleChildColumnEnabled;
	}

	public BatchMode getBatchMode() {
		return this.batchMode;
	}

	public DiscrepancyMode getDiscrepancyMode() {
		return this.discrepancyMode;
	}

	public boolean isUseFullCompareDiscrepancies() {
		return this.useFullCompareDiscrepancies;
	}

	/**
	 * The getter for this flag is named useRelationHashInMerge rather than with an is prefix, so
	 * look it up by that name.
	 */
	public boolean useRelationHashInMerge(){
		return this.useRelationHashInMerge;
	}

	public boolean isDiscrepancyUseInitializedSetEnabled() {
		return this.isDiscrepancyUseInitializedSetEnabled;
	}

	public boolean isPlannedDiscrepancyCounterUse() {
		return this.isPlannedDiscrepancyCounterUse;
	}

	public boolean isObjectLockingEnabled() {
		return this.isObjectLockingEnabled;
	}

	public boolean isOneLevelPropagationDiscrepancy() {
		return this.isOneLevelPropagationDiscrepancy;
	}

	public boolean isDelayedDiscrepancyCalculationUse() {
		return this.isDelayedDiscrepancyCalculationUse;
	}

	public boolean isCascadeDeleteIgnoreOptionalParentOrphans() {
		return this.isCascadeDeleteIgnoreOptionalParentOrphans;
	}

	public boolean isUseDiscrepantNStaleChildColumnEnabled() {
		return this.isUseDiscrepantNStaleChildColumnEnabled;
	}
}
