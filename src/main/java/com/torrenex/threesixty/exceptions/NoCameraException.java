package com.torrenex.threesixty.exceptions;

/**
 * This exception is thrown if no camera is available.
 */
public class NoCameraException extends Exception {
}
