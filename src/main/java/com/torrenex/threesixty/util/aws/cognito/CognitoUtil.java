package com.torrenex.threesixty.util.aws.cognito;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentityprovider.AmazonCognitoIdentityProvider;
import com.amazonaws.services.cognitoidentityprovider.AmazonCognitoIdentityProviderClient;
import com.auth0.android.jwt.Claim;
import com.auth0.android.jwt.JWT;
import com.torrenex.threesixty.util.SharedPreferencesWrapper;

import java.util.HashMap;
import java.util.Map;

public class CognitoUtil {
    private static CognitoCachingCredentialsProvider credProvider;
    private static AmazonCognitoIdentityProvider client;
    private static CognitoUserPool userPool;
    private static String username; // session username
    private static String userId; // session user id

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

    public static void setUsername(String nname) {
        username = nname;
    }

    public static CognitoCachingCredentialsProvider getCredentialsProvider(Context context) {
        if (credProvider == null) {
            credProvider = new CognitoCachingCredentialsProvider(context.getApplicationContext(), // context
                    "YOUR_IDENTITY_POOL_ID", // Identity Pool ID
                    Regions.fromName("eu-central-1") // Region
            );
        }
        return credProvider;
    }
    public static AmazonCognitoIdentityProvider getIdentityProvider() {
        if (client == null) {
            client = new AmazonCognitoIdentityProviderClient(new AnonymousAWSCredentials(), new ClientConfiguration());
            client.setEndpoint("https://cognito-idp.eu-central-1.amazonaws.com");
        }
        return client;
    }

    public static CognitoUserPool getUserPool(Context context) {
        if (userPool == null) {
            userPool = new CognitoUserPool(context.getApplicationContext(), "YOUR_USER_POOL_ID", "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", getIdentityProvider());
        }
        return userPool;
    }

    public static void init(final Context context) {
        final String username = SharedPreferencesWrapper.GetValue("username");
        final String password = SharedPreferencesWrapper.GetValue("password");

        if (!username.equals("")) {
            CognitoUtil.username = username;
            CognitoUser user = getUserPool(context.getApplicationContext()).getUser(username);

            user.getSessionInBackground(new AuthenticationHandler() {
                @Override
                public void onSuccess(CognitoUserSession userSession) {
                    String token = userSession.getIdToken().getJWTToken();
                    Claim claim = new JWT(token).getClaim("sub");

                    userId = claim.asString();

                    Map<String, String> logins = new HashMap<>();
                    logins.put("cognito-idp.eu-central-1.amazonaws.com/YOUR_USER_POOL_ID", userSession.getIdToken().getJWTToken());
                    getCredentialsProvider(context).setLogins(logins);
                }

                @Override
                public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String UserId) {
                    AuthenticationDetails authenticationDetails = new AuthenticationDetails(UserId, password, null);
                    authenticationContinuation.setAuthenticationDetails(authenticationDetails);
                    authenticationContinuation.continueTask();
                }

                @Override
                public void getMFACode(MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation) {
                }

                @Override
                public void onFailure(Exception ex) {
                }
            });
        }
    }
}
