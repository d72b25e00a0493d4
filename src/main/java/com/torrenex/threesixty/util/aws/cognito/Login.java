/*
 * Signs a user in to the Cognito user pool and reports the result through an ILoginHandler instead
 * of return values. signInUser(userId, password) takes credentials from its caller, and on success
 * it records the name in CognitoUtil and shared preferences. signInUser() reuses the saved
 * username and password. Both ask the SDK for a session in the background and supply the password
 * only when the SDK calls back for it. Both then set the id token as a login on a new credentials
 * provider and call onLogin.
 */
package com.torrenex.threesixty.util.aws.cognito;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.regions.Regions;
import com.torrenex.threesixty.util.SharedPreferencesWrapper;
import com.torrenex.threesixty.util.aws.cognito.interfaces.ILoginHandler;
import com.torrenex.threesixty.util.constants.AWSConstants;

import java.util.HashMap;
import java.util.Map;

public class Login extends AuthentificationBase {
    private static final String TAG = "Login";
    /**
     * Kept for the success callbacks, which build a credentials provider from its application
     * context.
     */
    private Context context;
    /**
     * Receives onLogin with the user name on success, or onFailure with a message.
     */
    private ILoginHandler loginHandler;

    public Login(Context context, ILoginHandler loginHandler) {
        super(context);
        this.context = context;
        this.loginHandler = loginHandler;
    }



    public void signInUser(String userId, String password) {
        CognitoUserAttributes userAttributes = new CognitoUserAttributes();
        final String userName = userId;

        // getSessionInBackground returns at once. The SDK first tries a cached session and calls
        // getAuthenticationDetails only when it needs the password.
        super.getUserPool().getUser(userName).getSessionInBackground(new AuthenticationHandler() {
            @Override
            public void onSuccess(CognitoUserSession userSession, CognitoDevice newDevice) {

                // Create a credentials provider.
                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(Login.this.context.getApplicationContext(), AWSConstants.COGNITO_IDENTITY_POOL_ID, Regions.fromName(AWSConstants.COGNITO_POOL_REGION));
                // The login map is applied only to this newly built provider instance.
                // CognitoUtil's shared provider is not touched here.
                Map<String, String> logins = new HashMap<>();
                logins.put(AWSConstants.COGNITO_USER_POOL_LOGIN_KEY, userSession.getIdToken().getJWTToken());
                credentialsProvider.setLogins(logins);

                // Updates the process-wide session name, so CognitoUtil.getUsername returns it
                // from now on.
                CognitoUtil.setUsername(userName);
                // Only the name is kept. The SDK caches the session's tokens, which later sign-ins use.
                SharedPreferencesWrapper.SaveValue("username", userName);

                // The handler is called after the name is stored, so it can already read the name
                // from CognitoUtil or from preferences.
                loginHandler.onLogin(userName);
            }

            @Override
            public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String UserId) {
                // The SDK passes the user id to use, and the password is the one given to this
                // signInUser call.
                AuthenticationDetails authenticationDetails = new AuthenticationDetails(UserId, password, null);
                authenticationContinuation.setAuthenticationDetails(authenticationDetails);
                authenticationContinuation.continueTask();
            }

            @Override
            public void getMFACode(MultiFactorAuthenticationContinuation continuation) {

            }

            @Override
            public void authenticationChallenge(ChallengeContinuation continuation) {
            }

            @Override
            public void onFailure(Exception exception) {
                Log.d(TAG, "onFailure: " + exception.toString());
                // Keeps only the text before the first "(". For example, "Incorrect username or
                // password. (Service: ...)" becomes "Incorrect username or password. ". split
                // always yields at least one element, so a message without "(" is passed on whole.
                String msg = exception.getMessage();
                if(msg.split("\\(").length > 0){
                    msg = msg.split("\\(")[0];
                }
                loginHandler.onFailure(msg);
            }
        });
    }

    /**
     * Signs in with the saved username and password. Unlike the two-argument form, it neither
     * updates CognitoUtil nor saves the name, since both already come from storage.
     */
    public void signInUser() {
        final String userName = SharedPreferencesWrapper.GetValue("username");
        final String password = SharedPreferencesWrapper.GetValue("password");

        super.getUserPool().getUser(userName).getSessionInBackground(new AuthenticationHandler() {
            @Override
            public void onSuccess(CognitoUserSession userSession, CognitoDevice newDevice) {

                // Create a credentials provider.
                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(Login.this.context.getApplicationContext(), AWSConstants.COGNITO_IDENTITY_POOL_ID, Regions.fromName(AWSConstants.COGNITO_POOL_REGION));
                Map<String, String> logins = new HashMap<>();
                logins.put(AWSConstants.COGNITO_USER_POOL_LOGIN_KEY, userSession.getIdToken().getJWTToken());
                credentialsProvider.setLogins(logins);

                loginHandler.onLogin(userName);
            }

            @Override
            public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String UserId) {
                Log.d(TAG, "getAuthenticationDetails: UserId = " + UserId);
                AuthenticationDetails authenticationDetails = new AuthenticationDetails(UserId, password, null);
                authenticationContinuation.setAuthenticationDetails(authenticationDetails);
                authenticationContinuation.continueTask();
            }

            @Override
            public void getMFACode(MultiFactorAuthenticationContinuation continuation) {

            }

            @Override
            public void authenticationChallenge(ChallengeContinuation continuation) {
            }

            @Override
            public void onFailure(Exception exception) {
                Log.d(TAG, "onFailure: " + exception.toString());
                // Passes the full exception message, without the cut at "(" that the two-argument
                // form applies.
                loginHandler.onFailure(exception.getMessage());
            }
        });
    }
}
