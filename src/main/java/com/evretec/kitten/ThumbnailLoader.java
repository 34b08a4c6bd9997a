package com.evretec.kitten;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the thumbnails decoded so far, one loader for the app.
 */
public final class ThumbnailLoader
{
    private static ThumbnailLoader instance;

    final Context context;
    /**
     * Used only on the main thread: getThumbnail starts an AsyncTask, and put runs from
     * onPostExecute.
     */
    private final Map<String, BitmapDrawable> cache = new HashMap<String, BitmapDrawable>();

    private ThumbnailLoader( Context context )
    {
        this.context = context;
    }

    public static synchronized ThumbnailLoader getInstance( Context context )
    {
        if ( instance == null )
        {
            // Holds the application context, so the singleton never keeps a screen alive.
            instance = new ThumbnailLoader( context.getApplicationContext() );
        }
        return instance;
    }

    /**
     * Returns the cached thumbnail of the asset at path, or starts the task that decodes it and
     * returns null.
     */
    public BitmapDrawable getThumbnail( String path, ThumbnailTask task )
    {
        BitmapDrawable thumbnail = cache.get( path );
        if ( thumbnail == null )
        {
            // Runs on every miss, so asking again before a decode finishes starts a second task.
            task.execute( this );
        }
        return thumbnail;
    }

    void put( String path, BitmapDrawable thumbnail )
    {
        cache.put( path, thumbnail );
    }
}
