package com.torrenex.threesixty.util.aws.apigateway;

/**
 * The URL shortener's answer to POST /v/{id}: the short id.
 */
public class ShortenerPostResponse {
    private String id;

    public String getId() {
        return id;
    }
}
