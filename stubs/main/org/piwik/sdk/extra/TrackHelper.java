// Stand-in for the Piwik Android SDK (not served by any registry): fluent builders that hand
// event and download hits to a Tracker.
package org.piwik.sdk.extra;

import org.piwik.sdk.Tracker;

/**
 * DownloadBuilder.with sends a download hit on every call. The Piwik SDK instead tracks a download
 * only once per app version unless force() is set.
 */
public class TrackHelper {
    private TrackHelper() {
    }

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public EventBuilder event(String category, String action) {
        return new EventBuilder(category, action);
    }

    public DownloadBuilder download() {
        return new DownloadBuilder();
    }

    public static class EventBuilder {
        private final String category;
        private final String action;
        private String name;

        private EventBuilder(String category, String action) {
            this.category = category;
            this.action = action;
        }

        public EventBuilder name(String name) {
            this.name = name;
            return this;
        }

        public void with(Tracker tracker) {
            tracker.trackEvent(category, action, name);
        }
    }

    public static class DownloadBuilder {
        private DownloadTracker.Extra extra;

        private DownloadBuilder() {
        }

        public DownloadBuilder identifier(DownloadTracker.Extra extra) {
            this.extra = extra;
            return this;
        }

        public void with(Tracker tracker) {
            tracker.trackDownload(extra);
        }
    }
}
