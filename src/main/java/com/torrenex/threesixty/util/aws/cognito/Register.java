/*
 * Signs a new user up in the Cognito user pool and reports the result through an
 * IRegistrationHandler. registerUser sends the name and password with an empty attribute set, in
 * the background. On success the handler learns whether the account is already confirmed or still
 * needs confirmation. On failure it gets the message cut before its first "(".
 */
package com.torrenex.threesixty.util.aws.cognito;

import android.content.Context;
import android.util.Log;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.torrenex.threesixty.util.aws.cognito.interfaces.IRegistrationHandler;

public class Register extends AuthentificationBase {
    private static final String TAG = "Register";
    private IRegistrationHandler registrationHandler;

    public Register(Context context, IRegistrationHandler registrationHandler) {
        super(context);

        this.registrationHandler = registrationHandler;
    }

    public void registerUser(String userId, String password) {
        CognitoUserAttributes userAttributes = new CognitoUserAttributes();
        final String userName = userId;

        // The null means no validation data is sent. The call returns at once, and results arrive
        // on the handler.
        super.getUserPool().signUpInBackground(userName, password, userAttributes, null, new SignUpHandler() {
            @Override
            public void onSuccess(CognitoUser user, boolean signUpConfirmationState, CognitoUserCodeDeliveryDetails cognitoUserCodeDeliveryDetails) {
                // True means the pool confirmed the user at sign-up, so no code step follows.
                // False means a confirmation step is still required.
                if (signUpConfirmationState) {
                    registrationHandler.onRegistered();
                } else {
                    registrationHandler.onConfirmationNeeded();
                }
            }

            @Override
            public void onFailure(Exception exception) {
                Log.d(TAG, "onFailure: " + exception.toString());
                String msg = exception.getMessage();
                // Same trimming as in Login: "X (Service: ...)" becomes "X ". A message without
                // "(" is kept whole, since split yields at least one element.
                if(msg.split("\\(").length > 0){
                    msg = msg.split("\\(")[0];
                }
                registrationHandler.onFailure(msg);
            }
        });
    }
}
