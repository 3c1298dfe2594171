package com.veldetia.cose.utils;

import java.util.List;
import java.util.Objects;

public final class EqualityUtils {

	private EqualityUtils() {
	}

	/**
	 * True when both are null; otherwise the result is a.equals(b).
	 */
	public static boolean nullSafeEquals(Object a, Object b) {
		return Objects.equals(a, b);
	}

	/**
	 * Two lists are equal when they hold equal elements in the same order
	 */
	public static boolean isListEqualsWithOrder(List<?> a, List<?> b) {
		return Objects.equals(a, b);
	}
}
