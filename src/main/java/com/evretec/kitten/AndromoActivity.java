package com.evretec.kitten;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * The base of the app's screens: sets the screen's layout and, where the screen has one, makes its
 * toolbar the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // setContentView must come first, because the toolbar below is looked up in the layout it
        // sets.
        super.onCreate( savedInstanceState );
        setContentView();

        if ( isToolbarEnabled() )
        {
            setSupportActionBar( (Toolbar) findViewById( R.id.toolbar ) );
            // Shows the up arrow only where isParentReachable says so; the first screen's toolbar
            // then has no navigation icon.
            getSupportActionBar().setDisplayHomeAsUpEnabled( isParentReachable() );
        }
    }

    protected void setToolbarTitle( int titleResId )
    {
        setTitle( titleResId );
    }

    public void onDelayedAdLoad()
    {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    public static class ParentNavigation
    {
        public boolean isReachable( AndromoActivity activity, String theme )
        {
            // Reachable whenever at least one parent class name is listed; the theme argument
            // plays no part.
            return activity.getParentClassNamesArray().length > 0;
        }
    }
}
