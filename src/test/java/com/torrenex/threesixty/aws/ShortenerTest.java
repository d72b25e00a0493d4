/*
 * Runs APIGatewayTask with CognitoUtil's credentials provider and waits until BackendStandIn has
 * stored a short id and the task has logged a line. It then checks that the stored short id maps
 * to the fixed long id and that the log line pairs the two.
 */
package com.torrenex.threesixty.aws;

import static org.junit.Assert.assertEquals;

import com.torrenex.threesixty.TestDevice;
import com.torrenex.threesixty.backend.BackendStandIn;
import com.torrenex.threesixty.util.aws.apigateway.APIGatewayTask;
import com.torrenex.threesixty.util.aws.cognito.CognitoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The URL shortener, called with the app's credentials provider. */
@RunWith(RobolectricTestRunner.class)
public class ShortenerTest {

    @Test
    public void postsTheIdAndLogsTheShortId() throws Exception {
        BackendStandIn.start();
        BackendStandIn.reset();
        new APIGatewayTask().execute(CognitoUtil.getCredentialsProvider(RuntimeEnvironment.getApplication()));
        TestDevice.idleUntil("short id, stand-in saw " + BackendStandIn.requests(),
                () -> !BackendStandIn.shortIds().isEmpty() && !ShadowLog.getLogsForTag("APIGatewayTask").isEmpty());
        // reset() runs just before the task, so the first key found is the one this task created.
        String shortId = BackendStandIn.shortIds().keySet().iterator().next();
        assertEquals("ff6913fe-7c1b-4f5e-85f2-c43126a0b3a5", BackendStandIn.shortIds().get(shortId));
        assertEquals("API Gateway Response: ShortId = " + shortId + " | LongId = ff6913fe-7c1b-4f5e-85f2-c43126a0b3a5",
                ShadowLog.getLogsForTag("APIGatewayTask").get(0).msg);
    }
}
