// Stand-in for the Veldetia RIA server library, which is not part of this tree:
// one rule of a client's sort description, as SortUtils parses it.
package com.veldetia.ria.server.util;

public class SortRule {

    private final String name;
    private final boolean descending;

    public SortRule(String name, boolean descending) {
        this.name = name;
        this.descending = descending;
    }

    public String getName() {
        return name;
    }

    public boolean isDescending() {
        return descending;
    }
}
