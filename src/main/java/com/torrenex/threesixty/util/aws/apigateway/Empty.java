/*
 * A response type with no fields, for calls whose body carries nothing to read.
 */
package com.torrenex.threesixty.util.aws.apigateway;

public class Empty {
}
