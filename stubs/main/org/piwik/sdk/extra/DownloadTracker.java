// Stand-in for the Piwik Android SDK (not served by any registry): holds the Extra that
// identifies which build of the app a download hit reports.
package org.piwik.sdk.extra;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DownloadTracker {
    private DownloadTracker() {
    }

    /** Extra detail appended to a download hit's URL. */
    public abstract static class Extra {
        /** The identifier string, or null if there is none. */
        public abstract String getExtraIdentifier();

        /**
         * Identifies the installed APK by the MD5 hex of its file, or by package name and version
         * name when the file cannot be read.
         */
        public static class ApkChecksum extends Extra {
            private final Context context;

            public ApkChecksum(Context context) {
                this.context = context;
            }

            @Override
            public String getExtraIdentifier() {
                try (InputStream in = new FileInputStream(context.getPackageCodePath())) {
                    MessageDigest md5 = MessageDigest.getInstance("MD5");
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        md5.update(buffer, 0, read);
                    }
                    StringBuilder hex = new StringBuilder();
                    for (byte b : md5.digest()) {
                        hex.append(String.format("%02x", b & 0xff));
                    }
                    return hex.toString();
                } catch (IOException | NoSuchAlgorithmException | RuntimeException e) {
                    return context.getPackageName() + "-" + versionName();
                }
            }

            private String versionName() {
                String name = null;
                try {
                    name = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (Exception e) {
                    // Fall through to "unknown".
                }
                return name != null ? name : "unknown";
            }
        }
    }
}
