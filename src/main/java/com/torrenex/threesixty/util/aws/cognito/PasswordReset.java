package com.torrenex.threesixty.util.aws.cognito;

import android.content.Context;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;

public class PasswordReset extends AuthentificationBase {

    public PasswordReset(Context context) {
        super(context);
    }

    public void resetPassword(String userId, final String verificationCode, final String newPassword) {
        super.getUser(userId).forgotPasswordInBackground(new ForgotPasswordHandler() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void getResetCode(ForgotPasswordContinuation continuation) {
                continuation.setVerificationCode(verificationCode);
                continuation.setPassword(newPassword);
                continuation.continueTask();
            }

            @Override
            public void onFailure(Exception ex) {

            }
        });
    }
}
