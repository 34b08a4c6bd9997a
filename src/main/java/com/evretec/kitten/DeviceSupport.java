package com.evretec.kitten;

import android.os.Build;

public final class DeviceSupport
{
    /**
     * True on devices that have no wallpaper service: the first Kindle Fire.
     */
    public static boolean isWallpaperUnsupported()
    {
        // The manufacturer matches ignoring case, the model only exactly.
        return "Amazon".equalsIgnoreCase( Build.MANUFACTURER ) && "Kindle Fire".equals( Build.MODEL );
    }
}
