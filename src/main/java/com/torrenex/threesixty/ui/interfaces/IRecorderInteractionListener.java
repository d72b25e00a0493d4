/*
 * Callbacks ThreeSixtyRecorder invokes when a recording starts and when it stops.
 */
package com.torrenex.threesixty.ui.interfaces;

public interface IRecorderInteractionListener {
    void onRecordingStarted();
    void onRecordingStopped();
}
