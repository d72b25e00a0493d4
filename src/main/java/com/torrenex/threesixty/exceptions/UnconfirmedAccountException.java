package com.torrenex.threesixty.exceptions;

/**
 * This exception is thrown if a user account is not confirmed by the user.
 */
public class UnconfirmedAccountException extends Exception {
}
