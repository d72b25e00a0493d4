/*
 * Writes a JSON metadata file for one recording. It holds the id, the current UTC time, the image
 * count, the camera used and the Cognito user id, and Gson serialises it into the given file,
 * replacing its content.
 */
package com.torrenex.threesixty.data.io;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.torrenex.threesixty.model.ThreeSixtyMetadata;
import com.torrenex.threesixty.util.aws.cognito.CognitoUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ThreeSixtyWriter {

    public void writeMetadataFile(String id, File metadataFile, int imageCount, int usedCamera) {
        ThreeSixtyMetadata metadata = new ThreeSixtyMetadata();
        metadata.setId(id);
        TimeZone tz = TimeZone.getTimeZone("UTC");

        // Formats in UTC, which the trailing literal 'Z' marks.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormat.setTimeZone(tz);
        String  timeStamp = dateFormat.format(new Date());
        metadata.setTimestamp(timeStamp);

        metadata.setImageCounter(imageCount);
        metadata.setUsedCamera(usedCamera);
        // The user id is read at write time, so it reflects whoever is signed in when the file is
        // written.
        metadata.setUserId(CognitoUtil.getUserId());

        // Try-with-resources closes the writer even if serialisation fails; IO errors are
        // swallowed, so callers get no sign of a missing or partial file.
        try (Writer writer = new FileWriter(metadataFile)) {
            Gson gson = new GsonBuilder().create();
            gson.toJson(metadata, writer);
        } catch (IOException exception) {

        }
    }
}
