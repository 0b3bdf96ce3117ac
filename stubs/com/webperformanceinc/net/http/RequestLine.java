/* Stand-in for the outside load-test data model: the first line of an HTTP request. */
package com.webperformanceinc.net.http;

/**
 * The first line of an HTTP request, "METHOD URL VERSION", split at spaces.
 */
public class RequestLine {

    private final String method;
    private final String url;

    /** Parses a line such as "POST /cart HTTP/1.1"; missing parts become "". */
    RequestLine(String line) {
        String[] parts = line.trim().split("\\s+");
        this.method = parts[0];
        this.url = parts.length > 1 ? parts[1] : "";
    }

    /** The method, e.g. "POST". */
    public String getMethodString() {
        return method;
    }

    /** The URL as written in the line, e.g. "/cart". */
    public String getUrlString() {
        return url;
    }
}
