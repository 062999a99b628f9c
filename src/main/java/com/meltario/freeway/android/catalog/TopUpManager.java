/*
 * Parses a JSON top-up catalog into operators and per-operator amount lists, then answers lookups
 * against them. load must run first: it reads the min and max limits from PreferenceStore, builds
 * the operator list, and only then walks the topups, so each operator's type can steer how its
 * denominations are filtered. Each wallet's amounts go through AmountFilter and are kept two ways:
 * merged and sorted for getDenominations, and per wallet for findKeyByAmount. The public getters
 * return new lists, so adding to or removing from them leaves the stored lists unchanged.
 */
package com.meltario.freeway.android.catalog;

import android.text.TextUtils;

import com.d.core.util.Injector;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.amounts.AmountFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopUpManager {

    /**
     * Entry from the catalog's operators array; missing JSON fields fall back to the optString and
     * optInt defaults, and the type is later passed to AmountFilter for that operator.
     */
    public static class Operator
    {
        private String operatorId;
        private String operatorName;
        private int operatorType;

        public String getId() {
			return operatorId;
		}

		public String getName() {
			return operatorName;
		}

		public int getType() {
			return operatorType;
		}

		public Operator()
        {
            operatorId = "";
            operatorName = "";
            operatorType = 0;
        }

        public Operator(JSONObject obj)
        {
            operatorId = obj.optString("id");
            operatorName = obj.optString("name");
            operatorType = obj.optInt("type");
        }
    }

    /**
     * Created on the first getInstance call; the public constructor can still make separate
     * instances.
     */
    private static TopUpManager instance = null;

    private List<Operator> operators;

    /**
     * Operator id to all of its amounts, merged across wallets and sorted by value; the flat
     * catalog format is stored under the key "-1".
     */
    private Map<String, List<AmountFilter.AmountItem>> topupAmounts;

    /**
     * Operator id to wallet name to that wallet's amounts; only the topups format fills it, so
     * findKeyByAmount finds nothing after a flat load.
     */
    private Map<String, Map<String, List<AmountFilter.AmountItem>>> topupDetails;

    private PreferenceStore config;

    /**
     * Stays -1 until load reads the limits; passed to AmountFilter together with maxTopup.
     */
    private int minTopup;

    private int maxTopup;

    /**
     * Set only after a non-null catalog has been parsed.
     */
    private boolean loaded;

    public static TopUpManager getInstance()
    {
        if (instance == null)
            instance = new TopUpManager();

        return instance;
    }

    public TopUpManager()
    {
        operators = null;
        topupAmounts = null;
        topupDetails = null;
        minTopup = -1;
        maxTopup = -1;

        config = Injector.get(PreferenceStore.class);
        loaded = false;
    }

    public void load(JSONObject topupObj)
    {
        // Limits are re-read on every call, even with a null object, so later filtering uses the
        // current preference values.
        loadLimits();

        if (topupObj != null)
        {
            // Both maps are replaced, so amounts from an earlier load are dropped.
            topupAmounts = new HashMap<String, List<AmountFilter.AmountItem>>();
            topupDetails = new HashMap<String, Map<String, List<AmountFilter.AmountItem>>>();

            // Operators are parsed before topups because operatorType reads this list; if the key
            // is missing, any list from an earlier load is kept.
            if (topupObj.has("operators"))
            {
                JSONArray operatorArr = topupObj.optJSONArray("operators");
                operators = new ArrayList<Operator>();

                for (int i = 0; i < operatorArr.length(); ++i)
                     operators.add( new Operator(operatorArr.optJSONObject(i)) );
            }

            if (topupObj.has("topups"))
            {
                JSONArray topupArr = topupObj.optJSONArray("topups");

                for (int a = 0; a < topupArr.length(); a++)
                {
                    JSONObject topupOperator = topupArr.optJSONObject(a);
                    Iterator<String> topupIter = topupOperator.keys();
                    List<AmountFilter.AmountItem> items;
                    Map<String, List<AmountFilter.AmountItem>> details;

                    // Only the first key of each topups entry is read and used as the operator id,
                    // e.g. {"12": {"main": {...}}} is stored under "12".
                    String key = topupIter.next();
                    JSONObject topupItem = topupOperator.optJSONObject(key);

                    if (topupItem != null)
                    {
                        int denomType = operatorType(key);
                        details = new HashMap<String, List<AmountFilter.AmountItem>>();
                        items = new ArrayList<AmountFilter.AmountItem>();

                        // Each key here is a wallet name; its denominations are parsed with the
                        // operator's type and added both to the merged list and to that wallet's
                        // own entry.
                        Iterator<String> iterator = topupItem.keys();

                        while (iterator.hasNext())
                        {
                            String wallet = (String) iterator.next();
                            List<AmountFilter.AmountItem> sub_items = parseDenominations(topupItem.optJSONObject(wallet), denomType);

                            items.addAll(sub_items);
                            details.put(wallet, sub_items);
                        }

                        Collections.sort(items, new AmountComparator());

                        topupAmounts.put(key, items);
                        topupDetails.put(key, details);
                    }
                }
            }
            else
            {
                // With no topups key, the whole object is one denomination set of type 0, stored
                // under "-1", the key getDenominations uses for an empty operator id.
                List<AmountFilter.AmountItem> items = parseDenominations(topupObj, 0);
                topupAmounts.put("-1", items);
            }

            loaded = true;
        }
    }

    /**
     * Orders amounts ascending by getValue; used to sort each operator's merged list.
     */
    class AmountComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            return compareAmounts((AmountFilter.AmountItem)o1, (AmountFilter.AmountItem)o2);
        }

        public int compareAmounts(AmountFilter.AmountItem amt1, AmountFilter.AmountItem amt2)
        {
            return amt1.getValue().compareTo(amt2.getValue());
        }
     }

    /**
     * Case-insensitive match against the loaded operators; when several match, the last one wins,
     * and 0 is returned when none match or no operators were loaded.
     */
    private int operatorType(String operatorId)
    {
        int returnValue = 0;

        if ( operators != null && operators.size() > 0)
        {
            for ( Operator op : operators )
            {
                if (op.getId().equalsIgnoreCase(operatorId))
                    returnValue = op.getType();
            }
        }

        return returnValue;
    }

    // Every entry is checked; the last key holding a matching amount wins.
    public String findKeyByAmount(String operatorId, double amount)
    {
        // Returns null when nothing was loaded, the operator is unknown, or no wallet holds
        // exactly this value; the break only ends the current wallet's scan, and HashMap iteration
        // order decides which wallet comes last.
        String foundKey = null;

        if (topupDetails != null)
        {
            Map<String, List<AmountFilter.AmountItem>> items = topupDetails.get(operatorId);

            if (items != null)
            {
                Set<Map.Entry<String, List<AmountFilter.AmountItem>>> set = items.entrySet();
                Iterator<Map.Entry<String, List<AmountFilter.AmountItem>>> iterator = set.iterator();

                while (iterator.hasNext())
                {
                    Map.Entry<String, List<AmountFilter.AmountItem>> entry = iterator.next();

                    for (AmountFilter.AmountItem item : entry.getValue())
                    {
                        if (item != null)
                        {
                            if (item.getValue() == amount)
                            {
                                foundKey = entry.getKey();
                                break;
                            }
                        }
                    }
                }
            }
        }

        return foundKey;
    }

    public final boolean isLoaded()
    {
       return this.loaded;
    }

    public List<Operator> getOperators()
    {
        // A new list on each call, empty until operators have been loaded.
        List<Operator> theOperators = new ArrayList<Operator>();

        if (operators != null)
            theOperators.addAll(operators);

        return theOperators;
    }

    public List<AmountFilter.AmountItem> getDenominations(String operatorId)
    {
        // A null or empty id selects the flat-format entry.
        if (TextUtils.isEmpty(operatorId))
            operatorId = "-1";

        List<AmountFilter.AmountItem> foundItems = new ArrayList<AmountFilter.AmountItem>();

        if (topupAmounts != null)
        {
            List<AmountFilter.AmountItem> items = topupAmounts.get(operatorId);
            if (items != null)
                foundItems.addAll(items);
        }

        return foundItems;
    }

    private List<AmountFilter.AmountItem> parseDenominations(JSONObject topupObj, int type)
    {
        List<AmountFilter.AmountItem> items = new ArrayList<AmountFilter.AmountItem>();
        // Either array may be absent, in which case optJSONArray yields null and that null is
        // handed to AmountFilter along with the limits and type.
        JSONArray amounts = topupObj.optJSONArray("denominations");
        JSONArray ranges = topupObj.optJSONArray("ranges");
        AmountFilter filter = new AmountFilter();
        items = filter.filter(amounts, ranges, minTopup, type, maxTopup);

        return items;
    }

    /**
     * Reads both limits from PreferenceStore; runs at the start of every load.
     */
    private void loadLimits()
    {
        minTopup = config.getInt(PreferenceStore.PreferenceKey.MIN_TOPUP, true);
        maxTopup = config.getInt(PreferenceStore.PreferenceKey.MAX_TOPUP, true);
    }

}
