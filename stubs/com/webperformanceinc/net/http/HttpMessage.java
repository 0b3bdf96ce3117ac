/* Stand-in for the outside load-test data model: what an HTTP request and response share. */
package com.webperformanceinc.net.http;

/**
 * The header lines and text body of an HTTP message.
 */
abstract class HttpMessage {

    private final HttpHeaders headers;
    private final String body;

    /**
     * @param headers header lines, e.g. "Host: shop"; null for none
     * @param body    text body; null for none
     */
    HttpMessage(String[] headers, String body) {
        this.headers = new HttpHeaders(headers);
        this.body = body;
    }

    /** The header lines (never null; empty when there are none). */
    public HttpHeaders getHeaders() {
        return headers;
    }

    /**
     * The body text, cut to at most maxChars characters; null when there is no body.
     *
     * @throws IllegalArgumentException when maxChars is negative
     */
    public String getTextContent(int maxChars) {
        if (maxChars < 0) {
            throw new IllegalArgumentException("maxChars < 0: " + maxChars);
        }
        if (body == null) {
            return null;
        }
        return body.length() > maxChars ? body.substring(0, maxChars) : body;
    }
}
