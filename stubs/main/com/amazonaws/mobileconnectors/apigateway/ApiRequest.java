// Stand-in for the AWS API Gateway mobile client (not served by any registry): a raw request
// for a client's execute(ApiRequest); path is relative to the service endpoint.
package com.amazonaws.mobileconnectors.apigateway;

public class ApiRequest {
    private final String httpMethod;
    private final String path;
    private final String body;

    /** body may be null for none. */
    public ApiRequest(String httpMethod, String path, String body) {
        this.httpMethod = httpMethod;
        this.path = path;
        this.body = body;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public String getPath() {
        return path;
    }

    public String getBody() {
        return body;
    }
}
