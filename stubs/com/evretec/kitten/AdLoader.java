package com.evretec.kitten;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's loader, which can't be had here: it shows no ad and leaves the ad
 * area empty.
 */
public final class AdLoader
{
    public static void loadAd( Activity activity, LinearLayout adLayout )
    {
    }
}
