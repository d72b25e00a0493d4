/*
 * Holds process-wide Cognito state in static fields: a credentials provider, an identity-provider
 * client, a user pool, and the session's username and user id. Each getter creates its object on
 * first use and returns that same instance afterwards, and getUserPool builds on
 * getIdentityProvider. init restores a session from the username and password saved in shared
 * preferences. On success it records the id token's subject as the user id and hands the token to
 * the shared credentials provider as a login.
 */
package com.torrenex.threesixty.util.aws.cognito;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentityprovider.AmazonCognitoIdentityProvider;
import com.amazonaws.services.cognitoidentityprovider.AmazonCognitoIdentityProviderClient;
import com.auth0.android.jwt.Claim;
import com.auth0.android.jwt.JWT;
import com.torrenex.threesixty.util.SharedPreferencesWrapper;
import com.torrenex.threesixty.util.constants.AWSConstants;

import java.util.HashMap;
import java.util.Map;

public class CognitoUtil {
    /**
     * These objects are created lazily and then shared by every caller. The Context given on the
     * first call decides which application context they hold.
     */
    private static CognitoCachingCredentialsProvider credProvider;
    private static AmazonCognitoIdentityProvider client;
    private static CognitoUserPool userPool;
    private static String username; // session username
    private static String userId; // session user id

    /**
     * Null is turned into an empty string here and stored, so callers never get null from either
     * getter.
     */
    public static String getUsername() {
        if (username == null) {
            username = "";
        }
        return username;
    }

    public static String getUserId() {
        if (userId == null) {
            userId = "";
        }
        return userId;
    }

    public static void setUsername(String name) {
        username = name;
    }

    /**
     * The context only matters on the first call. Later calls return the cached provider whatever
     * context they pass.
     */
    public static CognitoCachingCredentialsProvider getCredentialsProvider(Context context) {
        if (credProvider == null) {
            credProvider = new CognitoCachingCredentialsProvider(context.getApplicationContext(), // context
                    AWSConstants.COGNITO_IDENTITY_POOL_ID, // Identity Pool ID
                    Regions.fromName(AWSConstants.COGNITO_POOL_REGION) // Region
            );
        }
        return credProvider;
    }
    public static AmazonCognitoIdentityProvider getIdentityProvider() {
        if (client == null) {
            client = new AmazonCognitoIdentityProviderClient(new AnonymousAWSCredentials(), new ClientConfiguration());
            // The endpoint is set once, at creation, so every later request through this client
            // goes to the configured endpoint.
            client.setEndpoint(AWSConstants.COGNITO_IDENTITY_PROVIDER_ENDPOINT);
        }
        return client;
    }

    public static CognitoUserPool getUserPool(Context context) {
        if (userPool == null) {
            // Shares the client from getIdentityProvider, so pool requests use the same endpoint.
            userPool = new CognitoUserPool(context.getApplicationContext(), AWSConstants.COGNITO_USER_POOL_ID, AWSConstants.COGNITO_APP_CLIENT_ID, AWSConstants.COGNITO_APP_CLIENT_SECRET, getIdentityProvider());
        }
        return userPool;
    }

    /**
     * Starts a session only when a non-empty username is saved. The sign-in runs in the
     * background, so init returns before userId is set, and userId stays empty until onSuccess
     * runs.
     */
    public static void init(final Context context) {
        final String username = SharedPreferencesWrapper.GetValue("username");
        final String password = SharedPreferencesWrapper.GetValue("password");

        if (!username.equals("")) {
            // The session name is set straight away, before the background sign-in finishes, so
            // getUsername returns it even if that sign-in later fails.
            CognitoUtil.username = username;
            CognitoUser user = getUserPool(context.getApplicationContext()).getUser(username);

            user.getSessionInBackground(new AuthenticationHandler() {
                @Override
                public void onSuccess(CognitoUserSession userSession, CognitoDevice newDevice) {
                    // The id token is a JWT. Its standard "sub" claim is the user's unique id in
                    // the pool, and it becomes the session user id.
                    String token = userSession.getIdToken().getJWTToken();
                    Claim claim = new JWT(token).getClaim("sub");

                    userId = claim.asString();

                    // Keying the id token by the user-pool login key lets the credentials provider
                    // exchange it for identity-pool credentials.
                    Map<String, String> logins = new HashMap<>();
                    logins.put(AWSConstants.COGNITO_USER_POOL_LOGIN_KEY, userSession.getIdToken().getJWTToken());
                    // Goes through getCredentialsProvider, so the login lands on the shared
                    // provider that every caller of that getter receives.
                    getCredentialsProvider(context).setLogins(logins);
                }

                @Override
                public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String UserId) {
                    // The SDK calls this when it needs credentials to get a session. It supplies
                    // the saved password so sign-in goes on without user input; the null means no
                    // validation data.
                    AuthenticationDetails authenticationDetails = new AuthenticationDetails(UserId, password, null);
                    authenticationContinuation.setAuthenticationDetails(authenticationDetails);
                    authenticationContinuation.continueTask();
                }

                @Override
                public void getMFACode(MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation) {
                }

                @Override
                public void authenticationChallenge(ChallengeContinuation continuation) {
                }

                @Override
                public void onFailure(Exception ex) {
                }
            });
        }
    }
}
