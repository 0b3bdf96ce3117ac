/* Stand-in for the outside load-test data model: an HTTP request. */
package com.webperformanceinc.net.http;

/**
 * An HTTP request: its request line, header lines and text body.
 */
public class HttpRequest extends HttpMessage {

    private final RequestLine requestLine;

    /**
     * @param requestLine first line, e.g. "POST /cart HTTP/1.1"; null for none
     * @param headers     header lines, e.g. "Host: shop"; null for none
     * @param body        text body; null for none
     */
    public HttpRequest(String requestLine, String[] headers, String body) {
        super(headers, body);
        this.requestLine = requestLine != null ? new RequestLine(requestLine) : null;
    }

    /** The parsed request line, or null when there is none. */
    public RequestLine getRequestLine() {
        return requestLine;
    }
}
