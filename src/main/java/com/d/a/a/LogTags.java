/*
 * Builds bracketed log tags of the form [appTag][module prefix][name], filters them by module, and
 * derives caller-specific tags from the stack trace. FileLogger calls isLoggable and getCallerTag
 * on every info, warning and error log.
 */
package com.d.a.a;

public class LogTags {

    public enum LogModule {

        PHONE_CLIENT("PHC", true), COMMON_UI("CLB", true), SPON_LIB("SLB", true), VPN_LIB("VLB", true), SDK_LIB("SDK",
                true), JUTIL("JLB", true);

        private String prefix;
        private boolean enabled;

        public boolean isEnabled() {
			return enabled;
		}

		private LogModule(String prefix, boolean enabled) {
            this.prefix = prefix;
            this.enabled = enabled;
        }

        public String getPrefix() {
            return prefix;
        }

    }

    private static String appTag;
    private static boolean enabled = false;

    public static void setAppTag(String tag) {
        appTag = tag;
    }

    public static String getAppTag() {
        return appTag;
    }

    public static String formatMessage(LogModule module, String message) {
        // With appTag "App", JUTIL and "Utils" this gives "[App][JLB][Utils]". Tags stored in
        // static final fields are built when their class loads, so appTag must be set before then
        // or they contain "[null]".
        return "["+getAppTag()+"]["+module.getPrefix()+"]["+message+"]";
    }

    /**
     * Every tag passes while the static enabled flag is false. Otherwise the three characters
     * after the second '[' are matched against module prefixes, so "[App][JLB][Utils]" yields
     * "JLB", and an unknown prefix passes.
     */
    public static boolean isLoggable(String tag) {
        if (!enabled) return true;
        String sub = tag.substring(tag.indexOf("[", 1) + 1, tag.indexOf("[", 1) + 4);
        for (LogModule module : LogModule.values()) {
            if (module.getPrefix().equals(sub)) {
                return module.isEnabled();
            }
        }
        return true;
    }

    public static String getCallerTag(String prefix) {
        // Depth 3 skips describeCaller, getCallerTag and the FileLogger log method, which names
        // the code that called the logger.
        return describeCaller(prefix, 3);
    }

    public static String describeCaller(String prefix, int depth) {
        String path = "";
        int line = -1;
        final StackTraceElement[] ste = new Exception().getStackTrace();

        if (ste != null && ste.length > depth) {
            line = ste[depth].getLineNumber();
            path = ste[depth].getMethodName();
        } else {
            path = "UNKNOWN";
        }
        // Line is -1 and the method is "UNKNOWN" when the stack is too short for the requested
        // depth.
        String tag = prefix+"["+path+"]["+line+"]";
        return tag;
    }
}
