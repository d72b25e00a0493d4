/*
 * An empty class that declares no fields, methods or behaviour.
 */
package com.torrenex.threesixty.data.remote;

public class GetFileListTask {
}
