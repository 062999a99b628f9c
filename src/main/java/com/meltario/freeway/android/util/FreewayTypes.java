/*
 * Groups the app's shared enums in one holder class. Most are plain sets of constants. Several
 * store a fixed value in the constructor and expose it through a getter: a provider display name,
 * an error code, an installer package name, a carrier with two flags, a dialing code, or a path
 * segment. Constants written in lowercase give exactly those lowercase strings from name() and
 * toString().
 */
package com.meltario.freeway.android.util;

public class FreewayTypes {

    public enum DisplayMode {
        NAME, LOGO, BOTH
    }

    public enum NetworkType {
        WWAN, WLAN, NONE
    }

    public enum ReferralSource {
        BRANCH_IO, RUNNING_COUNTER
    }

    public enum RewardType {
        REFERAL, COUNTER
    }

    public enum CreditMetric {
        TOTAL_BRANCH_REDEEMED_CREDIT, TOTAL_EARNED_BALANCE_FROM_COUNTER
    }

    public enum ReferralPage {
        USER_INFO_INTRO, USER_INFO, ALL_SET_SHARE_PAGE, KEEP_SHARING_SHARE_PAGE, EARN_PAGE
    }

    public enum ShareSource {
        sharing, freeway_referral
    }

    public enum ReferralProvider {
        BRANCH
    }

    public enum DeepLinkProvider {
        /**
         * The display name "Branch.io" differs from the constant's name, so getProviderName, not
         * name(), gives that text.
         */
        BRANCH_IO("Branch.io");

        private String providerName = "";
        DeepLinkProvider(String providerName){
            this.providerName = providerName;
        }
        public String getProviderName(){
            return providerName;
        }
    }

    public enum PromotionType {
        OFFERS, INAPP_OFFER, REWARDS, TOPUPS, WEB_OFFER, WIDGET
    }

    public enum SubscriptionKind {
        subscription, subscriptions
    }

    public enum BillingPeriod {
        NONE, HOUR, DAY, WEEK, MONTH, YEAR
    }

    public enum BillingType {
        RECURRING, ONE_TIME
    }

    public enum ContentCategory {
        weather, news, events
    }

    public enum PolicyType {
        TOS, PRIVACY,DMCA
    }

    public enum BundleError {
        /**
         * The codes run from 100 to 103 in declaration order, and each constructor call replaces
         * the field's initial 0.
         */
        BUNDLE_NOT_FOUND(100), EXPIRED_BUNDLE(101), CANCELLED_BUNDLE(102), SWITCHED_BUNDLE(103);

        private int code = 0;

        BundleError(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public enum ServerEnvironment {
        STAGING, PRODUCTION
    }

    public enum YesNo {
        YES,NO
    }

    public enum AppStore {
        /**
         * Each store maps to the package name of its installer app. meltario has none, so
         * getPackageName returns null for it.
         */
        meltario(null), gplay("com.android.vending"), amazon("com.amazon.venezia"), slideme("com.slideme.sam.manager"),
        xiaomimarket("com.xiaomi.market"), FDroid("org.fdroid.fdroid");

        private String packageName = null;

        AppStore(String packageName) {
            this.packageName = packageName;
        }

        public String getPackageName() {
            return packageName;
        }
    }

    /**
     * The constant names match URI scheme names, so name() gives a scheme without its colon.
     */
    public enum UriScheme {mailto, tel, sms, smsto, geo, maps, intent, mms}

    public enum UpdateType {
        NETWORK_CHANGE, APP_UPDATE
    }

    public enum OfferType {
        SPONSORED, NON_SPONSORED
    }

    public enum Carrier {
        ATT, VERIZON
    }

    /**
     * The eight constants cover each combination of carrier, sandbox and endpoint exactly once (2
     * × 2 × 2), so matching all three getters selects at most one constant.
     */
    public enum GatewayEndpoint {
        ATT_SANDBOX_ENDPOINT(Carrier.ATT, true, true),
        ATT_PRODUCION_ENDPOINT(Carrier.ATT, false, true),
        ATT_SANDBOX_PORT(Carrier.ATT, true, false),
        ATT_PRODUCTION_PORT(Carrier.ATT, false, false),
        VERIZON_SANDBOX_ENDPOINT(Carrier.VERIZON, true, true),
        VERIZON_PRODUCION_ENDPOINT(Carrier.VERIZON, false, true),
        VERIZON_SANDBOX_PORT(Carrier.VERIZON, true, false),
        VERIZON_PRODUCTION_PORT(Carrier.VERIZON, false, false);

        /**
         * sandbox is true for the *_SANDBOX_* constants; endpoint is true for *_ENDPOINT constants
         * and false for *_PORT constants.
         */
        private Carrier carrier;
        private boolean sandbox;
        private boolean endpoint;

        GatewayEndpoint(Carrier carrier, boolean sandbox, boolean endpoint) {
            this.carrier = carrier;
            this.sandbox = sandbox;
            this.endpoint = endpoint;
        }

        public Carrier getCarrier() {
            return carrier;
        }

        public boolean isSandbox() {
            return sandbox;
        }

        public boolean isEndpoint() {
            return endpoint;
        }
    }

    public enum CountryCode {
        /**
         * The dialing code is stored as a String of digits with no leading plus.
         */
        South_Africa("27");
        private String dialingCode;
        CountryCode(String dialingCode){
            this.dialingCode = dialingCode;
        }

        public String getDialingCode() {
            return dialingCode;
        }
    }

    public enum Section {
        /**
         * getPath returns each constant's fixed segment; all are lowercase except DMCA_POLICY's
         * "dmcaPolicy".
         */
        DATA_PACKS("datapacks"),
        SMART_LOAD("smartload"),
        ABOUT("about"),
        HELP("help"),
        TRIPOSO("triposo"),
        PRIVACY_POLICY("privacypolicy"),
        TERMS_OF_SERVICE("termsofservice"),
        DMCA_POLICY("dmcaPolicy");
        private String path = "";
        Section(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }
}
