package com.evretec.kitten;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class WallpaperSupport
{
    /**
     * True where the platform offers a "set as" chooser for images (ECLAIR on).
     */
    public static boolean hasWallpaperChooser()
    {
        // ECLAIR is API level 5.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
    }

    /**
     * True where the platform has its own wallpaper picker (ECLAIR_MR1 on).
     */
    public static boolean canShowPicker()
    {
        // ECLAIR_MR1 is API level 7.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1;
    }

    public static void showPicker( Context context )
    {
        // startActivity throws ActivityNotFoundException when nothing handles this action.
        context.startActivity( new Intent( Intent.ACTION_SET_WALLPAPER ) );
    }
}
