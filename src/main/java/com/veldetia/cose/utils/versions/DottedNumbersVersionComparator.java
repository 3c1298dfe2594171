package com.veldetia.cose.utils.versions;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compares version strings that use "." as the separator of different revision/version numbers.<br/>
 * Within each part the leading integer is compared numerically, the remaining text of the part is compared
 * as a {@link String}.
 */
public class DottedNumbersVersionComparator implements Comparator<String>, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Parts are compared left to right and the first unequal part decides. A null or blank
	 * argument makes split throw NumberFormatException.
	 */
	@Override
	public int compare(String version1, String version2)  {
		String[] s1 = split(version1);
		String[] s2 = split(version2);
		int len = Math.max(s1.length, s2.length);
		for (int i = 0; i < len; i++) {
			// A missing part counts as empty, and empty sorts before any non-empty text, so "1"
			// orders before "1.0".
			String v1 = (i < s1.length) ? s1[i] : "";
			String v2 = (i < s2.length) ? s2[i] : "";
			int c = compareNumbers(v1, v2);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static String[] split(String s) throws NumberFormatException {
		if (s == null || s.trim().length() == 0) {
			throw new NumberFormatException("Empty version string");
		}
		// The limit -1 keeps trailing empty parts, so "1." splits into "1" and "".
		return s.split("\\.", -1);
	}

	private static int compareNumbers(String v1, String v2) {
		if (v1.equals(v2)) {
			return 0;
		}
		int i;
		String v11 = integerPart(v1);
		String v21 = integerPart(v2);
		// Numbers decide only when both parts start with an integer: "10b" against "9a" gives 10 -
		// 9 = 1. Otherwise the whole parts compare as strings.
		if (v11.length() > 0 && v21.length() > 0) {
			i = Integer.parseInt(v11);
			i -= Integer.parseInt(v21);
			if (i != 0) {
				return i;
			}
			v1 = v1.substring(v11.length());
			v2 = v2.substring(v21.length());
		}
		return v1.compareTo(v2);
	}

	/**
	 * Returns the longest prefix of the given string that parses as an integer, or an empty string.
	 */
	private static String integerPart(String v) {
		// Shortens from the end until a prefix parses, so "12rc" gives "12". A digit run too large
		// for int yields its longest prefix that fits.
		int i = v.length();
		while (i >= 1) {
			v = v.substring(0, i);
			try {
				Integer.parseInt(v);
				return v;
			} catch (NumberFormatException ex) {
				i--;
			}
		}
		return "";
	}
}
