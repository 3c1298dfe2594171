/*
 * Decides whether a domain object satisfies a PermissionCriteria. If the criteria carry a route
 * type, an inner walker searches outward from the subject along the model's permission routing, or
 * along composite parent relations when no routing exists, until it reaches objects of a target
 * class or relation. It runs the step walk on each such object and combines the outcomes according
 * to FIRST, ALL or ANY. Otherwise the step walk starts at the subject itself: it follows relation
 * names one at a time, backtracks over each related object, and at the end compares attributes and
 * extension criteria. Every object visited is forced readable through one shared security manager,
 * and isCriteriaMatch clears those flags in a finally block.
 */
package com.veldetia.cose.security;

import com.veldetia.cose.configuration.COSEModel;
import com.veldetia.cose.configuration.COSERealm;
import com.veldetia.cose.exceptions.COSERuntimeException;
import com.veldetia.cose.model.AttributeDefinedType;
import com.veldetia.cose.model.AttributeMetaData;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.utils.AttributeUtilities;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTimeComparator;

/**
 * Provides a method to walk a series of criteria steps to verify whether a given DomainObject matches.
 */
public class CriteriaWalker {

    /**
     * Used when the model has no PermissionRouting for the subject's class; it yields one route
     * for each composite parent relation.
     */
    private static final ExpressedRoute DEFAULT_ROUTE = CompositeRoute.COMPOSITE_IMPL;

    private final PermissionCriteria criteria;
    private final COSERealm realm;

    /**
     * One manager per walker; the inner route walker shares this same instance, so the finally
     * block in isCriteriaMatch also reverts objects that the route walker forced.
     */
    private COSESecurityManager securityManager = new COSESecurityManager();
    /**
     * Criteria values are stored as strings and parsed with the XML date format before they are
     * compared with typed attribute values.
     */
    private AttributeUtilities attributeUtilities = new AttributeUtilities(AttributeUtilities.DateFormatType.XML);

    public CriteriaWalker(COSERealm realm, PermissionCriteria criteria) {
        this.realm = realm;
        this.criteria = criteria;
    }

    /**
     * Walks the criteria attempting to match against it the given object.
     *
     * @param subject The domain object to evaluate for a match
     * @return is a match
     */
    public boolean isCriteriaMatch(DomainObject subject) {
        try {
            if (subject == null) {
                return false;
            }
            if (criteria.getRouteType() != null) {
                return walkWildcardCandidates(subject, criteria.getRouteType());
            } else {
                return recursivelyWalkCriteria(subject, criteria.getSteps());
            }
        } finally {
            // Runs on every exit, including exceptions, so read flags forced during the walk do
            // not outlive this call.
            securityManager.clearForcedReadable();
        }
    }

    private boolean walkWildcardCandidates(DomainObject subject, PermissionRouteType wildcard) {
        return new WildcardRouteWalker(this, subject).walk().getWildcardResult(wildcard);
    }

