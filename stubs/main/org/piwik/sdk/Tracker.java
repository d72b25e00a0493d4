// Stand-in for the Piwik Android SDK (not served by any registry): sends each hit as a Piwik
// HTTP GET to the configured API URL on a background thread; failed sends are dropped.
package org.piwik.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import org.piwik.sdk.extra.DownloadTracker;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Each event or download hit goes to one daemon background thread, which sends it at once as its
 * own HTTP GET. The Piwik SDK instead queues hits and dispatches them in batches on a timer, every
 * 120 seconds by default.
 */
public class Tracker {
    private static final String TAG = "PiwikTracker";
    private static final int TIMEOUT_MS = 5000;

    private final Context context;
    private final TrackerConfig config;
    private final Random random = new Random();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "Piwik-" + config.getTrackerName());
            thread.setDaemon(true);
            return thread;
        }
    });

    Tracker(Context context, TrackerConfig config) {
        this.context = context;
        this.config = config;
    }

    /** Sends an event hit; name may be null. */
    public void trackEvent(String category, String action, String name) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("url", "http://" + context.getPackageName() + "/");
        params.put("e_c", category);
        params.put("e_a", action);
        if (name != null) {
            params.put("e_n", name);
        }
        send(params);
    }

    /** Sends a download hit for this app; extra is resolved on the background thread. */
    public void trackDownload(final DownloadTracker.Extra extra) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String identifier = null;
                try {
                    identifier = extra != null ? extra.getExtraIdentifier() : null;
                } catch (RuntimeException e) {
                    Log.w(TAG, "No download identifier: " + e);
                }
                String url = "http://" + context.getPackageName() + ":" + versionCode() + "/"
                        + (identifier != null ? identifier : "");
                Map<String, String> params = new LinkedHashMap<>();
                params.put("url", url);
                params.put("download", url);
                sendNow(params);
            }
        });
    }

    private void send(final Map<String, String> params) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                sendNow(params);
            }
        });
    }

    private void sendNow(Map<String, String> params) {
        // The query carries only the site id, the record flag, the hit's own fields, a random
        // number and the API version. Unlike the Piwik SDK, it adds no visitor id, user agent,
        // screen resolution or language.
        Map<String, String> query = new LinkedHashMap<>();
        query.put("idsite", String.valueOf(config.getSiteId()));
        query.put("rec", "1");
        query.putAll(params);
        query.put("rand", String.valueOf(random.nextInt(Integer.MAX_VALUE)));
        query.put("apiv", "1");

        HttpURLConnection connection = null;
        try {
            StringBuilder url = new StringBuilder(config.getApiUrl());
            char separator = config.getApiUrl().indexOf('?') < 0 ? '?' : '&';
            for (Map.Entry<String, String> entry : query.entrySet()) {
                url.append(separator).append(entry.getKey()).append('=')
                        .append(encode(entry.getValue()));
                separator = '&';
            }
            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("GET");
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                Log.w(TAG, "Hit dropped, HTTP " + status);
            }
        } catch (Exception e) {
            Log.w(TAG, "Hit dropped: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @SuppressWarnings("deprecation")
    private int versionCode() {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return 0;
        }
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
