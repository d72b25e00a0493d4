/*
 * Callbacks for a sign-up: failure with a message, a pending confirmation step, or completion.
 */
package com.torrenex.threesixty.util.aws.cognito.interfaces;

public interface IRegistrationHandler {

    void onFailure(String errorMsg);

    void onConfirmationNeeded();

    void onRegistered();
}
