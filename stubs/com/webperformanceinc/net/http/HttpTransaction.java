/* Stand-in for the outside load-test data model: one HTTP request and its response. */
package com.webperformanceinc.net.http;

/**
 * One HTTP request and its response. Two transactions are equal only when they are the
 * same object.
 */
public class HttpTransaction {

    private final HttpRequest request;
    private final HttpResponse response;

    /**
     * @param request  the request, may be null
     * @param response the response, may be null
     */
    public HttpTransaction(HttpRequest request, HttpResponse response) {
        this.request = request;
        this.response = response;
    }

    /** The request, or null. */
    public HttpRequest getRequest() {
        return request;
    }

    /** The response, or null. */
    public HttpResponse getResponse() {
        return response;
    }
}
