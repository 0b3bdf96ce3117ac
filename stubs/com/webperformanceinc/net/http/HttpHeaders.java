/* Stand-in for the outside load-test data model: the header lines of an HTTP message. */
package com.webperformanceinc.net.http;

/**
 * The header lines of an HTTP message, e.g. "Host: shop", in their order.
 */
public class HttpHeaders {

    private final String[] headerStrings;

    /** @param headerStrings header lines; null for none */
    public HttpHeaders(String[] headerStrings) {
        this.headerStrings = headerStrings != null ? headerStrings.clone() : new String[0];
    }

    /** The header lines, one per header (a copy; empty when there are none). */
    public String[] getHeaderStrings() {
        return headerStrings.clone();
    }
}
