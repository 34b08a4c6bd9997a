package com.evretec.kitten;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the app's stored setting from its default shared preferences.
 */
public final class SettingsReader
{
    public static int read( Context context )
    {
        // Gives 0 when config_value was never stored.
        return PreferenceManager.getDefaultSharedPreferences( context ).getInt( "config_value", 0 );
    }
}
