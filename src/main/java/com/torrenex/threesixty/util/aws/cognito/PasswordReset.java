/*
 * Completes a Cognito forgot-password flow in one call and reports the result through an
 * IPasswordResetHandler. resetPassword gets the user through the base class's cached lookup and
 * starts the flow in the background. When the SDK asks for the reset code, it supplies the
 * verification code and new password given up front.
 */
package com.torrenex.threesixty.util.aws.cognito;

import android.content.Context;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.torrenex.threesixty.util.aws.cognito.interfaces.IPasswordResetHandler;

public class PasswordReset extends AuthentificationBase {
    private IPasswordResetHandler passwordResetHandler;

    public PasswordReset(Context context, IPasswordResetHandler passwordResetHandler) {
        super(context);
        this.passwordResetHandler = passwordResetHandler;
    }

    public void resetPassword(String userId, final String verificationCode, final String newPassword) {
        super.getUser(userId).forgotPasswordInBackground(new ForgotPasswordHandler() {
            @Override
            public void onSuccess() {
                passwordResetHandler.onPasswordReset();
            }

            @Override
            public void getResetCode(ForgotPasswordContinuation continuation) {
                // Both values were captured from the resetPassword arguments, and continueTask
                // submits them to finish the reset.
                continuation.setVerificationCode(verificationCode);
                continuation.setPassword(newPassword);
                continuation.continueTask();
            }

            @Override
            public void onFailure(Exception ex) {
                // The raw exception message is passed on as is, without trimming.
                passwordResetHandler.onFailure(ex.getMessage());
            }
        });
    }
}
