// Stand-in for the Facebook SDK's GraphResponse (sign-in service, not used here): a Graph answer as JSON text.
package com.facebook;

/**
 * The answer to a GraphRequest.
 */
public class GraphResponse {

    private final String rawResponse;

    public GraphResponse(String rawResponse) {
        this.rawResponse = rawResponse;
    }

    public String getRawResponse() {
        return rawResponse;
    }
}
