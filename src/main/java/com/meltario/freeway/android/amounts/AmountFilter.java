/*
 * Converts JSON arrays of top-up amounts into AmountItem lists, keeping only amounts allowed by
 * optional range objects (min, max, step) and a spend limit. filter sends arrays of JSON objects
 * to filterDetailed and arrays of plain numbers to filterSimple. Both paths append to the
 * instance's items list and return that same list. Nothing here clears it, so a second call on one
 * instance returns earlier results plus the new ones.
 */
package com.meltario.freeway.android.amounts;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class is to filter the amounts, will work for older and new data structure as well
 **/

public class AmountFilter {

    /**
     * Result list shared by filterDetailed and filterSimple; each call adds to it and hands back
     * this same object rather than a copy.
     */
    List<AmountItem> items = new ArrayList<>();
    /**
     * Filter the operator amounts, using the detailed form when the entries are JSON objects.
     * @param spendLimit upper limit for the amounts; -1 keeps the maxima of the amount ranges
     */
    public List<AmountItem> filter(JSONArray operatorAmounts, JSONArray amountRanges, int subscriberType, int billType, int spendLimit) {

        boolean doesAdvancedOptionSupported = false;
        // Only element 0 decides the format: a null or empty array, or one whose first entry is
        // not a JSON object, goes to filterSimple.
        doesAdvancedOptionSupported = operatorAmounts != null && operatorAmounts.length() > 0
                && operatorAmounts.optJSONObject(0) != null;
        if (doesAdvancedOptionSupported) {
            return filterDetailed(operatorAmounts, amountRanges, subscriberType, billType, spendLimit);
        } else {
            return filterSimple(operatorAmounts, amountRanges, subscriberType, spendLimit);
        }
    }

    /**
     * With ranges, each range scans the whole array again from index 0, so an amount lying in two
     * overlapping ranges is added twice. Without ranges, every object is kept unless its amount
     * exceeds spendLimit. code, name and data are copied only when billType is 1; otherwise they
     * stay null, null and 0.
     */
    public List<AmountItem> filterDetailed(JSONArray operatorDetailedAmounts, JSONArray amountRanges, int subscriberType, int billType, int spendLimit) {
        if (operatorDetailedAmounts != null && operatorDetailedAmounts.length() > 0) {
            // handle the amounts with type ranges
            if (amountRanges != null && amountRanges.length() > 0) {
                JSONObject tempRangeItem;
                double amount;
                for (int rangeCount = 0; rangeCount < amountRanges.length(); rangeCount++) {
                    tempRangeItem = amountRanges.optJSONObject(rangeCount);
                    int minVal = tempRangeItem.optInt("min");
                    // The range max is capped at spendLimit, except that -1 means no limit: max 50
                    // with limit 30 gives 30, max 50 with limit -1 gives 50, and max 20 with limit
                    // 30 stays 20.
                    int maxVal = tempRangeItem.optInt("max") > spendLimit ? spendLimit == -1 ? tempRangeItem.optInt
                            ("max") : spendLimit : tempRangeItem.optInt("max");
                    // optInt returns 0 for a missing step, and a step of 0 or less would never
                    // advance the loop, so it is raised to 1.
                    int step = Math.max(1, tempRangeItem.optInt("step"));
                    JSONObject amountObject;
                    // step counts array positions, not money: step 2 inspects entries 0, 2, 4 and
                    // skips the rest whatever their amounts.
                    for (int amountCount = 0; amountCount < operatorDetailedAmounts.length(); amountCount += step) {
                        amountObject = operatorDetailedAmounts.optJSONObject(amountCount);
                        if (amountObject != null) {
                            // optDouble gives NaN for a missing amount, and NaN fails both
                            // comparisons below, so such entries are dropped here.
                            amount = amountObject.optDouble("amount");
                            if (amount >= minVal && amount <= maxVal) {
                                AmountItem amountItem = new AmountItem();
                                if (billType == 1) {
                                    amountItem.setCode(amountObject.optString("code"));
                                    amountItem.setName(amountObject.optString("name"));
                                    amountItem.setData(amountObject.optLong("data"));
                                }
                                amountItem.setValue(amount);
                                items.add(amountItem);
                            }
                        }
                    }
                }
            }
            // handle the amounts without range
            else {
                for (int i = 0; i < operatorDetailedAmounts.length(); i++) {
                    JSONObject _amount = operatorDetailedAmounts.optJSONObject(i);
                    // The negated test differs from <= for a missing amount: optDouble returns
                    // NaN, NaN > spendLimit is false, so the entry is kept with a NaN value.
                    if (_amount != null && (spendLimit == -1 || !(_amount.optDouble("amount") > spendLimit))) {
                        AmountItem amountItem = new AmountItem();
                        if (billType == 1) {
                            amountItem.setCode(_amount.optString("code"));
                            amountItem.setName(_amount.optString("name"));
                            amountItem.setData(_amount.optLong("data"));
                        }
                        amountItem.setValue(_amount.optDouble("amount"));
                        items.add(amountItem);
                    }
                }
            }
        }
        return items;
    }

