/* Stand-in for the social sign-in SDK's token (its real names don't match the calls): never signed in. */
package com.facebook;

public class AccessToken {
    public static AccessToken getCurrentAccessToken() {
        return null;
    }
}
