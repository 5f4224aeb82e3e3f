/*
 * Reads and writes the user's credentials, token, account and profile JSON, flags and settings in
 * one private SharedPreferences file, through a singleton tied to the running application. Model
 * objects are stored as JSON text through SerializationHelper and rebuilt on each read, so each
 * such getter returns a new object, or null when its key is absent. Setters use apply(), which
 * updates the in-memory values at once and writes to disk in the background.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import java.util.UUID;

import it.fenvivo.generic.MyApplication;
import it.fenvivo.generic.rest.response.accounts.ConvertAccountResponse;
import it.fenvivo.generic.rest.response.accounts.UserInfo;

/**
 * The signed-in user's state and the app's settings, kept in SharedPreferences.
 */
public class UserSession {
    private static UserSession instance;

    private final Context context;
    private final SharedPreferences prefs;

    private UserSession(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("user_session", Context.MODE_PRIVATE);
    }

    /**
     * The session of the running application.
     */
    public static synchronized UserSession getInstance() {
        MyApplication app = MyApplication.getInstance();
        // A new session is built when none exists or the application object has changed, so the
        // session never reads through the context of an earlier application instance.
        if (instance == null || instance.context != app) {
            instance = new UserSession(app);
        }
        return instance;
    }

    public boolean hasCredentials() {
        // True only when both keys exist. Because putString with a null value removes the key,
        // setCredentials with a null argument makes this report false.
        return prefs.contains("username") && prefs.contains("password");
    }

    public Pair<String, String> getCredentials() {
        return new Pair<>(prefs.getString("username", null), prefs.getString("password", null));
    }

    public void setCredentials(String username, String password) {
        prefs.edit().putString("username", username).putString("password", password).apply();
    }

    public String getAccessToken() {
        return prefs.getString("access_token", null);
    }

    public ConvertAccountResponse getAuthData() {
        String json = prefs.getString("account", null);
        return json == null ? null : SerializationHelper.fromJson(json, ConvertAccountResponse.class);
    }

    public void storeAccount(ConvertAccountResponse account) {
        // The access token goes under its own key in the same edit, so getAccessToken, which
        // RestRequest uses by default, reads it without parsing the account JSON.
        prefs.edit().putString("account", SerializationHelper.toJson(account))
                .putString("access_token", account.getToken()).apply();
    }

    public UserInfo getUserInfo() {
        String json = prefs.getString("user_info", null);
        return json == null ? null : SerializationHelper.fromJson(json, UserInfo.class);
    }

    public void setUserInfo(UserInfo info) {
        prefs.edit().putString("user_info", SerializationHelper.toJson(info)).apply();
    }

    /**
     * Writes what was set to disk before returning.
     */
    public void persist() {
        prefs.edit().commit();
    }

    public void markLoggedIn() {
        setLoggedIn(true);
    }

    public void setLoggedIn(boolean loggedIn) {
        prefs.edit().putBoolean("logged_in", loggedIn).apply();
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean("logged_in", false);
    }

    public void clearUser() {
        // Leaves access_token, logged_in and the settings in place; clearToken and
        // setLoggedIn(false) reset the first two.
        prefs.edit().remove("user_info").remove("account").remove("username").remove("password").apply();
    }

    public void clearToken() {
        prefs.edit().remove("access_token").apply();
    }

    public boolean isOnboardingCompleted() {
        return prefs.getBoolean("onboarding_completed", false);
    }

    public void setOnboardingCompleted(boolean completed) {
        prefs.edit().putBoolean("onboarding_completed", completed).apply();
    }

    public boolean isNotificationsEnabled() {
        // Defaults to true until the key is written.
        return prefs.getBoolean("notifications_enabled", true);
    }

    public boolean isTtsEnabled() {
        return prefs.getBoolean("tts_enabled", true);
    }

    public void setTtsEnabled(boolean enabled) {
        prefs.edit().putBoolean("tts_enabled", enabled).apply();
    }

    /**
     * A random id made once for this installation.
     */
    public String getDeviceId() {
        String id = prefs.getString("device_id", null);
        // The id is made and stored on the first call; later calls read back the same id until the
        // preferences are cleared.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    public DeviceRegistration getDeviceRegistration() {
        String json = prefs.getString("device_registration", null);
        // Gson rebuilds the object from the registrationId and registered fields that
        // setDeviceRegistration wrote.
        return json == null ? null : SerializationHelper.fromJson(json, DeviceRegistration.class);
    }

    public void setDeviceRegistration(DeviceRegistration registration) {
        prefs.edit().putString("device_registration", SerializationHelper.toJson(registration)).apply();
    }

    public String getRemoteConfigs() {
        return prefs.getString("remote_configs", null);
    }

    public void setRemoteConfigs(String configs) {
        prefs.edit().putString("remote_configs", configs).apply();
    }
}
