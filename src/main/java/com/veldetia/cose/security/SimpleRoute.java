package com.veldetia.cose.security;

/**
 * Route that follows a single named relation.
 */
public class SimpleRoute extends Route {

    /**
     * The single relation this route follows, kept as given. Simple routes need no expansion
     * before they are followed.
     */
    private final String relationName;

    public SimpleRoute(String relationName) {
        this.relationName = relationName;
    }

    /**
     * @return the name of the relation to follow
     */
    public String getValue() {
        return relationName;
    }

    @Override
    public boolean isSimple() {
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("SimpleRoute(").append(relationName).append(")");
        return sb.toString();
    }

}
