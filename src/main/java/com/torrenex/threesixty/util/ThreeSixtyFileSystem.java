/*
 * Builds the on-disk layout for records under the app's internal files directory: a root folder,
 * then a recorded, received or temporary level, then one folder per record holding the metadata
 * file and image subfolders. Each getter composes its path from the level above and calls mkdirs,
 * so the directory exists on return. The result of mkdirs is ignored, so a folder that already
 * exists causes no error.
 */
package com.torrenex.threesixty.util;

import com.torrenex.threesixty.ThreeSixtyApplication;
import com.torrenex.threesixty.model.ThreeSixtySource;
import com.torrenex.threesixty.util.constants.Constants;

import java.io.File;

public class ThreeSixtyFileSystem {

    private static File getBasePathFile() {
        return ThreeSixtyApplication.getAppContext().getFilesDir();
    }

    public static File GetThreeSixtyBaseDirectory(ThreeSixtySource source) {
        String sourceString = "";
        // RECORDED and RECEIVED each map to their own level-2 folder constant.
        if (source == ThreeSixtySource.RECORDED) {
            sourceString = Constants.FILESYSTEM_LEVEL_2_RECORDED;
        } else if (source == ThreeSixtySource.RECEIVED) {
            sourceString = Constants.FILESYSTEM_LEVEL_2_RECEIVED;
        }

        File threeSixtyDir = new File(getBasePathFile().getAbsolutePath() + "/" + Constants.FILESYSTEM_LEVEL_1_ROOT + "/" + sourceString);
        threeSixtyDir.mkdirs();
        return threeSixtyDir;
    }

    public static File GetThreeSixtyTempDirectory() {
        String sourceString = Constants.FILESYSTEM_LEVEL_2_TEMPORARY;

        File threeSixtyDir = new File(getBasePathFile().getAbsolutePath() + "/" + Constants.FILESYSTEM_LEVEL_1_ROOT + "/" + sourceString);
        threeSixtyDir.mkdirs();
        return threeSixtyDir;
    }

    public static File GetThreeSixtyDirectory(ThreeSixtySource source, String threesixtyFolderString) {
        File threeSixtyDir = new File(GetThreeSixtyBaseDirectory(source).getAbsolutePath() + "/" + threesixtyFolderString);
        threeSixtyDir.mkdirs();
        return threeSixtyDir;
    }

    /**
     * Creates the record directory but not the metadata file itself; only its path is returned.
     */
    public static File GetMetadataFile(ThreeSixtySource source, String threesixtyFolderString) {
        File metadataFile = new File(GetThreeSixtyDirectory(source, threesixtyFolderString).getAbsolutePath() + "/" + Constants.FILESYSTEM_METADATA_FILE);
        return metadataFile;
    }

    /**
     * Example layout: <filesDir>/<root>/<recorded>/<folder>/<default images folder>, with every
     * level created if missing.
     */
    public static File GetDefaultImagesDirectory(ThreeSixtySource source, String threesixtyFolderString) {
        File imagesDirectory = new File(GetThreeSixtyDirectory(source, threesixtyFolderString).getAbsolutePath() + "/" + Constants.FILESYSTEM_DEFAULT_IMAGES_FOLDER);
        imagesDirectory.mkdirs();
        return imagesDirectory;
    }

    public static File GetSmallImagesDirectory(ThreeSixtySource source, String threesixtyFolderString) {
        File imagesDirectory = new File(GetThreeSixtyDirectory(source, threesixtyFolderString).getAbsolutePath() + "/" + Constants.FILESYSTEM_SMALL_IMAGES_FOLDER);
        imagesDirectory.mkdirs();
        return imagesDirectory;
    }
}
