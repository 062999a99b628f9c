/* Stand-in for the social sign-in SDK's login result (never produced: no one signs in). */
package com.facebook.login;

public class LoginResult {
}
