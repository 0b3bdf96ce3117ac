/* Stand-in for the outside load-test data model: an HTTP response. */
package com.webperformanceinc.net.http;

/**
 * An HTTP response: its status line, header lines and text body.
 */
public class HttpResponse extends HttpMessage {

    private final StatusLine statusLine;

    /**
     * @param statusLine first line, e.g. "HTTP/1.1 500 Internal Server Error"; null for none
     * @param headers    header lines; null for none
     * @param body       text body; null for none
     */
    public HttpResponse(String statusLine, String[] headers, String body) {
        super(headers, body);
        this.statusLine = statusLine != null ? new StatusLine(statusLine) : null;
    }

    /** The parsed status line, or null when there is none. */
    public StatusLine getStatusLine() {
        return statusLine;
    }
}
