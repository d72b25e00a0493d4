/*
 * Creates the app's TransferUtility on the first request and returns that same instance on every
 * later call.
 */
package com.torrenex.threesixty.util.aws.s3bucket;

import android.content.Context;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.torrenex.threesixty.util.aws.cognito.CognitoUtil;
import com.torrenex.threesixty.util.constants.AWSConstants;

/**
 * One TransferUtility for the app's bucket, signed with the Cognito identity pool's credentials.
 */
public class S3Util {
    public static final String TAG = "S3Util";

    private static TransferUtility transferUtility;

    /**
     * Synchronized so that two threads asking at the same moment cannot build two clients; only
     * the first caller's context supplies the credentials provider.
     */
    public static synchronized TransferUtility getTransferUtility(Context context) {
        if (transferUtility == null) {
            AmazonS3Client s3Client = new AmazonS3Client(CognitoUtil.getCredentialsProvider(context));
            s3Client.setRegion(Region.getRegion(Regions.fromName(AWSConstants.BUCKET_REGION)));
            // The application context is stored instead of the caller's, since this instance
            // outlives any single activity.
            transferUtility = TransferUtility.builder()
                    .s3Client(s3Client)
                    .context(context.getApplicationContext())
                    .build();
        }
        return transferUtility;
    }
}