    private boolean recursivelyWalkCriteria(DomainObject currentSubject, List<String> remainingSteps) {
        // The subject is forced readable before its relations or attributes are read.
        securityManager.forceReadable(currentSubject);

        // Base case: all relation steps have been consumed, so the object reached must satisfy the
        // attribute and extension checks.
        if (remainingSteps.isEmpty()) {
            // No further steps to evaluate, check attributes match,
            // and then extension criteria also match and return
            boolean attributesMatch = hasMatchingAttributes(currentSubject);
            if (!attributesMatch) {
                return false;
            }
            return hasMatchingExtensions(currentSubject);
        }

        String nextStep = remainingSteps.get(0);
        // A name that is not a relation of the subject's class fails at once instead of being
        // passed to getRelation.
        if (!validStep(currentSubject, nextStep)) {
            return false;
        }
        Set<DomainObject> potentialSteps = getRelatedObjects(currentSubject, nextStep);
        if (potentialSteps.isEmpty()) {
            return false;
        }

        // The remaining list is never empty here, so this drops the first step; for example, steps
        // [owner, department] leave [department] for each related object.
        List<String> stepsLeft = remainingSteps.subList(Math.min(1, remainingSteps.size()), remainingSteps.size());
        // Backtracking search: the first related object whose own walk succeeds makes the whole
        // walk succeed. HashSet iteration order is unspecified, so the branch that succeeds first
        // is not fixed.
        for (DomainObject nextSubject : potentialSteps) {
            boolean walkSuccess = recursivelyWalkCriteria(nextSubject, stepsLeft);
            if (walkSuccess) {
                return true;
            }
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    private boolean hasMatchingAttributes(DomainObject currentSubject) {
        // An empty attribute map matches. A criteria attribute that is missing from the subject's
        // class metadata is skipped and does not cause a failure.
        for (PermissionAttributeValue attributeValuePair : criteria.getAttributeValues().values()) {
            String attributeName = attributeValuePair.getAttributeName();
            AttributeMetaData attributeMetaData = currentSubject.getClassMetaData()
                    .getAttributeMetaData().get(attributeName);
            if (attributeMetaData != null) {
                Class<?> attributeType = attributeMetaData.getAttributeType();
                Object subjectValue = currentSubject.getAttributeValue(attributeName);

                String criteriaAttributeValueStr = attributeValuePair.getAttributeValue().toString();

                // Static enumerations are resolved against their enum list and are not parsed
                // through attributeUtilities.
                if (attributeMetaData.isStaticEnumeration()) {
                    if (!isEqualStaticEnum(attributeMetaData.getStaticEnumList(), criteriaAttributeValueStr,
                            subjectValue, attributeValuePair.getComparisonType(), attributeMetaData)) {
                        return false;
                    }
                    continue;
                }

                Object criteriaAttributeValue = null;
                try {
                    // A parse failure is rethrown unchecked, so a malformed criteria value aborts
                    // the match instead of counting as a mismatch.
                    criteriaAttributeValue = attributeUtilities.getValueFromType(attributeType, criteriaAttributeValueStr, null, null, attributeMetaData);
                } catch (Exception e) {
                    throw new COSERuntimeException(e);
                }

                if (!isEqualAttribute(criteriaAttributeValue, subjectValue, attributeValuePair.getComparisonType(),
                        attributeMetaData)) {
                    return false;
                }
            }
        }

        return true;
    }

    private boolean isEqualStaticEnum(Object[] staticEnumValues, Object criteraValue, Object subjectAttributeValue,
            PermissionComparisonType comparisonType, AttributeMetaData attributeMetaData) {

        Object criteriaValueAsEnum = null;
        // Case-insensitive lookup with no break, so the last matching enum value wins. If nothing
        // matches, the value stays null, and under EQUALS it then matches only a null subject
        // value.
        for (Object enumValue : staticEnumValues) {
            String enumValueStr = enumValue.toString().toUpperCase();
            String criteraValueStr = criteraValue.toString().toUpperCase();
            if (enumValueStr.equals(criteraValueStr)) {
                criteriaValueAsEnum = enumValue;
            }
        }

        return isEqualAttribute(criteriaValueAsEnum, subjectAttributeValue, comparisonType, attributeMetaData);

    }

    private boolean isEqualAttribute(Object criteriaValue, Object subjectValue,
            PermissionComparisonType comparisonType, AttributeMetaData attributeMetaData) {
        Boolean equals = null;

        // Null handling comes first: two nulls are equal, and exactly one null is unequal. The
        // comparison type is still applied afterwards.
        if (criteriaValue == null) {
            if (subjectValue == null) {
                equals = true;
            } else {
                equals = false;
            }
        } else if (subjectValue == null) {
            equals = false;
        } else if (attributeMetaData.getAttributeType() != null
                && attributeMetaData.getAttributeType().equals(Date.class)) {
            DateTimeComparator comparator = null;
            if (attributeMetaData.getAttributeDefinedType().equals(AttributeDefinedType.DATE)) {
                comparator = DateTimeComparator.getDateOnlyInstance();
            } else if (attributeMetaData.getAttributeDefinedType().equals(AttributeDefinedType.TIME)) {
                comparator = DateTimeComparator.getTimeOnlyInstance();
            } else if (attributeMetaData.getAttributeDefinedType().equals(AttributeDefinedType.TIMESTAMP)) {
                comparator = DateTimeComparator.getInstance();
            }
            equals = (comparator != null) ? (comparator.compare(criteriaValue, subjectValue) == 0) : false;
        } else {
            equals = criteriaValue.equals(subjectValue);
        }

        return returnComparisonResult(equals, comparisonType);
    }
    
    /**
     * Every comparison type other than EQUALS inverts the result; for example, equal values under
     * a non-EQUALS type give false.
     */
    private boolean returnComparisonResult(boolean areEqual, PermissionComparisonType comparisonType) {
        if (comparisonType.equals(PermissionComparisonType.EQUALS)) {
            return areEqual;
        } else {
            return !areEqual;
        }
    }

    /**
     * Each extension is checked by a fresh walker that starts at the current subject, and all of
     * them must match; an empty list matches. The fresh walker has its own security manager and
     * clears only what it forced.
     */
    private boolean hasMatchingExtensions(DomainObject currentSubject) {
        for (PermissionCriteria extension : criteria.getExtensionCriteria()) {
            boolean validAgainstExtension = new CriteriaWalker(realm, extension).isCriteriaMatch(currentSubject);
            if (!validAgainstExtension) {
                return false;
            }
        }
        return true;
    }

    private boolean validStep(DomainObject subject, String relationshipName) {
        return subject.getClassMetaData().getRelationMetaData().get(relationshipName) != null;
    }

    @SuppressWarnings("unchecked")
    private static Set<DomainObject> getRelatedObjects(DomainObject drivingObject, String relationName) {
        if (drivingObject == null) {
            return Collections.emptySet();
        }

        Object relation = drivingObject.getRelation(relationName);
        if (relation == null) {
            return Collections.emptySet();
        } else if (relation instanceof Set) {
            return new HashSet<DomainObject>((Set<DomainObject>) relation);
        } else {
            Set<DomainObject> relationSet = new HashSet<DomainObject>();
            relationSet.add((DomainObject) relation);
            return relationSet;
        }
    }

    /**
     * Inner class, so it can call the outer walker's private step walk, step validation and
     * relation lookup.
     */
    private class WildcardRouteWalker {

        private final COSERealm realm;
        private final PermissionCriteria criteria;
        private final DomainObject initialSubject;
        private final COSESecurityManager securityManager;
        private final CriteriaWalker walker;

        public WildcardRouteWalker(CriteriaWalker parentWalker, DomainObject initialSubject) {
            this.realm = parentWalker.realm;
            this.criteria = parentWalker.criteria;
            this.securityManager = parentWalker.securityManager;
            this.initialSubject = initialSubject;
            this.walker = parentWalker;
        }

        /**
         * With no class step and no steps there is no target; the empty result makes
         * getWildcardResult return false for every route type.
         */
        public WildcardRouteWalkerResult walk() {
            Object target = getTarget();
            if (target == null) {
                return new WildcardRouteWalkerResult();
            }
            return recursivelyFollowRoutes(initialSubject, target, new HashSet<DomainObject>(),
                    new WildcardRouteWalkerResult());
        }

        @SuppressWarnings("unchecked")
        private WildcardRouteWalkerResult recursivelyFollowRoutes(DomainObject currentSubject, Object target,
                Set<DomainObject> loopDetector, WildcardRouteWalkerResult results) {

            // add returns false when the object is already on the current path, which stops
            // cycles. The finally block removes it again, so an object reached by a different path
            // can be explored again.
            if (loopDetector.add(currentSubject)) {
                try {

                    // A subject that is already of the target class is evaluated directly, and its
                    // routes are not explored.
                    if (matchesTargetClass(currentSubject, target)) {
                        boolean matches = walker.recursivelyWalkCriteria(currentSubject, criteria.getSteps());
                        results.addResult(currentSubject, matches);
                        return results;
                    }
                    securityManager.forceReadable(currentSubject);

                    List<SimpleRoute> simpleRoutes = simplifyRoutes(currentSubject, target);
                    for (SimpleRoute route : simpleRoutes) {
                        if (!validStep(currentSubject, route.getValue())) {
                            continue;
                        }
                        // The target is a relation name here, and getTarget takes it from the
                        // first step. Walking the full steps from the current subject therefore
                        // follows that relation itself.
                        if (matchesTargetRelation(route.getValue(), target)) {
                            boolean matches = walker.recursivelyWalkCriteria(currentSubject, criteria.getSteps());
                            results.addResult(currentSubject, matches);
                            if (isExitPossible(results)) {
                                return results;
                            }
                        } else {
                            Set<DomainObject> potentialSteps = getRelatedObjects(currentSubject, route.getValue());
                            for (DomainObject nextSubject : potentialSteps) {
                                if (matchesTargetClass(nextSubject, target)) {
                                    boolean matches = walker.recursivelyWalkCriteria(nextSubject, criteria.getSteps());
                                    results.addResult(nextSubject, matches);
                                    if (isExitPossible(results)) {
                                        return results;
                                    }
                                } else {
                                    // The recursion fills the shared results map, so results found
                                    // deeper in the graph are checked for early exit right here.
                                    recursivelyFollowRoutes(nextSubject, target, loopDetector, results);
                                    if (isExitPossible(results)) {
                                        return results;
                                    }
                                }
                            }
                        }
                    }

                } finally {
                    loopDetector.remove(currentSubject);
                }
            }

            return results;
        }

        /**
         * FIRST stops once anything is recorded, and ANY stops once a positive result is recorded.
         * ALL stops whenever the results are not all positive, which includes when none are
         * recorded.
         */
        private boolean isExitPossible(WildcardRouteWalkerResult results) {
            switch (criteria.getRouteType()) {
                case FIRST:
                    return results.hasResult();
                case ALL:
                    return !results.hasAllPositiveResults();
                case ANY:
                    return results.hasPositiveResult();
                default:
                    return false;
            }
        }

        /**
         * A class step takes priority; otherwise the first step name is used as a relation target;
         * null means no target.
         */
        private Object getTarget() {
            Object target = criteria.getClassStep();
            if (target == null && !criteria.getSteps().isEmpty()) {
                target = criteria.getSteps().get(0);
            }
            return target;
        }

        @SuppressWarnings("unchecked")
        private List<Route> getRoutes(DomainObject subject, Object target) {
            // Routing is looked up by the subject's runtime class; the target's type decides
            // between class-specific, relation-specific and global routes.
            PermissionRouting routing = realm.getModel().getPermissionRouting(subject.getClass());
            if (routing != null) {
                if (target instanceof Class) {
                    return routing.getRoutesByTargetClass((Class<? extends DomainObject>) target);
                }
                if (target instanceof String) {
                    return routing.getRoutesByTargetRelationship((String) target);
                }
                return routing.getGlobalRoutes();
            }

            return DEFAULT_ROUTE.determineRoutes(subject, realm.getModel());
        }

        private boolean matchesTargetClass(DomainObject subject, Object target) {
            if (target instanceof Class) {
                Class<?> targetClass = (Class<?>) target;
                return targetClass.isAssignableFrom(subject.getClass());
            }
            return false;
        }

        private boolean matchesTargetRelation(String nextStep, Object target) {
            if (target instanceof String) {
                String targetStr = (String) target;
                return targetStr.equals(nextStep);
            }
            return false;
        }

        /**
         * Expands expressed and inherit routes depth-first, pushing their results to the front in
         * reverse so that the order is kept. For example, [E, S1] with E giving [S2, S3] becomes
         * [S2, S3, S1]. Routes of any other kind are dropped.
         */
        private List<SimpleRoute> simplifyRoutes(DomainObject subject, Object target) {
            List<Route> routes = getRoutes(subject, target);
            List<SimpleRoute> simpleRoutes = new ArrayList<SimpleRoute>();
            Deque<Route> routesToSimplify = new ArrayDeque<Route>(routes);

            while (!routesToSimplify.isEmpty()) {

                Route route = routesToSimplify.pollFirst();

                if (route instanceof SimpleRoute) {
                    simpleRoutes.add((SimpleRoute) route);
                } else if (route instanceof ExpressedRoute) {
                    List<Route> newRoutes = ((ExpressedRoute) route).determineRoutes(subject, realm.getModel());
                    for (int i = newRoutes.size() - 1; i >= 0; i--) {
                        routesToSimplify.addFirst(newRoutes.get(i));
                    }
                } else if (route instanceof InheritRoute) {
                    List<Route> newRoutes = getInheritedRoutesForTarget((InheritRoute) route, subject, realm.getModel(),
                            target);
                    for (int i = newRoutes.size() - 1; i >= 0; i--) {
                        routesToSimplify.addFirst(newRoutes.get(i));
                    }
                }
            }

            return simpleRoutes;
        }

        /**
         * A target that is neither a Class nor a String falls back to the class lookup with null.
         */
        private List<Route> getInheritedRoutesForTarget(InheritRoute route, DomainObject subject, COSEModel model,
                Object unknownTarget) {
            if (unknownTarget instanceof Class) {
                return route.getInheritedRoutesByTargetClass(subject, model, (Class<?>) unknownTarget);
            }
            if (unknownTarget instanceof String) {
                return route.getInheritedRoutesByTargetRelationship(subject, model, (String) unknownTarget);
            }
            return route.getInheritedRoutesByTargetClass(subject, model, null);
        }

    }

    /**
     * Maps each source object to the set of step names recorded for it; cacheStep returns true
     * only the first time a given step is added for that source.
     */
    private static class WalkerCache {

        private Map<DomainObject, Steps> cache = new HashMap<DomainObject, Steps>();

        public boolean cacheStep(DomainObject source, String step) {
            Steps steps = cache.get(source);
            if (steps == null) {
                steps = new Steps();
                cache.put(source, steps);
            }
            return steps.addStep(step);
        }

    }

    private static class Steps {

        private Set<String> steps = new HashSet<String>();

        public boolean addStep(String step) {
            return steps.add(step);
        }

    }

    private static class WildcardRouteWalkerResult {

        /**
         * Insertion order is kept so FIRST reports the earliest recorded object. Recording the
         * same object again replaces its value but keeps its original position.
         */
        private Map<DomainObject, Boolean> results = new LinkedHashMap<DomainObject, Boolean>();

        public void addResult(DomainObject object, Boolean positiveResult) {
            results.put(object, positiveResult);
        }

        public boolean hasResult() {
            return !results.isEmpty();
        }

        public boolean hasPositiveResult() {
            for (Boolean result : results.values()) {
                if (result) {
                    return true;
                }
            }
            return false;
        }

        public boolean hasAllPositiveResults() {
            // No results means false, so ALL fails when no target object was reached.
            if (results.isEmpty()) {
                return false;
            }
            for (Boolean result : results.values()) {
                if (!result) {
                    return false;
                }
            }
            return true;
        }

        public boolean getWildcardResult(PermissionRouteType wildcard) {
            switch (wildcard) {
                case FIRST:
                    // FIRST uses the outcome of the first object recorded, and false when none was
                    // recorded.
                    return results.isEmpty() ? false : results.values().iterator().next();
                case ALL:
                    return hasAllPositiveResults();
                case ANY:
                    return hasPositiveResult();
                default:
                    return false;
            }
        }

    }

}
