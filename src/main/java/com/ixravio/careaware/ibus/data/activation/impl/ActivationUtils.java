package com.ixravio.careaware.ibus.data.activation.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A utility class for analyzing the state of ActivationHandlerRegistryInfos and coming up with a
 * new set of state information
 */
public class ActivationUtils {

    /**
     * A comparator for sorting least active to most active
     */
    private static final Comparator<ActivationHandlerRegistryInfo> LEAST_ACTIVE_COMPARATOR =
            new Comparator<ActivationHandlerRegistryInfo>() {
                @Override
                public int compare(ActivationHandlerRegistryInfo i1,
                        ActivationHandlerRegistryInfo i2) {
                    // Collections.sort is stable, so equal counts keep map order, which is eldest
                    // first.
                    return Integer.valueOf(i1.getActive()).compareTo(i2.getActive());
                }
            };

    /**
     * Does an analysis of the provided list and distributes the activators across the cluster
     * 
     * @param maxAllowed The maximum number of activators allowed
     * @param eldestFirstList The list of activators, expects to be in in age order with eldest
     *        first
     * 
     * @return The new data matrix
     */
    public static Map<String, ActivationHandlerRegistryInfo> analyze(int maxAllowed,
            List<ActivationHandlerRegistryInfo> eldestFirstList) {

        Map<String, ActivationHandlerRegistryInfo> map =
                new LinkedHashMap<String, ActivationHandlerRegistryInfo>();

        // First copy everything so the given infos are not modified

        for (ActivationHandlerRegistryInfo info : eldestFirstList) {
            // LinkedHashMap keeps the list order. A repeated ID replaces the value but keeps its
            // first position.
            map.put(info.getID(), new ActivationHandlerRegistryInfo(info.getID()).active(
                    info.getActive()).notActive(info.getNotActive()));
        }

        // Integer division: a max of 5 over 3 registries gives a minimum of 1 and a cap of 2. With
        // no registries it is 0, and the loops below exit at once.
        int minPerRegistry = map.size() > 0 ? maxAllowed / map.size() : 0;

        int totalActive = 0;

        // Guarantee the minimums and cap each registry at one above the minimum

        for (ActivationHandlerRegistryInfo info : map.values()) {

            // Read total before changing active, because active() recomputes total with the old
            // notActive. For example, with 1 active and 4 waiting, active(3) briefly makes the
            // total 7, and notActive(5 - 3) restores it to 5.
            int total = info.getTotal();

            if (info.getActive() < minPerRegistry) {
                // A registry never gets more active handlers than it holds.
                info.active(Math.min(minPerRegistry, info.getTotal()));
            } else if (info.getActive() > minPerRegistry + 1) {
                info.active(minPerRegistry + 1);
            }

            info.notActive(total - info.getActive());

            totalActive += info.getActive();
        }

        // Hand out the remaining slots to the least active registries, oldest first on ties

        while (totalActive < maxAllowed) {
            // Each step moves one waiting handler to active, so the loop is bounded by the total
            // number waiting. For example, with a max of 5 and three registries of 3 handlers
            // each, the minimum pass gives 1,1,1 and this loop gives 2,2,1.
            ActivationHandlerRegistryInfo mostNeedy = getOldestNeedy(map.values());
            if (mostNeedy != null) {
                mostNeedy.active(mostNeedy.getActive() + 1);
                mostNeedy.notActive(mostNeedy.getNotActive() - 1);
                totalActive++;
            } else {
                break;
            }
        }

        // Take back any excess from the youngest registries above the minimum

        while (totalActive > maxAllowed) {
            // Only registries above the minimum give back, youngest first, so none drops below the
            // minimum.
            ActivationHandlerRegistryInfo hasExtra = getYoungestExtra(minPerRegistry, map.values());
            if (hasExtra != null) {
                hasExtra.active(hasExtra.getActive() - 1);
                hasExtra.notActive(hasExtra.getNotActive() + 1);
                totalActive--;
            } else {
                break;
            }
        }

        return map;
    }

    /**
     * Gets, from a list, the least active activator that could possibly take on more, preferring
     * the oldest on ties
     * 
     * @param activators The list of activators
     * @return The activator that can take on a job or null if there is none available
     */
    private static ActivationHandlerRegistryInfo getOldestNeedy(
            Collection<ActivationHandlerRegistryInfo> activators) {

        List<ActivationHandlerRegistryInfo> list =
                new ArrayList<ActivationHandlerRegistryInfo>(activators);

        Iterator<ActivationHandlerRegistryInfo> iter = list.iterator();

        while (iter.hasNext()) {
            ActivationHandlerRegistryInfo activator = iter.next();
            // Only registries with a waiting handler can take on more.
            if (activator.getNotActive() == 0) {
                iter.remove();
            }
        }

        Collections.sort(list, LEAST_ACTIVE_COMPARATOR);

        return list.size() > 0 ? list.get(0) : null;
    }

    /**
     * Gets, from a list, the youngest activator that is above the minimum and can be removed from
     * without breaking compliance
     * 
     * @param minPerActivator The minimum number active per registry
     * @param activators The list of activators
     * @return The youngest activator that can afford to have a job removed or null if there is none
     */
    private static ActivationHandlerRegistryInfo getYoungestExtra(int minPerActivator,
            Collection<ActivationHandlerRegistryInfo> activators) {

        List<ActivationHandlerRegistryInfo> list =
                new ArrayList<ActivationHandlerRegistryInfo>(activators);

        Iterator<ActivationHandlerRegistryInfo> iter = list.iterator();

        while (iter.hasNext()) {
            ActivationHandlerRegistryInfo activator = iter.next();
            if (activator.getActive() <= minPerActivator) {
                iter.remove();
            }
        }

        // Reversed so the youngest registry comes first.
        Collections.reverse(list);

        return list.size() > 0 ? list.get(0) : null;
    }
}
