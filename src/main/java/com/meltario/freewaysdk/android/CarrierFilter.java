/*
 * Keeps a process-wide set of allowed carrier types, parsed from a bracketed, comma-separated list
 * of codes, plus a queue of those types that callers drain one at a time. setCarrierList reparses
 * only when the text changes. The queue is rebuilt from the allowed set on the next pollNext, and
 * only after markDirty, so a new list is not handed out until markDirty is called.
 */
package com.meltario.freewaysdk.android;

import android.text.TextUtils;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CarrierFilter {

    /**
     * Set by markDirty and cleared when pollNext rebuilds activeQueue; it starts false, so
     * activeQueue stays empty until the first markDirty.
     */
    private static boolean dirty;

    public static enum CarrierType {
        NONE(-1),
        ATT(1),
        GENERIC(2),
        VERIZON(1003),
        FREEWAY_CONNECTOR(1004);

        private int code;

        CarrierType(int code) {
            this.code = code;
        }

        public int getCode() {

            return code;
        }

        /**
         * Scans the constants in order and returns null rather than NONE for an unknown code,
         * which parseCarriers uses to drop it.
         */
        public static CarrierType fromCode(int code) {

            for (CarrierType cf : CarrierType.values()) {

                if (cf.getCode() == code)
                    return cf;
            }

            return null;
        }
    }

    private static Queue<CarrierType> allowedCarriers = new ConcurrentLinkedQueue<>();
    private static Queue<CarrierType> activeQueue = new ConcurrentLinkedQueue<>();

    private static String currentCarrierList;

    /**
     * Clears the allowed set, strips the brackets, splits on commas and keeps each known code
     * once, in first-seen order. For example "[1, 1003, 7, 1]" yields ATT then VERIZON, since 7
     * has no type and the second 1 is a duplicate. Entries that fail to parse are logged and
     * skipped.
     */
    private static void parseCarriers(String listStr) {

        allowedCarriers.clear();

        if (!TextUtils.isEmpty(listStr)) {

            listStr = listStr.replace("[", "");
            listStr = listStr.replace("]", "");

            String[] carrierCodes = listStr.split(",");

            if (carrierCodes != null && carrierCodes.length > 0) {

                for (int i = 0; i < carrierCodes.length; i++) {

                    String mnc = carrierCodes[i].trim();

                    if (!TextUtils.isEmpty(mnc)) {
                        try {
                            Integer mnc_i = Integer.parseInt(mnc);

                            if (mnc_i != null) {

                                CarrierType carrierFilter = CarrierType.fromCode(mnc_i);

                                if (carrierFilter != null) {

                                    if (!allowedCarriers.contains(carrierFilter)) {
                                        allowedCarriers.add(carrierFilter);
                                    }

                                }

                            }

                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }

            }

        }

    }

    private static void refreshActiveQueue() {

        if (dirty) {

            // A fresh copy, so later polls consume activeQueue without emptying allowedCarriers.
            activeQueue = new ConcurrentLinkedQueue<>(allowedCarriers);
            dirty = false;
        }

    }


    public static void markDirty() {
        dirty = true;
    }


    /**
     * Removes and returns the head of the queue, or NONE when it is empty. peekNext and hasNext
     * never rebuild the queue, so they can disagree with pollNext while dirty is set.
     */
    public static CarrierType pollNext() {

        if (dirty) {
            refreshActiveQueue();
        }


        CarrierType carrierFilter = activeQueue == null ? null : activeQueue.poll();

        return carrierFilter == null ? CarrierType.NONE : carrierFilter;
    }

    public static CarrierType peekNext() {
        CarrierType carrierFilter = activeQueue == null ? null : activeQueue.peek();

        return carrierFilter == null ? CarrierType.NONE : carrierFilter;
    }

    public static boolean hasNext() {
        return activeQueue != null && activeQueue.size() > 0;
    }

    public static boolean isAllowedEmpty() {
        return allowedCarriers == null || allowedCarriers.isEmpty();
    }

    /**
     * Returns true when the text differs, with null and empty counting as equal, and reparses only
     * then.
     */
    public static boolean setCarrierList(String carrierListStr) {

        boolean changed = !equalsOrBothEmpty(carrierListStr, currentCarrierList);

        if (changed) {
            currentCarrierList = carrierListStr;
            parseCarriers(currentCarrierList);
        }

        return changed;
    }

    /**
     * True when both are empty, or when the first is non-empty and equal to the second.
     */
    private static boolean equalsOrBothEmpty(String carrierListStr, String currentCarrierList) {

        boolean retVal = false;

        if (TextUtils.isEmpty(carrierListStr) && TextUtils.isEmpty(currentCarrierList)) {
            retVal = true;
        } else if (!TextUtils.isEmpty(carrierListStr)) {
            retVal = carrierListStr.equals(currentCarrierList);
        }

        return retVal;
    }

    /**
     * Checks the parsed set, not the polled queue, so polling does not change the answer.
     */
    public static boolean isAllowed(CarrierType carrierFilter) {
        return carrierFilter != null && allowedCarriers != null && allowedCarriers.contains(carrierFilter);
    }
}
