// Stand-in for the Facebook SDK's HttpMethod (sign-in service, not used here).
package com.facebook;

/**
 * Method of a Graph request.
 */
public enum HttpMethod {
    GET, POST, DELETE
}
