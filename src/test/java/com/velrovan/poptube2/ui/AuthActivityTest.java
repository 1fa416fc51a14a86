/*
 * Drives AuthActivity's OAuth sign-in end to end under Robolectric, against a local SignInStandIn
 * server that setUp points the static AuthConfig endpoints at. A test launches the screen and
 * takes the AppAuth authorization intent it started. It fetches that URL over HTTPS to get the
 * server's 302 redirect, then feeds the redirect through AuthorizationManagementActivity to obtain
 * the response intent that the screen receives. Because the code exchange and the profile fetch
 * run off the main thread, await idles the main looper until a condition holds. Results are read
 * from the AppSession and AuthStatePreference files and from the app's recorded broadcasts.
 */
package com.velrovan.poptube2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.abhan.thokini.R;

import java.net.HttpURLConnection;
import java.net.URL;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationManagementActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import signin.SignInStandIn;
import unnamed.AuthConfig;

/**
 * Sign-in from AuthActivity's start, against the local stand-in
 * of Google's sign-in service; the test plays the browser
 */
@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    private Application app;
    private SharedPreferences session;
    /**
     * google serves every endpoint by default; otherService exists only when a test points
     * userinfo at a second account.
     */
    private SignInStandIn google;
    private SignInStandIn otherService;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // This is the same file AppSession writes, read directly so assertions see exactly what
        // AuthActivity saved.
        session = app.getSharedPreferences("AppSession", Context.MODE_PRIVATE);
        google = new SignInStandIn("Ada Lovelace", "ada@example.com", "https://example.com/ada.png");
        // url() embeds the port the server picked at start, so the endpoints must be set from the
        // live instance on every run.
        AuthConfig.authEndpoint = google.url("/auth");
        AuthConfig.tokenEndpoint = google.url("/token");
        AuthConfig.userInfoEndpoint = google.url("/userinfo");
        AuthConfig.clientId = "test-client";
        // An empty bundle means no managed settings, so tests that don't set any start from that
        // state.
        setRestrictions(new Bundle());
        // AppAuth looks up a browser through the package manager before it opens the authorization
        // page.
        installBrowser();
    }

    @After
    public void tearDown() {
        google.stop();
        if (otherService != null) {
            otherService.stop();
        }
    }

    /** A device's host: a browser that AppAuth can hand the authorization page to. */
    private void installBrowser() {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.signatures = new Signature[]{new Signature("0123")};
        shadowOf(app.getPackageManager()).installPackage(browser);
        ComponentName activity = new ComponentName("org.example.browser", "org.example.browser.Browse");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        // The filter matches what a browser declares: VIEW with the BROWSABLE and DEFAULT
        // categories, for http and https.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    private void setRestrictions(Bundle restrictions) {
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(restrictions);
    }

    private ActivityController<AuthActivity> launch(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the screen's start-up
        // sign-in decision has run when this returns.
        return Robolectric.buildActivity(AuthActivity.class, intent).setup();
    }

    /** The AppAuth start intent that the screen launched, or null. */
    private Intent nextAuthorization() {
        // Drains the started-activity queue, skipping other starts, until one carries AppAuth's
        // authRequest extra; skipped intents are gone for later calls.
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (started.hasExtra("authRequest")) {
                return started;
            }
        }
        return null;
    }

    private static Uri authorizationUrl(Intent authorization) {
        // The browser intent that AppAuth wraps under authIntent has the full authorization URL,
        // query included, as its data.
        return ((Intent) authorization.getParcelableExtra("authIntent")).getData();
    }

    /** Plays the browser: opens the page and gives the redirect that it answers with. */
    private static Uri browse(Uri url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        // Redirects must not be followed because Location uses the app's custom redirect scheme;
        // the 302 itself is the answer. HTTPS works because the JVM's default trust store, set by
        // javax.net.ssl.trustStore, holds the server's key.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return Uri.parse(connection.getHeaderField("Location"));
    }

    /** Hands the redirect to AppAuth, which sends the screen's response intent. */
    private Intent respond(Intent authorization, Uri redirect) {
        // The management activity is created with the request, paused as if the browser were in
        // front, then given the redirect as a new intent; resuming it sends the completeIntent,
        // which lands in the started-activity queue.
        Robolectric.buildActivity(AuthorizationManagementActivity.class, authorization).setup().pause()
                .newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(app, redirect)).resume();
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            // Matched by action, which skips the browser start made by the first resume.
            if ("action.floating.tube.HANDLE_AUTHORIZATION_RESPONSE".equals(started.getAction())) {
                return started;
            }
        }
        throw new AssertionError("no authorization response");
    }

    private interface Condition {
        boolean met();
    }

    /** Idles the main looper until the background work has come back. */
    private static void await(Condition condition) throws InterruptedException {
        // There is a ten-second limit; each round runs posted main-thread work, then sleeps 20 ms
        // so the worker thread can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.met()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private String savedAuthState() {
        // The tests expect this to be null when the code exchange fails and set once tokens were
        // received.
        return app.getSharedPreferences("AuthStatePreference", Context.MODE_PRIVATE).getString("AUTH_STATE", null);
    }

    private boolean signInBroadcast() {
        // Robolectric keeps every broadcast sent, so this finds the success broadcast from any
        // point in the test.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("action.floating.tube.INTENT_SIGNIN_SUCCESS".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void signedOutStartOpensTheAuthorizationPage() {
        // With nothing stored, the launch itself starts an authorization request.
        launch(null);

        Intent authorization = nextAuthorization();
        PendingIntent response = authorization.getParcelableExtra("completeIntent");
        // The completeIntent must lead back to AuthActivity, which is how the response reaches the
        // screen.
        assertEquals(new ComponentName(app, AuthActivity.class), shadowOf(response).getSavedIntent().getComponent());
        Uri url = authorizationUrl(authorization);
        // clearQuery keeps scheme, host, port and path, so this compares the endpoint alone.
        assertEquals(google.url("/auth"), url.buildUpon().clearQuery().build().toString());
        assertEquals("test-client", url.getQueryParameter("client_id"));
        assertEquals("code", url.getQueryParameter("response_type"));
        assertEquals("com.abhan.thokini:/oauth2redirect", url.getQueryParameter("redirect_uri"));
        assertEquals("profile email https://www.googleapis.com/auth/youtube"
                        + " https://www.googleapis.com/auth/youtube.force-ssl https://www.googleapis.com/auth/youtube.readonly",
                url.getQueryParameter("scope"));
        // signing_in is already set while the browser is still open.
        assertTrue(session.getBoolean("signing_in", false));

        // nextAuthorization has drained the first launch's intents, so a null below comes from the
        // second, signed-in launch only.
        session.edit().putBoolean("signed_in", true).commit();
        launch(null);
        assertNull(nextAuthorization());
    }

    @Test
    public void signsInAgainstTheStandIn() throws Exception {
        final AuthActivity activity = launch(null).get();
        Intent authorization = nextAuthorization();

        // The redirect carries a code the server really issued, plus AppAuth's own state.
        Intent response = respond(authorization, browse(authorizationUrl(authorization)));
        // Called directly, as for a screen that is already running when the response comes back.
        activity.onNewIntent(response);
        // Finishing marks the end of the background token exchange and profile fetch.
        await(new Condition() {
            @Override
            public boolean met() {
                return activity.isFinishing();
            }
        });

        AuthState state = AuthState.jsonDeserialize(savedAuthState());
        assertTrue(state.isAuthorized());
        assertEquals("Ada Lovelace", session.getString("name", null));
        assertEquals("ada@example.com", session.getString("email", null));
        assertEquals("https://example.com/ada.png", session.getString("picture", null));
        // The session holds the exact tokens from AuthState, and the id token must be present
        // because the token response includes one.
        assertEquals(state.getAccessToken(), session.getString("access_token", null));
        assertEquals(state.getIdToken(), session.getString("id_token", null));
        assertNotNull(state.getIdToken());
        assertTrue(session.getBoolean("signed_in", false));
        assertFalse(session.getBoolean("signing_in", true));
        assertTrue(signInBroadcast());

        // the saved, authorized state alone keeps the next start from opening the page
        session.edit().putBoolean("signed_in", false).commit();
        launch(null);
        assertNull(nextAuthorization());
    }

    @Test
    public void refusedCodeSavesNothing() throws Exception {
        launch(null);
        Intent authorization = nextAuthorization();
        Uri redirect = browse(authorizationUrl(authorization));
        // Keeps the state so AppAuth accepts the response, but swaps in a code the server never
        // issued, so the token endpoint answers 400 invalid_grant.
        Uri forged = redirect.buildUpon().clearQuery()
                .appendQueryParameter("code", "not-issued")
                .appendQueryParameter("state", redirect.getQueryParameter("state")).build();

        // Here the response starts a fresh screen instead of reaching a running one.
        launch(respond(authorization, forged));
        // the response's own start opens no second authorization page
        assertNull(nextAuthorization());
        // signing_in going false marks that the failed exchange has been handled.
        await(new Condition() {
            @Override
            public boolean met() {
                return !session.getBoolean("signing_in", true);
            }
        });

        assertNull(savedAuthState());
        assertFalse(session.getBoolean("signed_in", false));
    }

    @Test
    public void refusedProfileFinishesWithoutSigningIn() throws Exception {
        otherService = new SignInStandIn("Someone Else", "else@example.com", "https://example.com/else.png");
        // Only userinfo points at the second server, which never issued google's access token and
        // so answers 401; the code exchange itself still succeeds.
        AuthConfig.userInfoEndpoint = otherService.url("/userinfo");
        final AuthActivity activity = launch(null).get();
        Intent authorization = nextAuthorization();

        activity.onNewIntent(respond(authorization, browse(authorizationUrl(authorization))));
        await(new Condition() {
            @Override
            public boolean met() {
                return activity.isFinishing();
            }
        });

        // The auth state is kept from the successful exchange even though the profile fetch
        // failed.
        assertNotNull(savedAuthState());
        assertFalse(session.getBoolean("signed_in", false));
        assertNull(session.getString("name", null));
        assertFalse(signInBroadcast());
    }

    @Test
    public void managedRestrictionsApplyAtStartAndOnChange() {
        Bundle restrictions = new Bundle();
        restrictions.putString("login_hint", "ada@example.com");
        setRestrictions(restrictions);
        AuthActivity activity = launch(null).get();
        // The managed login_hint is copied into the authorization URL's query.
        assertEquals("ada@example.com", authorizationUrl(nextAuthorization()).getQueryParameter("login_hint"));
        assertFalse(activity.isFinishing());

        restrictions = new Bundle();
        // Once restrictions_pending is set, the change broadcast makes the running screen show the
        // blocking toast and finish.
        restrictions.putBoolean("restrictions_pending", true);
        setRestrictions(restrictions);
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        // The receiver runs on the main looper, so idling delivers the broadcast before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.restrictions_pending_block_user), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void statusBarTakesThePrimaryColour() {
        // Written under the key AppSession.theme() reads as primary, so the screen applies it to
        // the status bar on launch.
        session.edit().putInt("primary_color", 0xFF00897B).commit();

        assertEquals(0xFF00897B, launch(null).get().getWindow().getStatusBarColor());
    }
}