    /**
     * Both branches stop at the first amount above the applicable maximum, so later entries are
     * never examined. The result matches a full filter only when amounts are in ascending order.
     */
    public List<AmountItem> filterSimple(JSONArray operatorAmounts, JSONArray amountRanges, int subscriberType, int spendLimit) {
        if (operatorAmounts != null && operatorAmounts.length() > 0) {
            // handle the amounts with type ranges
            if (amountRanges != null && operatorAmounts != null && operatorAmounts.length() > 0 && amountRanges.length() > 0) {

                JSONObject tempRangeItem;
                double amount;
                for (int rangeCount = 0; rangeCount < amountRanges.length(); rangeCount++) {
                    tempRangeItem = amountRanges.optJSONObject(rangeCount);
                    int minVal = tempRangeItem.optInt("min");
                    int maxVal = tempRangeItem.optInt("max") > spendLimit ? spendLimit == -1 ? tempRangeItem.optInt
                            ("max") : spendLimit : tempRangeItem.optInt("max");
                    int step = Math.max(1, tempRangeItem.optInt("step"));
                    // The last entry, truncated to int, is taken as the largest amount; a range
                    // whose min exceeds it breaks on the first entry and adds nothing.
                    int maxAmount = operatorAmounts.optInt(operatorAmounts.length() - 1);
                    for (int amountCount = 0; amountCount < operatorAmounts.length(); amountCount += step) {
                        amount = operatorAmounts.optDouble(amountCount);

                        /* Stop once the range minimum is above the last amount
                         * or the amount is above the max range specified for
                         * given amount range*/
                        if (minVal <= maxAmount && amount <= maxVal) {
                            // The outer test already enforces the upper bound, so this only skips
                            // amounts below min. Example with range min 10, max 30, step 1 and
                            // amounts [5, 10, 20, 40]: 5 is skipped, 10 and 20 are added, and 40
                            // ends the scan.
                            if (amount >= minVal && amount <= maxVal) {
                                /**
                                 * Adding amount to the list
                                 **/
                                AmountItem amountItem = new AmountItem();
                                amountItem.setValue(amount);
                                items.add(amountItem);
                            }
                        } else {
                            // Ends only this range's scan; the next range starts over at index 0.
                            break;
                        }
                    }
                }
            }
            // handle the amounts without range
            else {
                for (int i = 0; i < operatorAmounts.length(); i++) {
                    double currentAmount = operatorAmounts.optDouble(i);
                    // Example with spendLimit 15 and amounts [5, 10, 20, 12]: 5 and 10 are added,
                    // 20 stops the loop, and 12 is never reached.
                    if (spendLimit == -1 || !(currentAmount > spendLimit)) {
                        AmountItem amountItem = new AmountItem();
                        amountItem.setValue(currentAmount);
                        items.add(amountItem);
                    } else {
                        break;
                    }
                }
            }
        }
        return items;
    }


    /**
     * Value holder for one amount; data defaults to 0 when no data is copied.
     */
    public static class AmountItem {
        private Double value;
        private Double amount;
        private String code;
        private String name;
        private long data;


        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public long getData() {
            return data;
        }

        public void setData(long data) {
            this.data = data;
        }

        public Double getValue() {
            return value;
        }

        public void setValue(Double value) {
            this.value = value;
        }

        @Override
        public String toString() {

            return "Code : " + code + " Name : " + name + " Amount : " + amount
                    + " Data : " + data + " value : " + value;
        }
    }
}
