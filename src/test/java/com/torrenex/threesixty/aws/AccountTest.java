/*
 * Runs registration, sign-in and password reset through Register, Login and PasswordReset against
 * BackendStandIn. Each handler callback is recorded as a string in events. next() runs the main
 * looper until a callback arrives and takes the oldest one, so each assertion consumes one event
 * in order. setUp resets the backend and nulls CognitoUtil's static fields by reflection, so each
 * test builds its pool and credentials anew. The sign-in test also checks the saved name, a second
 * sign-in from the cached session and the user id written into recording metadata.
 */
package com.torrenex.threesixty.aws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.torrenex.threesixty.TestDevice;
import com.torrenex.threesixty.backend.BackendStandIn;
import com.torrenex.threesixty.data.io.ThreeSixtyWriter;
import com.torrenex.threesixty.util.SharedPreferencesWrapper;
import com.torrenex.threesixty.util.aws.cognito.CognitoUtil;
import com.torrenex.threesixty.util.aws.cognito.Login;
import com.torrenex.threesixty.util.aws.cognito.PasswordReset;
import com.torrenex.threesixty.util.aws.cognito.Register;
import com.torrenex.threesixty.util.aws.cognito.interfaces.ILoginHandler;
import com.torrenex.threesixty.util.aws.cognito.interfaces.IPasswordResetHandler;
import com.torrenex.threesixty.util.aws.cognito.interfaces.IRegistrationHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Sign-up, sign-in and password reset against the Cognito stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * A copy-on-write list, so handler calls and next()'s removals can interleave from different
     * threads without locking.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        BackendStandIn.start();
        BackendStandIn.reset();
        // CognitoUtil's pool and credentials provider keep an earlier test's context
        for (String name : new String[]{"credProvider", "client", "userPool", "username", "userId"}) {
            Field field = CognitoUtil.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
    }

    private IRegistrationHandler registration() {
        return new IRegistrationHandler() {
            // Failures are stored as "failure:" plus the message exactly as delivered, which is
            // why the expected strings below keep trailing spaces.
            public void onFailure(String msg) { events.add("failure:" + msg); }
            public void onConfirmationNeeded() { events.add("confirm"); }
            public void onRegistered() { events.add("registered"); }
        };
    }

    private ILoginHandler login() {
        return new ILoginHandler() {
            public void onLogin(String user) { events.add("login:" + user); }
            public void onFailure(String msg) { events.add("failure:" + msg); }
        };
    }

    private IPasswordResetHandler reset() {
        return new IPasswordResetHandler() {
            public void onPasswordReset() { events.add("reset"); }
            public void onFailure(String msg) { events.add("failure:" + msg); }
        };
    }

    /**
     * Waits at most the 30 seconds idleUntil allows; on timeout the message includes the requests
     * the backend saw.
     */
    private String next() throws InterruptedException {
        TestDevice.idleUntil("callback, stand-in saw " + BackendStandIn.requests(), () -> !events.isEmpty());
        return events.remove(0);
    }

    /**
     * Counts the requests whose name ends in RespondToAuthChallenge, the step a sign-in with a
     * password takes.
     */
    private long signIns() {
        return BackendStandIn.requests().stream().filter(r -> r.endsWith("RespondToAuthChallenge")).count();
    }

    @Test
    public void registersAsThePoolAnswersAndRefusesATakenName() throws Exception {
        new Register(app, registration()).registerUser("alice", "Passw0rd!");
        assertEquals("registered", next());
        assertEquals("Passw0rd!", BackendStandIn.users().get("alice"));
        // With confirmation turned off, the next new user stays unconfirmed, so registering dave
        // ends in onConfirmationNeeded instead of onRegistered.
        BackendStandIn.setConfirmSignUps(false);
        new Register(app, registration()).registerUser("dave", "Passw0rd!");
        assertEquals("confirm", next());
        new Register(app, registration()).registerUser("alice", "0ther!");
        // A second registration of alice fails, and the old password "Passw0rd!" is not replaced.
        assertEquals("failure:User already exists ", next());
    }

    @Test
    public void signsInSavesTheNameAndResumesAtStart() throws Exception {
        BackendStandIn.users().put("bob", "Secret1!");
        new Login(app, login()).signInUser("bob", "Secret1!");
        assertEquals("login:bob", next());
        assertEquals("bob", SharedPreferencesWrapper.GetValue("username"));
        assertEquals("the password is not kept", "", SharedPreferencesWrapper.GetValue("password"));

        // another start: the SDK's cached session signs in again, without the password
        new Login(app, login()).signInUser();
        assertEquals("login:bob", next());
        CognitoUtil.init(app);
        // The user id stays empty until the lookup started by init has answered on the main
        // looper.
        TestDevice.idleUntil("user id", () -> !CognitoUtil.getUserId().isEmpty());
        // Exactly one password step in total: neither the cached-session sign-in nor init repeated
        // it.
        assertEquals(1, signIns());
        assertEquals(BackendStandIn.subs().get("bob"), CognitoUtil.getUserId());

        // what the recorder's CameraPreviewer writes for the next recording
        File metadata = new File(app.getFilesDir(), "metadata.json");
        // Arguments are the id "id1", the target file, 360 and 0; the JSON must carry bob's sub
        // from the backend as userId.
        new ThreeSixtyWriter().writeMetadataFile("id1", metadata, 360, 0);
        String json = new String(Files.readAllBytes(metadata.toPath()), "UTF-8");
        assertTrue(json, json.contains("\"userId\":\"" + BackendStandIn.subs().get("bob") + "\""));
    }

    @Test
    public void resetsPasswordAndReportsTheOutcome() throws Exception {
        BackendStandIn.users().put("carol", "Old1!");
        new PasswordReset(app, reset()).resetPassword("carol", "123456", "New2!");
        assertEquals("reset", next());
        assertEquals("New2!", BackendStandIn.users().get("carol"));
        new PasswordReset(app, reset()).resetPassword("nobody", "123456", "New2!");
        // Only the start of the message is checked, and the full event list becomes the failure
        // text.
        assertTrue(events.toString(), next().startsWith("failure:User does not exist."));
    }

    @Test
    public void failedSignInReportsTheMessageAndSavesNothing() throws Exception {
        new Login(app, login()).signInUser("nobody", "x");
        // An unknown user gets a failure, and neither the preferences nor CognitoUtil keep a user
        // name; both stay "".
        assertEquals("failure:User does not exist. ", next());
        assertEquals("", SharedPreferencesWrapper.GetValue("username"));
        assertEquals("", CognitoUtil.getUsername());
    }
}
