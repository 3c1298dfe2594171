/*
 * Builds combinations of name-value pair lists. combineMandatoryRelations takes several lists of
 * alternatives and forms their cartesian product, joining one alternative from each list in order.
 * combineMandatoryWithOptionalUORs wraps mandatory combinations, optionally prefixed by optional
 * pairs, into UORPairs objects.
 */
package com.veldetia.cose.utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class EntityUtils {


    private EntityUtils() {
    }

    /**
     * Example: [[a],[b]] and [[c],[d]] give [[a,c],[a,d],[b,c],[b,d]]. With one list its first
     * element itself is returned, not a copy; an empty input yields null, and any empty inner list
     * makes the product empty.
     */
    public static List<List<NameValuePair>> combineMandatoryRelations(final List<List<List<NameValuePair>>> uorNameValuePairs) {
        if (uorNameValuePairs.size() == 1) {
            return uorNameValuePairs.get(0);
        }
        return combineMandatoryRelations(uorNameValuePairs, 0);
    }

    /**
     * Recurses from the list at counter to the end; past the end it returns null, which makes the
     * last list come back unchanged as the base of the product.
     */
    private static List<List<NameValuePair>> combineMandatoryRelations(final List<List<List<NameValuePair>>> uorNameValuePairs, int counter) {

        List<List<NameValuePair>> concatenatedUors = null;
        if (uorNameValuePairs.size() > counter) {
            concatenatedUors = new ArrayList<List<NameValuePair>>();
            List<List<NameValuePair>> currentMandatoryRelsUors = uorNameValuePairs.get(counter);
            List<List<NameValuePair>> nextMandatoryRelsUors = combineMandatoryRelations(uorNameValuePairs, counter + 1);

            if (nextMandatoryRelsUors == null) {
                return currentMandatoryRelsUors;
            }

            // Current alternatives vary slowest, so the output keeps the input order of each list.
            for (List<NameValuePair> currentMandatoryRelsUor : currentMandatoryRelsUors) {
                for (List<NameValuePair> nextMandatoryUor : nextMandatoryRelsUors) {
                    List<NameValuePair> newUor = new LinkedList<NameValuePair>();
                    newUor.addAll(currentMandatoryRelsUor);
                    newUor.addAll(nextMandatoryUor);
                    concatenatedUors.add(newUor);
                }
            }
        }
        return concatenatedUors;
    }


    /**
     * Each result holds optional pairs first and mandatory pairs after. With useSingleUor only the
     * first entry of each input is used, so an empty mandatoryUors list makes get(0) throw.
     */
    public static List<UORPairs> combineMandatoryWithOptionalUORs(final List<UORPairs> optionalUors, final List<List<NameValuePair>> mandatoryUors, boolean useSingleUor) {
        List<UORPairs> uors = new ArrayList<UORPairs>();
        
        /* There are two options: with useSingleUor only one uor pair is used, otherwise multiple ones*/
        if (optionalUors.isEmpty()) {
            if (useSingleUor) {
                List<NameValuePair> singleMandatoryUor = mandatoryUors.get(0);
                UORPairs uorPairs = new UORPairs();
                for (NameValuePair mandatoryNVP : singleMandatoryUor) {
                    uorPairs.add(mandatoryNVP);
                }
                uors.add(uorPairs);
                return uors;
            } else {
                // One UORPairs per mandatory combination, so an empty mandatory list gives an
                // empty result.
                for (List<NameValuePair> mandatoryUorPairs : mandatoryUors) {
                    UORPairs uorPairs = new UORPairs();
                    for (NameValuePair mandUorNVP : mandatoryUorPairs) {
                        uorPairs.add(mandUorNVP);
                    }
                    uors.add(uorPairs);
                }
                return uors;
            }
        }
        else {
            if (useSingleUor) {
                List<NameValuePair> uor = optionalUors.get(0).getUORList();
                List<NameValuePair> mandatoryNVPs = mandatoryUors.get(0);
                UORPairs uorPairs = new UORPairs();
                for (NameValuePair optionalNVP : uor) {
                    uorPairs.add(optionalNVP);
                }
                for (NameValuePair mandatoryNVP : mandatoryNVPs) {
                    uorPairs.add(mandatoryNVP);
                }
                uors.add(uorPairs);
            } else {
                // Optional entries form the outer loop: 2 optional entries by 3 mandatory
                // combinations give 6 UORPairs, grouped by optional entry.
                for (UORPairs optionalUorPair : optionalUors) {
                    List<NameValuePair> optionalUor = optionalUorPair.getUORList();
                    for (List<NameValuePair> mandatoryUor : mandatoryUors) {
                        UORPairs currentUorPairs = new UORPairs();
                        for (NameValuePair optionalUorNVP : optionalUor) {
                            currentUorPairs.add(optionalUorNVP);
                        }
                        for (NameValuePair mandatoryNVP : mandatoryUor) {
                            currentUorPairs.add(mandatoryNVP);
                        }
                        uors.add(currentUorPairs);
                    }
                }
            }
        }
        return uors;
    }
}
