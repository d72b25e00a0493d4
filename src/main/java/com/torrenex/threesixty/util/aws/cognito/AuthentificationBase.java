/*
 * Shared base for the Cognito flows. Each instance builds its own identity-provider client pointed
 * at the configured endpoint, plus its own user pool. Subclasses reach the pool through
 * getUserPool and a cached user through getUser. getUser(String) keeps one CognitoUser and
 * replaces it only when a different id is asked for.
 */
package com.torrenex.threesixty.util.aws.cognito;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.services.cognitoidentityprovider.AmazonCognitoIdentityProvider;
import com.amazonaws.services.cognitoidentityprovider.AmazonCognitoIdentityProviderClient;
import com.torrenex.threesixty.util.constants.AWSConstants;

public abstract class AuthentificationBase {
    /**
     * Built with anonymous credentials, so calls through this client carry no signed-in identity.
     */
    AmazonCognitoIdentityProvider provider = new AmazonCognitoIdentityProviderClient(new AnonymousAWSCredentials(), new ClientConfiguration());
    private CognitoUser user;
    private CognitoUserPool userPool;
    private String userId;

    public AuthentificationBase(Context context) {
        provider.setEndpoint(AWSConstants.COGNITO_IDENTITY_PROVIDER_ENDPOINT);
        // The pool gets the application context, so it holds no reference to a short-lived
        // Activity passed in.
        userPool = new CognitoUserPool(context.getApplicationContext(), AWSConstants.COGNITO_USER_POOL_ID, AWSConstants.COGNITO_APP_CLIENT_ID, AWSConstants.COGNITO_APP_CLIENT_SECRET, provider);
    }

    public AuthentificationBase(Context context, String userId) {
        this(context);
        this.userId = userId;
    }

    protected CognitoUserPool getUserPool() {
        return userPool;
    }

    protected CognitoUser getUser(){
        return user;
    }

    protected CognitoUser getUser(String userId){
        // Reuses the cached user when the id matches. On the first call, or for another id, it
        // fetches a new one. For example, getUser("a") then getUser("b") leaves the user for "b"
        // cached.
        if(user == null || !user.getUserId().equals(userId)) {
            setUser(userPool.getUser(userId));
        }
        return user;
    }

    protected void setUser(CognitoUser user){
        this.user = user;
    }

}
