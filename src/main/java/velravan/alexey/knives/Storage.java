/*
 * Keeps the app's settings as typed key-value pairs in one private SharedPreferences file named by
 * SETTINGS_NAME. Each setter opens the file, writes one value and commits before returning. Each
 * getter checks whether the key exists and, if it does not, returns a fixed fallback instead of
 * reading.
 */
package velravan.alexey.knives;

import android.content.Context;
import android.content.SharedPreferences;

public class Storage {
    /**
     * These strings are the stored keys; renaming one leaves values saved under the old name
     * unreadable through these helpers.
     */
    public static final String ACCURACY = "accuracy";

    public static final String LOGIN = "login";

    public static final String LEVEL = "level";
    public static final String VOLUME = "volume";
    public static final String VIBRO = "vibro";
    public static final String HELP_DISABLED = "no_help";
    public static final String FEEDBACK = "feedback";
    public static final String LENGHT = "lenght";
    public static final String DISPERSION = "dispersion";

    /**
     * Sounds also opens this file by this name.
     */
    static final String SETTINGS_NAME = "settings";


    static void setBoolean(String valueName, Context context, boolean value) {
        SharedPreferences mSettings;
        mSettings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean(valueName, value);
        // commit writes synchronously, so the value is on disk when the setter returns, at the
        // cost of blocking the calling thread.
        editor.commit();

    }

    static void setInt(String valueName, Context context, int value) {
        SharedPreferences mSettings;
        mSettings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(valueName, value);
        editor.commit();

    }

    static void setString(String valueName, Context context, String value) {
        SharedPreferences mSettings;
        mSettings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(valueName, value);
        editor.commit();

    }

    static Boolean getBoolean(String valueName, Context context) {
        SharedPreferences mSettings;
        mSettings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        // An absent key gives false, so the boxed result is never null.
        if (mSettings.contains(valueName))
            return mSettings.getBoolean(valueName, false);
        else return false;
    }

    /**
     * A key written as another type, for example by setFloat, makes getInt throw
     * ClassCastException from SharedPreferences.
     */
    static int getInt(String valueName, Context context) {
        SharedPreferences mSettings;
        mSettings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if (mSettings.contains(valueName))
            return mSettings.getInt(valueName, 0);
        else return 0;
    }

    /**
     * Unlike getInt, an absent key gives null, which lets a caller tell an unset value from a
     * stored 0.
     */
    static Integer getInteger(String valueName, Context context) {
        SharedPreferences mSettings;
        mSettings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if (mSettings.contains(valueName))
            return mSettings.getInt(valueName, 0);
        else return null;
    }

    static String getString(String valueName, Context context) {
        SharedPreferences mSettings;
        mSettings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if (mSettings.contains(valueName))
            return mSettings.getString(valueName, null);
        else return null;
    }

    /**
     * An absent key gives 0; Sounds avoids this for the volume by writing 1.0 on first run.
     */
    static float getFloat(String valueName, Context context) {
        SharedPreferences mSettings;
        mSettings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if (mSettings.contains(valueName))
            return mSettings.getFloat(valueName, 0f);
        else return 0;
    }

    static void setFloat(String valueName, Context context, float value) {
        SharedPreferences mSettings;
        mSettings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putFloat(valueName, value);
        editor.commit();

    }

}
