/*
 * Parses the given JSON on its own thread and compares its networkmcc and networkmnc with the
 * codes from Fonts.getMccMnc. Only when both match exactly does it apply startVerifier=true to the
 * Session. When no codes are available, both default to "-1", so only JSON carrying "-1" values
 * matches.
 */
package com.meltario.freeway.android;

import android.text.TextUtils;

import com.meltario.freewaysdk.android.Session;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

// Starts verification when the current network's mcc and mnc match the given json
class NetworkVerifyThread extends Thread {
	final FreewaySdkManager owner;
	final String json;
	
	NetworkVerifyThread(FreewaySdkManager owner,String json){
		this.owner = owner;
		this.json = json;
	}
	
	@Override
	public void run() {
		try {
			JSONObject netData = new JSONObject(this.json);
			String mcc = "-1";
			String mnc = "-1";
			String []temp = Fonts.getMccMnc(owner.context);
			if(temp!=null && temp.length > 0){
				mcc = temp[0];
				mnc = temp[1];
				
			}
			if(TextUtils.equals(netData.optString("networkmcc"),mcc) && TextUtils.equals(netData.optString("networkmnc"),mnc)){
				ArrayList<BasicNameValuePair>params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("startVerifier",String.valueOf(true)));
				// A single startVerifier parameter is passed, set to the string "true".
				Session.applyParameters(params);
			}
			
			
		} catch (JSONException e) {
			// Malformed JSON is printed and nothing is applied.
			e.printStackTrace();
		}
	}
}
