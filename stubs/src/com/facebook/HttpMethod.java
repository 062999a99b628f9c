/* Stand-in for the social sign-in SDK's HTTP method. */
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
