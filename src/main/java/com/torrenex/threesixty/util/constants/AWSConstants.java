/*
 * Static configuration for the AWS services the app calls: Cognito user and identity pools, the
 * API Gateway base URL and the S3 bucket, all in one region.
 */
package com.torrenex.threesixty.util.constants;

public class AWSConstants {

    // Cognito
    public static final String COGNITO_POOL_REGION = "eu-central-1";
    public static final String COGNITO_IDENTITY_PROVIDER_ENDPOINT = "https://cognito-idp.eu-central-1.amazonaws.com";
    public static final String COGNITO_IDENTITY_POOL_ID = "YOUR_COGNITO_IDENTITY_POOL_ID";
    public static final String COGNITO_USER_POOL_ID = "YOUR_COGNITO_USER_POOL_ID";
    public static final String COGNITO_APP_CLIENT_ID = "YOUR_COGNITO_APP_CLIENT_ID";
    public static final String COGNITO_APP_CLIENT_SECRET = "YOUR_COGNITO_APP_CLIENT_SECRET";
    /**
     * Key for the identity pool's logins map when federating user-pool tokens: the
     * identity-provider endpoint host, a slash, then the user pool id.
     */
    public static final String COGNITO_USER_POOL_LOGIN_KEY = "cognito-idp.eu-central-1.amazonaws.com/YOUR_COGNITO_USER_POOL_ID";

    // API Gateway
    public static final String API_GATEWAY_ENDPOINT = "https://YOUR_API_ID.execute-api.eu-central-1.amazonaws.com/prod";

    // S3
    public static final String BUCKET_REGION = "eu-central-1";
    public static final String BUCKET_NAME = "YOUR_BUCKET_NAME";
}
