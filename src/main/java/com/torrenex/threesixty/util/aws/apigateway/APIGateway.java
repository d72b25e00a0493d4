/*
 * Declares the REST contract that the SDK's ApiClientFactory turns into a working client. Each
 * annotated method is one HTTP call whose argument fills the {id} path segment, and execute sends
 * a hand-built request.
 */
package com.torrenex.threesixty.util.aws.apigateway;

import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;
import com.amazonaws.mobileconnectors.apigateway.annotation.Operation;
import com.amazonaws.mobileconnectors.apigateway.annotation.Parameter;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;

@Service(endpoint = "https://api.example/prod")
public interface APIGateway {
    @Operation(method = "GET", path = "/v/{id}")
    Empty vIdGet(@Parameter(name = "id", location = "path") String shortid);

    /**
     * This is a POST to the same path shape as the GET. Its response body is mapped onto
     * ShortenerPostResponse, while the GET maps onto Empty.
     */
    @Operation(method = "POST", path = "/v/{id}")
    ShortenerPostResponse vIdPost(@Parameter(name = "id", location = "path") String longid);

    ApiResponse execute(ApiRequest request);
}
