/*
 * Converts between counter strings of the form CH<n>:CD<n>:DE<n> and discrepancy statuses.
 * toDiscrepancyStatusCounter parses a string into three counters, always in the order changed,
 * contains discrepancies, deleted. It moves one count per status holder from that holder's
 * original status to its current one, then writes the string back. fromDiscrepancyStatusCounter
 * accepts a plain status name, or else reads a counter string and folds every counter above zero
 * into one status. A null or malformed counter string is read as all counters at zero.
 */
package com.veldetia.cose.model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DomainObjectDiscrepancyStatusCounterHandler {
	
	private final static Logger LOGGER = LoggerFactory.getLogger(DomainObjectDiscrepancyStatusCounterHandler.class);
	
	private static final String PLANNED_CHANGED_PREFIX = "CH";
	private static final String CONTAIN_DISCREPANCY_PREFIX = "CD";
	private static final String PLANNED_DELETED_PREFIX = "DE";
	private static final String COUNTER_STRING_DELEM = ":";
	/**
	 * A match needs the three fields in exactly the order CH, CD, DE, each followed by one or more
	 * digits and separated by colons, so "CH2:CD0:DE1" matches but "CD0:CH2:DE1" and "CH2:CD0" do
	 * not.
	 */
	private static final String COUNTER_STRING_REGEX = "(" + PLANNED_CHANGED_PREFIX + ")(\\d+)(" + COUNTER_STRING_DELEM + CONTAIN_DISCREPANCY_PREFIX + ")(\\d+)(" + COUNTER_STRING_DELEM + PLANNED_DELETED_PREFIX + ")(\\d+)";
	
	/**
	 * All three counters are zero, so the counter path of fromDiscrepancyStatusCounter adds
	 * nothing to CLEAN.
	 */
	public static final String DEFAULT_DISCREPANCY_STATUS_COUNTER = "CH0:CD0:DE0";
	public static final String DEFAULT_CLEAN_DISCREPANCY_STATUS_COUNTER = "CH0:CD0:DE0";
	public static final String DEFAULT_CHANGED_DISCREPANCY_STATUS_COUNTER = "CH0";
	public static final String DEFAULT_DELETED_DISCREPANCY_STATUS_COUNTER = "DE0";
	public static final String DEFAULT_CONTAIN_DISCREPANCY_DISCREPANCY_STATUS_COUNTER = "CD0";

	/**
	 * localStatuses must not be null because it is iterated directly. Each holder whose original
	 * and current status differ loses one count from its original status's counter and gains one
	 * on its current status's counter. Any other status, or null, touches no counter. Example:
	 * "CH1:CD0:DE0" with one holder going from CHANGED to DELETED becomes "CH0:CD0:DE1".
	 */
	public String toDiscrepancyStatusCounter(String status, List<LocalStatusHolder> localStatuses) {
		List<DomainObjectDiscrepancyStatusCounter> counters = getDiscrepancyCounterFromCounterString(status);
		
		for (LocalStatusHolder localStatus : localStatuses) {
			DomainObjectDiscrepancyStatus currentLocalStatus = localStatus.getCurrentStatus();
			DomainObjectDiscrepancyStatus originalLocalStatus = localStatus.getOriginalStatus();
			if (currentLocalStatus == originalLocalStatus) {
				continue;
			}
			
			// Indexes 0, 1 and 2 rely on the fixed counter order built by
			// getDiscrepancyCounterFromCounterString. A decrement on a counter already at zero
			// leaves it at zero.
			if (originalLocalStatus != null && originalLocalStatus.equals(DomainObjectDiscrepancyStatus.CHANGED)) {
				counters.get(0).decrCount();
			} else if (originalLocalStatus != null && originalLocalStatus.equals(DomainObjectDiscrepancyStatus.CONTAINS_DISCREPANCIES)) {
				counters.get(1).decrCount();
			} else if (originalLocalStatus != null && originalLocalStatus.equals(DomainObjectDiscrepancyStatus.DELETED)) {
				counters.get(2).decrCount();
			}
			
			if (currentLocalStatus != null && currentLocalStatus.equals(DomainObjectDiscrepancyStatus.CHANGED)) {
				counters.get(0).incrCount();
				continue;
			} else if (currentLocalStatus != null && currentLocalStatus.equals(DomainObjectDiscrepancyStatus.CONTAINS_DISCREPANCIES)) {
				counters.get(1).incrCount();
				continue;
			} else if (currentLocalStatus != null && currentLocalStatus.equals(DomainObjectDiscrepancyStatus.DELETED)) {
				counters.get(2).incrCount();
				continue;
			}
		}
		
		return getCounterStringFromDiscrepancyCounter(counters);
	}

	/**
	 * A null or empty string gives CLEAN. A string that valueOf accepts is returned as that
	 * status.
	 */
	public DomainObjectDiscrepancyStatus fromDiscrepancyStatusCounter(String status) {
		
		if (status != null && status.length() != 0) {
			// Only the counter path uses this starting value.
			DomainObjectDiscrepancyStatus returnStatus = DomainObjectDiscrepancyStatus.CLEAN;
			try {
				return DomainObjectDiscrepancyStatus.valueOf(status);
			} catch (IllegalArgumentException e) {
				// Not a plain status name, so it is read as a counter string
				List<DomainObjectDiscrepancyStatusCounter> counters = getDiscrepancyCounterFromCounterString(status);
				
				if (counters.get(0).getCount() > 0) {
					returnStatus = returnStatus.add(DomainObjectDiscrepancyStatus.CHANGED);
				}
				
				if (counters.get(1).getCount() > 0) {
					returnStatus = returnStatus.add(DomainObjectDiscrepancyStatus.CONTAINS_DISCREPANCIES);
				}
				
				if (counters.get(2).getCount() > 0) {
					returnStatus = returnStatus.add(DomainObjectDiscrepancyStatus.DELETED);
				}
				
				return returnStatus;
			}
		}
		return DomainObjectDiscrepancyStatus.CLEAN;
	}
	
	public String getDefaultDiscrepancyStatusCounter() {
		return DEFAULT_DISCREPANCY_STATUS_COUNTER;
	}
	
	/**
	 * Returns true only for a full match of the three-field pattern, and null or empty input
	 * returns false before any matching. The pattern is compiled again on every call.
	 */
	public boolean isStatusInCounterFormat(String statusCounter) {
		if (statusCounter == null || statusCounter.length() == 0) {
			return false;
		}

		Pattern pattern = Pattern.compile(COUNTER_STRING_REGEX);
		if (pattern.matcher(statusCounter).matches()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Always returns three counters in the order CH, CD, DE, each starting at zero. A null or
	 * non-matching string is only logged at debug level, and its counters stay zero.
	 */
	private List<DomainObjectDiscrepancyStatusCounter> getDiscrepancyCounterFromCounterString(String counterString) {
		Pattern pattern = Pattern.compile(COUNTER_STRING_REGEX);

		if (counterString == null) {
			LOGGER.debug("Null counter value is encountered.");
		} else if (!pattern.matcher(counterString).matches()) {
			LOGGER.debug("Unrecognised counter value {} is encountered.", counterString);
		}

		DomainObjectDiscrepancyStatusCounter plannedChangedCounter = new DomainObjectDiscrepancyStatusCounter(PLANNED_CHANGED_PREFIX, 0);
		DomainObjectDiscrepancyStatusCounter containDiscrepancyCounter = new DomainObjectDiscrepancyStatusCounter(CONTAIN_DISCREPANCY_PREFIX, 0);
		DomainObjectDiscrepancyStatusCounter plannedDeletedCounter = new DomainObjectDiscrepancyStatusCounter(PLANNED_DELETED_PREFIX, 0);
		List<DomainObjectDiscrepancyStatusCounter> counters = new ArrayList<DomainObjectDiscrepancyStatusCounter>();
		
		if (counterString != null && pattern.matcher(counterString).matches()) {
			// The full match guarantees exactly three fields, each a two-letter prefix followed by
			// digits, so the substrings below always split prefix from count. A digit run beyond
			// the int range makes Integer.valueOf throw NumberFormatException.
			String[] elems = counterString.split(COUNTER_STRING_DELEM);
			
			for (String elem : elems) {
				String elemPrefix = elem.substring(0, 2);
				String elemCount = elem.substring(2);
				int elemCountInNumeric = Integer.valueOf(elemCount);

				if (elemPrefix.equals(PLANNED_CHANGED_PREFIX)) {
					plannedChangedCounter.setCount(elemCountInNumeric);
				} else if (elemPrefix.equals(CONTAIN_DISCREPANCY_PREFIX)) {
					containDiscrepancyCounter.setCount(elemCountInNumeric);
				} else if (elemPrefix.equals(PLANNED_DELETED_PREFIX)) {
					plannedDeletedCounter.setCount(elemCountInNumeric);
				}		
			}
		}
		
		counters.add(plannedChangedCounter);
		counters.add(containDiscrepancyCounter);
		counters.add(plannedDeletedCounter);
	
		return counters;
	}

	/**
	 * Puts the delimiter between counters but not after the last, so three counters give, for
	 * example, "CH0:CD1:DE0".
	 */
	private String getCounterStringFromDiscrepancyCounter(List<DomainObjectDiscrepancyStatusCounter> counters) {
		StringBuilder sb = new StringBuilder();
		int cnt = 0;
		for (DomainObjectDiscrepancyStatusCounter counter : counters) {
			sb.append(counter.getCountPrefix());
			sb.append(counter.getCount());
			if (cnt < counters.size() - 1) {
				sb.append(DomainObjectDiscrepancyStatusCounterHandler.COUNTER_STRING_DELEM);
			}
			cnt++;
		}
		
		return sb.toString();
	}
	
	/**
	 * Pairs a two-letter prefix with the count written after it in the counter string.
	 */
	static class DomainObjectDiscrepancyStatusCounter {
		private String countPrefix = "";
		private int count = 0;
		
		DomainObjectDiscrepancyStatusCounter(String countPrefix, int count) {
			this.countPrefix = countPrefix;
			this.count = count;
		}
		
		public int getCount() {
			return count;
		}
		public void setCount(int count) {
			this.count = count;
		}
		
		public int incrCount() {
			return ++count;
		}

		/**
		 * The count stops at zero and never goes negative. The return value is the count after the
		 * call.
		 */
		public int decrCount() {
			if (count == 0) {
				return count;
			}
			return --count;
		}

		public String getCountPrefix() {
			return countPrefix;
		}

		public void setCountPrefix(String countPrefix) {
			this.countPrefix = countPrefix;
		}
	}
}
