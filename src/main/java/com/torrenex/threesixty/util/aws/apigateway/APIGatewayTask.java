/*
 * Runs on a background thread to build an API Gateway client from the Cognito credentials passed
 * to execute. It posts one fixed id and logs the short id that comes back.
 */
package com.torrenex.threesixty.util.aws.apigateway;

import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;

public class APIGatewayTask extends AsyncTask<CognitoCachingCredentialsProvider, Void, Void> {
    private static final String TAG = "APIGatewayTask";

    @Override
    protected Void doInBackground(CognitoCachingCredentialsProvider... params) {
        try {
            // Only the first provider passed to execute is used, and any further ones are ignored.
            CognitoCachingCredentialsProvider credentialsProvider = params[0];

            ApiClientFactory factory = new ApiClientFactory();
            factory.credentialsProvider(credentialsProvider);
            // build reads the annotations on APIGateway and returns a client whose calls are
            // signed with the provider's credentials.
            final APIGateway client = factory.build(APIGateway.class);

            final String longid = "ff6913fe-7c1b-4f5e-85f2-c43126a0b3a5";
            ShortenerPostResponse response = client.vIdPost(longid);
            String shortid = response.getId();

            Log.d(TAG, "API Gateway Response: ShortId = " + shortid + " | LongId = " + longid);
        } catch (Exception ex) {
        }
        return null;
    }
}
