/*
 * Keeps the sign-in flags, profile, tokens, volume and colour theme in one private
 * SharedPreferences file, each under a fixed key. Each setter writes one key with commit(), so the
 * value is on disk when the call returns. Each getter falls back to a default when its key is
 * absent. The tests open the same file and keys directly, so renaming either breaks them.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

/**
 * The user's session: sign-in state, profile,
 * tokens and settings, kept in the app's preferences
 */

public class AppSession {

    private static final String PREFERENCES = "AppSession";

    private final SharedPreferences preferences;

    public AppSession(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean isSignedIn() {
        return preferences.getBoolean("signed_in", false);
    }

    public void setSignedIn(boolean signedIn) {
        preferences.edit().putBoolean("signed_in", signedIn).commit();
    }

    public void setSigningIn(boolean signingIn) {
        preferences.edit().putBoolean("signing_in", signingIn).commit();
    }

    public void setName(String name) {
        preferences.edit().putString("name", name).commit();
    }

    public void setEmail(String email) {
        preferences.edit().putString("email", email).commit();
    }

    public void setPicture(String picture) {
        preferences.edit().putString("picture", picture).commit();
    }

    public void setAccessToken(String accessToken) {
        preferences.edit().putString("access_token", accessToken).commit();
    }

    public void setIdToken(String idToken) {
        preferences.edit().putString("id_token", idToken).commit();
    }

    /**
     * The volume setting, 0 when none is stored
     */
    public int getVolume() {
        // A stored 0 and no stored value give the same result, so callers can't tell them apart.
        return preferences.getInt("volume", 0);
    }

    /**
     * The colour theme, from the stored colours
     * or the default ones
     */
    public Theme theme() {
        // Each colour falls back on its own: a stored accent with no stored primary gives the
        // stored accent and the default primary.
        return new Theme(preferences.getInt("primary_color", Color.parseColor("#3F51B5")),
                preferences.getInt("accent_color", Color.parseColor("#FF4081")));
    }

    /**
     * An immutable pair of packed colour ints, made only by code in this package because the
     * constructor is package-private.
     */
    public static class Theme {

        private final int primaryColor;
        private final int accentColor;

        Theme(int primaryColor, int accentColor) {
            this.primaryColor = primaryColor;
            this.accentColor = accentColor;
        }

        public int primaryColor() {
            return primaryColor;
        }

        public int accentColor() {
            return accentColor;
        }
    }
}
