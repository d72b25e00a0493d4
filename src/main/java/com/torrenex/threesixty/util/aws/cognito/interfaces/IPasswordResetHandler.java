package com.torrenex.threesixty.util.aws.cognito.interfaces;

/**
 * Outcome of a password reset.
 */
public interface IPasswordResetHandler {

    void onFailure(String errorMsg);

    void onPasswordReset();
}
