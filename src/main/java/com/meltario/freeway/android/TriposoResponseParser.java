/*
 * Parses a places reply into lists of points of interest and tag divisions; each reply replaces
 * the previous contents of the same list objects. Each point copies its text fields, coordinates,
 * images and attributions from JSON. It also precomputes a primary attribution and a localized
 * distance label. The nested types are inner classes, so each instance is tied to the parser that
 * created it.
 */
package com.meltario.freeway.android;

import android.text.TextUtils;

import com.d.a.a.FileLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TriposoResponseParser {
    private final String TAG = "TriposoResponseParser";
    /**
     * These list objects are never replaced, only cleared and refilled, so references handed out
     * by getPois see each new parse.
     */
    private List<TriposoPoi> pois = new ArrayList<>();
    private List<TriposoPoiDivision> divisions = new ArrayList<>();

    public TriposoResponseParser() {
    }

    // TODO: need to handle errors
    public void parse(JSONObject jsonObject) {
        // Clearing first means a reply without results leaves both lists empty instead of holding
        // the previous places.
        pois.clear();
        divisions.clear();

        FileLogger.logInfo(TAG, "Triposo Response :: " + jsonObject);

        JSONArray results = jsonObject.optJSONArray("results");
        // Only the first entry of results is read; a missing or empty array ends parsing here.
        JSONObject result = results != null ? results.optJSONObject(0) : null;
        if (result == null) {
            return;
        }

        if (result.has("poi_division")) {
            JSONArray poiDivisions = result.optJSONArray("poi_division");
            // Each division keeps its tag name, its label and the ids of the places in it.
            for (int i = 0; i < poiDivisions.length(); i++) {
                divisions.add(new TriposoPoiDivision(poiDivisions.optJSONObject(i)));
            }
        }

        if (result.has("pois")) {
            JSONArray poiArray = result.optJSONArray("pois");
            for (int i = 0; i < poiArray.length(); i++) {
                // Points keep the order of the pois array.
                pois.add(new TriposoPoi(poiArray.optJSONObject(i)));
            }
        }
    }

    public List<TriposoPoi> getPois() {
        return pois;
    }

    /**
     * One point of interest, filled entirely in the constructor; the getters only return those
     * values.
     */
    public class TriposoPoi implements Serializable {

        private String poiId;
        private String locationId;
        private String snippet;
        private String score;
        private String bookingInfo;
        private String name;
        private long distance;
        private String priceTier;

        private String longitude;
        private String latitude;
        private String distanceText;
        private ArrayList<TriposoImage> images = new ArrayList<>();
        private ArrayList<TriposoAttribution> attributions = new ArrayList<>();
        private TriposoAttribution primaryAttribution;

        /**
         * Attribution sources in order of preference for pickPrimaryAttribution.
         */
        private final String[] preferredSources = {"wikipedia", "wikivoyage", "openstreetmap", "flickr", "facebook"};

        public TriposoPoi(JSONObject item) {
            poiId = item.optString("id");
            score = item.optString("score");
            bookingInfo = item.optString("booking_info");
            name = item.optString("name");
            locationId = item.optString("location_id");
            snippet = item.optString("snippet");
            // A missing distance defaults to 0, which formatDistance shows in meters.
            distance = item.optLong("distance", 0);
            priceTier = item.optString("price_tier");

            // coordinates, images and attribution are read without a presence check, so each
            // point's JSON must contain all three.
            JSONObject coordinates = item.optJSONObject("coordinates");
            longitude = coordinates.optString("longitude");
            latitude = coordinates.optString("latitude");

            JSONArray images = item.optJSONArray("images");
            for (int i = 0; i < images.length(); i++) {
                this.images.add(new TriposoImage(images.optJSONObject(i)));
            }

            JSONArray attributions = item.optJSONArray("attribution");
            for (int i = 0; i < attributions.length(); i++) {
                this.attributions.add(new TriposoAttribution(attributions.optJSONObject(i)));
            }

            // The primary attribution needs the full attributions list, so it is picked after the
            // loop.
            primaryAttribution = pickPrimaryAttribution(this.attributions);
            distanceText = formatDistance();
        }

        @Override
        public String toString() {
            return "TriposoItem{" +
                    "mScore='" + score + '\'' +
                    ", mBookingInfo='" + bookingInfo + '\'' +
                    ", mId='" + poiId + '\'' +
                    ", mName='" + name + '\'' +
                    ", mLocationId='" + locationId + '\'' +
                    ", mSnippet='" + snippet + '\'' +
                    ", mDistance='" + distance + '\'' +
                    ", mPriceTier='" + priceTier + '\'' +
                    ", mLatitude='" + latitude + '\'' +
                    ", mLogitude='" + longitude + '\'' +
                    ", mImageList=" + images +
                    ", mAttributionList=" + attributions +
                    '}';
        }

        public String getName() {
            return name;
        }

        public String getDistanceText() {
            return distanceText;
        }

        public List<TriposoImage> getImages() {
            return images;
        }

        /**
         * Source preference beats list order: the outer loop walks preferredSources, so for
         * attributions [flickr, wikipedia] wikipedia is picked. With no preferred source the first
         * attribution is used; a null or empty list gives null.
         */
        private TriposoAttribution pickPrimaryAttribution(List<TriposoAttribution> attributions) {
            TriposoAttribution primaryAttribution = null;

            if (attributions != null && !attributions.isEmpty()) {
                // allow any url if not found among preferred
                boolean found = false;
                outer:
                for (String source : preferredSources) {
                    for (TriposoAttribution attr : attributions) {
                        if (source.equalsIgnoreCase(attr.sourceId)) {
                            primaryAttribution = attr;
                            found = true;
                            break outer;
                        }
                    }
                }

                if (!found) {
                    primaryAttribution = attributions.get(0);
                }
            }

            return primaryAttribution;
        }

        public TriposoAttribution getPrimaryAttribution() {
            return primaryAttribution;
        }

        /**
         * Examples: 1 gives 1 with the singular meter label, 850 uses the plural meters label,
         * 3000 gives a whole 3 with the kilometer label, and 2500 gives 2.5 through
         * AppUtils.formatDecimal; a negative distance counts as 0.
         */
        private String formatDistance() {
            String text = "";
            long distance = this.distance >= 0 ? this.distance : 0;
            if (distance < 1000) {
                // less than 1 km, measure distance in meters
                text = distance + AppUtils.getUnitLabel(R.string.space) + (distance <= 1 ? AppUtils.getUnitLabel(R.string.meter) : AppUtils.getUnitLabel(R.string.meters));
            } else {
                // more or equal to 1 km, measure distance in kilometers
                double km = distance / 1000f;
                // The cast comparison detects a whole number of kilometers and prints it without
                // decimals; any other value goes through formatDecimal.
                text = km == (long) km ? ((long) km) + AppUtils.getUnitLabel(R.string.space) + AppUtils.getUnitLabel(R.string.kilometer) : AppUtils.formatDecimal(km) + AppUtils.getUnitLabel(R.string.space) + AppUtils.getUnitLabel(R.string.kilometer);
            }
            return text;
        }

    }

    /**
     * A single attribution: its source id is matched against preferredSources, and its url is
     * exposed.
     */
    public class TriposoAttribution implements Serializable {
        private String sourceId;
        private String url;

        public String getUrl() {
            return url;
        }

        public TriposoAttribution(JSONObject obj) {
            sourceId = obj.optString("source_id");
            url = obj.optString("url");
        }

    }

    /**
     * One image with its credit details and three sizes; only thumbUrl has a getter.
     */
    public class TriposoImage implements Serializable {

        private String caption;
        private String license;
        private String owner;
        private String ownerUrl;
        private String sourceUrl;
        private String sourceLink;

        private String attributionFormat;
        private String licenseLink;
        private String licenseText;
        private String attributionText;
        private String attributionLink;

        private int thumbHeight;
        private int thumbWidth;
        private long thumbBytes;
        private String thumbUrl;

        private int originalHeight;
        private int originalWidth;
        private long originalBytes;
        private String originalUrl;

        private int mediumHeight;
        private int mediumWidth;
        private long mediumBytes;
        private String mediumUrl;

        public String getThumbnailUrl() {
            return thumbUrl;
        }

        public TriposoImage(JSONObject obj) {
            caption = obj.optString("caption");
            license = obj.optString("license");
            owner = obj.optString("owner");
            ownerUrl = obj.optString("owner_url");
            sourceUrl = obj.optString("source_url");
            sourceLink = obj.optString("source_url");

            // The attribution block is optional; when it is absent or JSON null, its five fields
            // stay null.
            if (obj.has("attribution") && !obj.isNull("attribution")) {
                JSONObject attrObj = obj.optJSONObject("attribution");
                attributionFormat = attrObj.optString("format");
                licenseLink = attrObj.optString("license_link");
                licenseText = attrObj.optString("license_text");
                attributionText = attrObj.optString("attribution_text");
                attributionLink = attrObj.optString("attribution_link");
            }

            // When sizes is present it must hold thumbnail, original and medium objects, since
            // each is read without a null check; when it is absent, all size fields stay 0 or
            // null.
            if (obj.has("sizes") && !obj.isNull("sizes")) {
                JSONObject size = obj.optJSONObject("sizes");
                JSONObject thumbObj = size.optJSONObject("thumbnail");
                thumbHeight = thumbObj.optInt("height");
                thumbWidth = thumbObj.optInt("width");
                thumbBytes = thumbObj.optLong("bytes");
                thumbUrl = thumbObj.optString("url");

                JSONObject originalObj = size.optJSONObject("original");
                originalHeight = originalObj.optInt("height");
                originalWidth = originalObj.optInt("width");
                originalBytes = originalObj.optLong("bytes");
                originalUrl = originalObj.optString("url");

                JSONObject mediumObj = size.optJSONObject("medium");
                mediumHeight = mediumObj.optInt("height");
                mediumWidth = mediumObj.optInt("width");
                mediumBytes = mediumObj.optLong("bytes");
                mediumUrl = mediumObj.optString("url");
            }

        }
    }

    /**
     * A named group of place ids, as given in poi_division.
     */
    public class TriposoPoiDivision implements Serializable {
        private String tagName;
        private String tagLabel;
        private ArrayList<String> poiIds = new ArrayList<>();

        public TriposoPoiDivision(JSONObject obj) {
            tagName = obj.optString("tag_name");
            tagLabel = obj.optString("tag_label");

            // Empty ids are skipped; poi_ids must be present and its entries must be strings,
            // since each is cast directly.
            JSONArray poiIds = obj.optJSONArray("poi_ids");
            for (int i = 0; i < poiIds.length(); i++) {
                String id = (String) poiIds.opt(i);
                if (!TextUtils.isEmpty(id)) {
                    this.poiIds.add(id);
                }
            }
        }
    }
}
