package com.torrenex.threesixty.util.aws.cognito.interfaces;

/**
 * Declares no callbacks, so an implementer has nothing to override.
 */
public interface IPasswordResetHandler {
}
