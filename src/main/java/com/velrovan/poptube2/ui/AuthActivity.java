/*
 * Runs an OAuth authorization-code sign-in with AppAuth and records the signed-in user in the app
 * session. onCreate reads managed app restrictions for a login hint and restores the saved
 * AuthState. Unless the user is already authorized or signed in, it launches the authorization
 * request with a PendingIntent that points back to this activity. The returning intent reaches
 * checkIntent through onStart or onNewIntent. checkIntent exchanges the code for tokens, persists
 * the state in SharedPreferences and fetches the profile from the user-info endpoint. The profile
 * and tokens then go into AppSession, a success broadcast is sent and the activity finishes.
 */
package com.velrovan.poptube2.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.abhan.thokini.R;

import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppSession;
import unnamed.AuthConfig;
import unnamed.BackgroundTask;

/**
 * Signs the user in, saves the auth state
 * and stores the user information in the session
 */

public class AuthActivity extends AppCompatActivity {

    /**
     * Session store used for the theme color, the signing-in flag and the signed-in check; it is
     * created in onCreate before any method that reads it.
     */
    AppSession sessionManager;
    /**
     * Last AuthState loaded from preferences; null when nothing valid was stored.
     */
    AuthState authState;
    /**
     * Login hint taken from managed restrictions and passed to the authorization request; it stays
     * null unless a restriction supplies it.
     */
    protected String loginHint;
    /**
     * Receiver for restriction changes; once it is non-null, registerRestrictionsReceiver does not
     * register a second one.
     */
    BroadcastReceiver restrictionsReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        // Must be created before applyStatusBarColor and restoreAuthState, which both read the
        // session.
        sessionManager = new AppSession(this);
        applyStatusBarColor();
        // Restrictions are read before restoreAuthState so loginHint is already set if
        // startAuthorization builds the request.
        applyRestrictions();
        restoreAuthState();

    }


    @TargetApi(Build.VERSION_CODES.M)
    private void applyStatusBarColor() {
        // setStatusBarColor exists only from API 21, so older releases keep the default bar.
        // Drawing the system bar background and clearing translucent status are both needed for
        // the color to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(sessionManager.theme().primaryColor());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restrictions are read again on every resume, since they may have changed while the
        // activity was in the background.
        applyRestrictions();
        registerRestrictionsReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping always finishes the activity. A response that arrives afterwards starts a new
        // instance, whose onStart hands the launch intent to checkIntent.
        unregisterReceiver(restrictionsReceiver);
        finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Handles a response delivered to a running instance; getIntent() is not replaced, so
        // onStart still sees the original launch intent.
        checkIntent(intent);
    }


    /**
     * Only the authorization-response action is acted on; a null intent, a null action or any
     * other action does nothing.
     */
    private void checkIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (action != null) {
                switch (action) {

                    case "action.floating.tube.HANDLE_AUTHORIZATION_RESPONSE":
                        Log.e("AuthActivity", "checkIntent()---> : HANDLE_AUTHORIZATION_RESPONSE");
                        // The USED_INTENT marker keeps the same intent from being exchanged twice,
                        // for example when onStart runs again with the same getIntent() after the
                        // activity returns to the foreground.
                        if (!intent.hasExtra("USED_INTENT")) {
                            exchangeAuthCode(intent);
                            intent.putExtra("USED_INTENT", true);
                        }
                        break;

                }
            }
        }
    }


    /**
     * When activity get start then call this method
     */
    @Override
    public void onStart() {
        super.onStart();
        // Processes a response carried by the launch intent, the case where the PendingIntent
        // started a new instance.
        checkIntent(getIntent());
    }


    /**
     * Set the authstate where If user not
     * register the the app then call startAuthorization() method,
     * unless this start brings the authorization response
     */
    private void restoreAuthState() {
        authState = loadAuthState();
        // A stored authorized state or a signed-in session skips sign-in. The action test keeps a
        // start that carries the response from launching a second authorization over the one being
        // completed.
        if ((authState == null || !authState.isAuthorized()) && !sessionManager.isSignedIn()
                && !"action.floating.tube.HANDLE_AUTHORIZATION_RESPONSE".equals(getIntent().getAction())) {
            startAuthorization();
        }
    }


    /**
     * Exchanges the authorization code from the
     * response intent for tokens
     */
    private void exchangeAuthCode(Intent intent) {
        // fromIntent returns null when the intent holds no successful response. In that case
        // nothing is exchanged, and any error in the intent only ends up in the local state, which
        // is then dropped.
        final AuthorizationResponse authResponse = AuthorizationResponse.fromIntent(intent);
        AuthorizationException exception = AuthorizationException.fromIntent(intent);
        final AuthState state = new AuthState(authResponse, exception);
        if (authResponse != null) {
            AuthorizationService service = new AuthorizationService(this);
            service.performTokenRequest(
                    authResponse.createTokenExchangeRequest(),
                    new AuthorizationService.TokenResponseCallback() {
                        @Override
                        public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException exception) {
                            // Clears the signing-in flag set by startAuthorization on every
                            // completion, success or failure.
                            sessionManager.setSigningIn(false);
                            if (exception != null) {
                                // A failed exchange is only logged; nothing is saved and the
                                // activity is not finished here.
                                Log.w("AuthActivity", "Token Exchange failed", exception);
                            } else if (tokenResponse != null) {
                                // Merges the tokens into the state built from the authorization
                                // response, so the saved JSON holds both.
                                state.update(tokenResponse, exception);
                                saveAuthState(state);

                                /**
                                 * fetch user information
                                 */
                                fetchUserInfo(state);


                            }
                        }
                    });
            service.dispose();
        }
    }


    /**
     * commit() writes synchronously, so the serialized state is on disk before fetchUserInfo
     * starts.
     */
    private void saveAuthState(AuthState state) {
        getSharedPreferences("AuthStatePreference", MODE_PRIVATE)
                .edit()
                .putString("AUTH_STATE", state.jsonSerializeString())
                .commit();
    }


    /**
     * Returns null when no state is stored, when the string is empty or when it fails to parse;
     * restoreAuthState treats each of these as not authorized.
     */
    private AuthState loadAuthState() {
        AuthState state = null;
        String currentState = getSharedPreferences("AuthStatePreference", MODE_PRIVATE)
                .getString("AUTH_STATE", null);
        if (!TextUtils.isEmpty(currentState)) {
            try {
                state = AuthState.jsonDeserialize(currentState);
            } catch (JSONException e) {
                // ignore, state will be null
            }
        }
        return state;
    }


    /**
     * getting Authorization service where
     * set the user scope and perform the request
     */
    public void startAuthorization() {
        // Marks sign-in as in progress in the session; the token callback clears the mark.
        sessionManager.setSigningIn(true);
        AuthorizationServiceConfiguration serviceConfiguration = new AuthorizationServiceConfiguration(
                Uri.parse(AuthConfig.authEndpoint),
                Uri.parse(AuthConfig.tokenEndpoint));
        AuthorizationService service = new AuthorizationService(this);
        Uri redirectUri = Uri.parse(AuthConfig.redirectUri);
        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(serviceConfiguration,
                AuthConfig.clientId,
                "code",
                redirectUri);
        // Asks for basic profile and email plus three YouTube API scopes; the access token later
        // sent to the user-info endpoint carries these grants.
        builder.setScopes(Arrays.asList(
                "profile",
                "email",
                "https://www.googleapis.com/auth/youtube",
                "https://www.googleapis.com/auth/youtube.force-ssl",
                "https://www.googleapis.com/auth/youtube.readonly"
        ));
        // The hint comes only from managed restrictions and suggests the account on the sign-in
        // page.
        if (getLoginHint() != null) {
            builder.setLoginHint(getLoginHint());
            Log.e("AuthActivity", String.format("login_hint: %s", getLoginHint()));
        }
        AuthorizationRequest request = builder.build();
        // The response returns to this activity with this action, which both checkIntent and
        // restoreAuthState test.
        Intent authIntent = new Intent("action.floating.tube.HANDLE_AUTHORIZATION_RESPONSE");
        authIntent.setClass(this, AuthActivity.class);
        // Using request.hashCode() as the request code keeps PendingIntents for different requests
        // apart. From API 31 the intent must be explicitly mutable so AppAuth can add the response
        // extras before delivering it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, request.hashCode(), authIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        service.performAuthorizationRequest(request, pendingIntent);
        service.dispose();
    }

    @SuppressLint("NewApi")
    private void applyRestrictions() {
        RestrictionsManager restrictionsManager =
                (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();
        // An empty bundle means there is no managed configuration, and loginHint keeps its
        // previous value.
        if (!appRestrictions.isEmpty()) {
            // While restrictions are still pending, the user is blocked: a toast is shown and the
            // activity finishes.
            if (appRestrictions.getBoolean("restrictions_pending")) {
                Toast.makeText(this, R.string.restrictions_pending_block_user,
                        Toast.LENGTH_LONG).show();
                finish();
            } else {
                // getString returns null when the key is absent, which clears any earlier hint.
                loginHint = appRestrictions.getString("login_hint");
            }
        }
    }


    /**
     * Re-applies the app restrictions
     * whenever they change
     */
    @SuppressLint("InlinedApi")
    private void registerRestrictionsReceiver() {
        if (restrictionsReceiver != null) {
            // Repeated onResume calls return here once a receiver exists.
            return;
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        restrictionsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                applyRestrictions();
            }
        };
        registerReceiver(restrictionsReceiver, filter);
    }

    public String getLoginHint() {
        return loginHint;
    }


    /**
     * Fetches the user information in the background,
     * stores it in the session, broadcasts the sign-in
     * success and closes the activity.
     *
     * @param state the authorized auth state
     */
    public void fetchUserInfo(final AuthState state) {

        final AppSession session = new AppSession(this);
        new BackgroundTask(this) {

            JSONObject userInfo;

            @Override
            public void doInBackground() {

                OkHttpClient client = new OkHttpClient();

                // Sends the access token as a Bearer header to the user-info URL held in
                // AuthConfig.
                Request request = new Request.Builder()
                        .url(AuthConfig.userInfoEndpoint)
                        .addHeader("Authorization", String.format("Bearer %s", state.getAccessToken()))
                        .build();
                try {

                    Response response = client.newCall(request).execute();
                    // The body is read before the status check. Any network or JSON failure lands
                    // in the catch below and leaves userInfo null.
                    String jsonBody = response.body().string();

                    // Only a 2xx response is parsed, so an error body never becomes user info.
                    if (response.isSuccessful()) {
                        userInfo = new JSONObject(jsonBody);
                    }

                } catch (Exception ex) {

                    ex.printStackTrace();

                }

            }

            @Override
            public void onPostExecute() {

                super.onPostExecute();
                // With no user info, the session is left untouched and no broadcast is sent, but
                // the activity still finishes below.
                if (userInfo != null) {

                    Log.e("AuthActivity", "onPostExecute()---> : " + userInfo.toString());

                    // optString with a null fallback yields null for a missing key instead of an
                    // empty string.
                    String name = userInfo.optString("name", null);
                    String email = userInfo.optString("email", null);
                    String picture = userInfo.optString("picture", null);

                    session.setName(name);
                    session.setEmail(email);
                    session.setPicture(picture);
                    // The tokens come from the auth state, not from the user-info response.
                    session.setAccessToken(state.getAccessToken());
                    session.setIdToken(state.getIdToken());
                    session.setSignedIn(true);

                    // Tells components listening for this action that sign-in completed.
                    AuthActivity.this.sendBroadcast(new Intent("action.floating.tube.INTENT_SIGNIN_SUCCESS"));

                }
                AuthActivity.this.finish();
            }

        }.start();
    }


}
