package unnamed;

/**
 * The sign-in settings: Google's OAuth endpoints,
 * the app's client id and its redirect URI
 */

public class AuthConfig {

    public static String authEndpoint = "https://accounts.google.com/o/oauth2/v2/auth";
    public static String tokenEndpoint = "https://www.googleapis.com/oauth2/v4/token";
    public static String userInfoEndpoint = "https://www.googleapis.com/oauth2/v3/userinfo";
    public static String redirectUri = "com.abhan.thokini:/oauth2redirect";

    /**
     * Placeholder: the app's OAuth client id from the Google API console belongs here
     */
    public static String clientId = "YOUR_CLIENT_ID.apps.googleusercontent.com";
}
