/*
 * App-wide compile-time settings: a storage switch, the prefix a share id is appended to,
 * analytics tracker settings, and the folder and file names used for stored content.
 */
package com.torrenex.threesixty.util.constants;

public class Constants {
    // Dev settings
    public static final boolean USE_INTERNAL_APP_STORAGE = true;

    // Shares
    public static final String SHARE_LINK_BASE = "https://links.example/v/?id=";

    // Piwik
    public static final String PIWIK_TRACKING_ENDPOINT = "https://stats.example/piwik.php";
    public static final int PIWIK_TRACKING_SITE_ID = 4;
    public static final String PIWIK_TRACKING_TRACKER_NAME = "BetaTest";
    public static final String PIWIK_TRACKING_TRACKER_CATEGORY = "Android";

    // Default path names
    public static final String FILESYSTEM_LEVEL_1_ROOT = "vrtw";
    public static final String FILESYSTEM_LEVEL_2_RECEIVED = "36t_received";
    public static final String FILESYSTEM_LEVEL_2_RECORDED = "36t_recorded";
    public static final String FILESYSTEM_LEVEL_2_TEMPORARY = "36t_temp";
    public static final String FILESYSTEM_DEFAULT_IMAGES_FOLDER = "images";
    public static final String FILESYSTEM_SMALL_IMAGES_FOLDER = "small";
    /**
     * Has the same value as FILESYSTEM_DEFAULT_IMAGES_FOLDER, so both constants resolve to one
     * folder name.
     */
    public static final String FILESYSTEM_LEVEL_3_IMAGES = "images";
    public static final String FILESYSTEM_METADATA_FILE = "metadata.json";
}
