/*
 * Callbacks for a login attempt: the username on success, or an error message.
 */
package com.torrenex.threesixty.util.aws.cognito.interfaces;

public interface ILoginHandler {

    void onLogin(String username);

    void onFailure(String error);
}
