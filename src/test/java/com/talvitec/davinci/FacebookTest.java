/*
 * Tests FacebookAPI inside the running app, starting each test with no current access token. The
 * test plays the login screen: it takes the Intent the API started for a result and feeds back a
 * result code and extras, then settle lets the answer reach the engine. Engine calls are filtered
 * from engine() by their dispatch and init prefixes, and each test compares the whole ordered
 * list.
 */
package com.talvitec.davinci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.talvitec.davinci.social.FacebookAPI;
import com.talvitec.davinci.social.FacebookSessionState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class FacebookTest extends AppTest {
    private final List<String> results = new ArrayList<>();
    private FacebookAPI facebook;

    @Before
    public void startLoggedOut() {
        // Cleared before start, so the first session state the engine gets is logged out.
        AccessToken.setCurrentAccessToken(null);
        start();
        facebook = DaVinci.getService(FacebookAPI.class);
    }

    @Test
    public void loginResultsAndLogoutReachTheEngine() {
        loginScreenAnswers(Activity.RESULT_OK, loggedIn());
        assertEquals(FacebookSessionState.LOGGED_IN, facebook.getSessionState());
        facebook.login(List.of("email"));
        // Logging in while a valid session exists starts no login screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        facebook.logout();
        // A cancel reports LoginCancelled, and an OK result carrying an error extra reports that
        // message instead of logging in.
        loginScreenAnswers(Activity.RESULT_CANCELED, null);
        loginScreenAnswers(Activity.RESULT_OK, new Intent().putExtra("error", "Wrong password"));
        assertEquals(List.of("nativeFacebookInit()", "dispatchStateChange(1)", "dispatchStateChange(0)",
                "dispatchError(LoginCancelled)", "dispatchError(Wrong password)"), facebookCalls());
    }

    @Test
    public void resumeFollowsTheTokenAndExpiredTokensAreLoggedOut() {
        // A token expiring a minute from now makes the next resume report logged in. A second
        // resume with the same token sends nothing new. Clearing the token makes the next resume
        // report logged out.
        AccessToken.setCurrentAccessToken(new AccessToken("tok", "app", "42", new Date(System.currentTimeMillis() + 60000)));
        controller.pause().resume();
        settle();
        controller.pause().resume();
        settle();
        AccessToken.setCurrentAccessToken(null);
        controller.pause().resume();
        settle();
        assertEquals(List.of("nativeFacebookInit()", "dispatchStateChange(1)", "dispatchStateChange(0)"), facebookCalls());

        // A token whose expiry is the epoch counts as logged out, so login opens the screen again.
        AccessToken.setCurrentAccessToken(new AccessToken("tok", "app", "42", new Date(0)));
        assertEquals(FacebookSessionState.LOGGED_OUT, facebook.getSessionState());
        facebook.login(List.of("email"));
        assertTrue(shadowOf(activity).getNextStartedActivityForResult() != null);
    }

    @Test
    public void graphRequestsAnswerTheCallback() {
        // Called before any login, so it fails with a message.
        facebook.loadMe(List.of("id", "name"), this::record);
        loginScreenAnswers(Activity.RESULT_OK, loggedIn());
        // The parameters' values are added to the result as strings, and a malformed body fails
        // with a parse message. The later call with age 31 still returns age 30.
        facebook.graphRequest("me", "{\"age\":30}", 1, this::record);
        settle();
        facebook.graphRequest("me", "{\"age\":", 1, this::record);
        settle();
        facebook.graphRequest("me", "{\"age\":31}", 3, this::record);
        settle();
        // Fields come back in the order asked for, here age before id.
        facebook.loadMe(List.of("age", "id"), this::record);
        settle();
        assertEquals("false No access token: log in first", results.get(0));
        assertEquals("true {\"id\":\"42\",\"age\":\"30\"}", results.get(1));
        assertTrue(results.get(2), results.get(2).startsWith("false Failed to parse jsonParameters: "));
        assertEquals("true {\"id\":\"42\",\"age\":\"30\"}", results.get(3));
        assertEquals("true {\"age\":\"30\",\"id\":\"42\"}", results.get(4));
    }

    @Test
    public void tokenFieldsComeFromTheCurrentToken() {
        // Before login each token field reads empty; afterwards each comes from the login result's
        // extras.
        assertEquals("", facebook.getAccessToken());
        assertEquals("", facebook.getApplicationId());
        assertEquals("", facebook.getUserId());
        loginScreenAnswers(Activity.RESULT_OK, loggedIn());
        assertEquals("tok", facebook.getAccessToken());
        assertEquals("app", facebook.getApplicationId());
        assertEquals("42", facebook.getUserId());
    }

    private void loginScreenAnswers(int resultCode, Intent result) {
        // Each login asks for the same two permissions, which are checked on the started Intent.
        facebook.login(List.of("email", "public_profile"));
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(List.of("email", "public_profile"), login.getStringArrayListExtra("permissions"));
        shadowOf(activity).receiveResult(login, resultCode, result);
        settle();
    }

    private static Intent loggedIn() {
        // Extras that the login screen returns for a successful login.
        return new Intent().putExtra("access_token", "tok").putExtra("application_id", "app")
                .putExtra("user_id", "42").putExtra("expires_in", 3600L);
    }

    private void record(boolean success, String result) {
        results.add(success + " " + result);
    }

    private static List<String> facebookCalls() {
        // Keeps only dispatch and init calls, in the order the engine received them.
        return engine().stream().filter(call -> call.matches("(dispatch|nativeFacebook).*")).toList();
    }
}
