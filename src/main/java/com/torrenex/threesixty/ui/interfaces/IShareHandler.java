/*
 * Contract for sending a given file to a named recipient.
 */
package com.torrenex.threesixty.ui.interfaces;

import java.io.File;

public interface IShareHandler {
    void share(String recipient, File file);
}
