package com.meltario.freeway.android;

import android.text.TextUtils;

import com.d.core.util.Injector;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.util.FreewayTypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes the invite link of a share from the standardInviteUrl template of the client config and
 * keeps it under SHORTENED_URLS (one per link type and message id). No shortening service is
 * reachable, so the link is the full invite url.
 */
public class UrlShortener implements Injector.Component {

    private PreferenceStore preferences;
    private ConfigParams config;
    private ShortUrlListener listener;

    @Override
    public void start3() {
        preferences = Injector.get(PreferenceStore.class);
        config = Injector.get(ConfigParams.class);
    }

    public void setListener(ShortUrlListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    public void shortenInviteUrl(String packageName, String appName, FreewayTypes.ShareSource source, String messageId) {
        String key = source.name() + "_" + messageId;
        JSONObject urls = readUrls();
        String url = urls.optString(key);
        if (TextUtils.isEmpty(url)) {
            url = config.getParam(ConfigParams.ParamKey.standardInviteUrl)
                    .replace("<APP_NAME>", appName != null ? appName : "")
                    .replace("<INVITE_TYPE>", source.name())
                    .replace("<MSG_ID>", messageId != null ? messageId : "");
            try {
                urls.put(key, url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            preferences.putString(PreferenceKey.SHORTENED_URLS, urls.toString(), true);
            preferences.putString(PreferenceKey.MESSAGE_ID_FOR_SHORTENED_URL, messageId, true);
        }
        ShortUrlListener l = listener;
        if (l != null) {
            l.onShortUrlReady(packageName, appName, url);
        }
    }

    private JSONObject readUrls() {
        String json = preferences.getString(PreferenceKey.SHORTENED_URLS, true);
        if (!TextUtils.isEmpty(json)) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONObject();
    }

    public interface ShortUrlListener {
        void onShortUrlReady(String packageName, String label, String url);
    }
}
