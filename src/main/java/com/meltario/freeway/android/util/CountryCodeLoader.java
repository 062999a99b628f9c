/*
 * Builds a list of countries from the raw resource named "countrycode". The resource is read line
 * by line into one string and parsed as a JSON object whose "countries" array holds code, name and
 * isoname entries. Read or parse errors are printed rather than thrown, so callers get whatever
 * entries were parsed, possibly none.
 */
package com.meltario.freeway.android.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryCodeLoader {
    public static List<Country> loadCountries(Context context) {

        List<Country> countryList = new ArrayList<>();

        StringBuilder builder = new StringBuilder();
        BufferedReader jsonReader = null;
        try {
            // The raw resource is looked up by name at run time, not through a generated id
            // constant.
            jsonReader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(context.getResources().getIdentifier("countrycode",
                    "raw", context.getPackageName()))));

            String line;
            // Lines are joined without separators. JSON does not need the newlines, so parsing is
            // unaffected.
            while ((line = jsonReader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (jsonReader != null) {
                try {
                    jsonReader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        JSONObject obj = null;
        try {
            // On a read failure the builder holds only the text read so far. On an empty or
            // truncated text this throws JSONException, which is caught below.
            obj = new JSONObject(builder.toString());
            JSONArray array = obj.optJSONArray("countries");
            for (int i = 0; i < array.length(); i++) {

                JSONObject jsonObject = array.getJSONObject(i);
                // optString returns an empty string for a missing field, so an entry without a
                // name still becomes a Country.
                countryList.add(new Country(jsonObject.optString("code"), jsonObject.optString("name"), jsonObject
                        .optString("isoname")));
            }
        } catch (JSONException e) {
            // A failure partway through the array keeps the countries already added.
            e.printStackTrace();
        }

        // The returned list is never null; it is empty when nothing could be parsed.
        return countryList;
    }


    /**
     * A value holder for one country: the code, display name and ISO name, fixed at construction.
     */
    public static class Country {
        private String code;
        private String name;
        private String isoName;

        public Country(String code, String name, String isoName) {
            this.code = code;
            this.name = name;
            this.isoName = isoName;
        }

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        public String getIsoName() {
            return isoName;
        }
    }

}
