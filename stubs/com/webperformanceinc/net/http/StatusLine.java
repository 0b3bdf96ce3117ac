/* Stand-in for the outside load-test data model: the first line of an HTTP response. */
package com.webperformanceinc.net.http;

/**
 * The first line of an HTTP response, "VERSION CODE REASON".
 */
public class StatusLine {

    private final int statusCode;
    private final String reasonPhrase;

    /**
     * Parses a line such as "HTTP/1.1 404 Not Found". A missing or unreadable code becomes 0,
     * a missing reason "".
     */
    StatusLine(String line) {
        String[] parts = line.trim().split("\\s+", 3);
        int code = 0;
        if (parts.length > 1) {
            try {
                code = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                code = 0;
            }
        }
        this.statusCode = code;
        this.reasonPhrase = parts.length > 2 ? parts[2] : "";
    }

    /** The status code, e.g. 404; 0 when the line had none. */
    public int getStatusCode() {
        return statusCode;
    }

    /** The reason phrase, e.g. "Not Found"; "" when the line had none. */
    public String getReasonPhrase() {
        return reasonPhrase;
    }
}
