/*
 * Process-wide static holder for typefaces mapped onto system font families and for mutable flags
 * describing tunnel, sponsorship and roaming state. It also chooses a proxy from a preference and
 * splits the operator codes reported by TelephonyManager. Proxy choice reads the injected
 * PreferenceStore, and isTunnelConnected reports sponsorship eligibility from FreewaySdkManager.
 */
package com.meltario.freeway.android;

import android.content.Context;
import android.graphics.Typeface;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.d.core.util.Injector;
import com.d.a.a.LogTags;
import com.d.core.net.ProxyAddress;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;

public class Fonts {	
	// The app ships no font files; each face is the system family of the same style.
	public static Typeface fontRegular = Typeface.DEFAULT;
	public static Typeface fontBold = Typeface.DEFAULT_BOLD;
	public static Typeface fontItalic = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
	public static Typeface fontBoldItalic = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
	public static Typeface fontLight = Typeface.create("sans-serif-light", Typeface.NORMAL);
	public static Typeface fontMedium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
	public static Typeface fontCondensed = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
	
	public static Typeface fontSerif = Typeface.SERIF;
	public static Typeface fontMono = Typeface.MONOSPACE;
	public static Typeface fontSymbol = Typeface.DEFAULT;
	public static Typeface fontDisplay = Typeface.DEFAULT;
	private static final String TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "DataAccessor");

	public static String lastCarrierName = null;
	
	public static boolean tunnelEnabled = false;
	public static boolean isTopActivityCarrierUi = false;
	public static boolean sponsorshipEnabled = false;
	public static boolean forceTunnelFlag = false;

	private static final ProxyAddress tunnelProxy = new ProxyAddress("tunnel-proxy.example", 5555);
	private static final ProxyAddress defaultProxy = new ProxyAddress("carrier-proxy.example", 8080);
	
	/**
	 * The tunnel proxy is chosen when the force-tunnel preference is on, which is also the default
	 * when it is unset.
	 */
	public static ProxyAddress selectProxy() {
		return settings.getBoolean(PreferenceKey.IS_FORCE_TUNNEL_WITH_SQUID , true)
				? tunnelProxy
				: defaultProxy;
	}
	public static boolean roamingFlag = false;
	
	public static boolean isTunnelConnected() {
		return sdkManager.isEligibleForSponsorship();
	}

	/**
	 * These are used only inside methods, so declaring them after the fields above changes nothing
	 * at class initialization.
	 */
	private static final PreferenceStore settings = Injector.get(PreferenceStore.class);
	private static final FreewaySdkManager sdkManager = Injector.get(FreewaySdkManager.class);
	
	/**
	 * Splits the network operator code into its first three characters and the rest, so "310260"
	 * gives "310" and "260". Empty input keeps both values at "-1". A code shorter than three
	 * characters throws inside substring; the exception is caught, leaving both at "-1".
	 */
	public static String[] getMccMnc(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = telephonyManager.getNetworkOperator();
		String mcc = "-1";
		String mnc = "-1";
		if (!TextUtils.isEmpty(networkOperator)) {
			try {
				mcc = networkOperator.substring(0, 3);
				mnc = networkOperator.substring(3);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
		return new String[] { mcc, mnc };
	}
	
	public static String getNetworkOperatorName(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getNetworkOperatorName();
	}
	
	/**
	 * Same split, for the SIM operator code instead of the registered network.
	 */
	public static String[] getSimMccMnc(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager)  context.getSystemService(Context.TELEPHONY_SERVICE);
		String simOperator = telephonyManager.getSimOperator();
		String mcc = "-1";
		String mnc = "-1";
		if (!TextUtils.isEmpty(simOperator)) {
			try {
				mcc = simOperator.substring(0, 3);
				mnc = simOperator.substring(3);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
		return new String[]{ mcc, mnc};
	}
	private static String cachedString;
	public static String getCachedString(){
		return cachedString;
	}
	public static void setCachedString(String s){
		cachedString = s;
	}
	
}
