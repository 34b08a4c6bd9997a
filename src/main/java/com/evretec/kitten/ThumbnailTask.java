package com.evretec.kitten;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an asset's thumbnail off the main thread, scaled down to its view's size, and hands it to
 * the loader's cache and to the view, while the view's tag still names that asset.
 */
public class ThumbnailTask extends AsyncTask<ThumbnailLoader, Void, BitmapDrawable>
{
    private final ImageView view;
    private final String path;
    private ThumbnailLoader loader;

    public ThumbnailTask( ImageView view, String path )
    {
        this.view = view;
        this.path = path;
    }

    @Override
    protected BitmapDrawable doInBackground( ThumbnailLoader... loaders )
    {
        // The loader is passed to execute; it is kept here because decode and onPostExecute need
        // it.
        loader = loaders[ 0 ];
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass only fills outWidth and outHeight; it makes no bitmap.
            options.inJustDecodeBounds = true;
            decode( options );

            // Halve the size while the photo still covers the square tile
            int size = Math.max( 1, view.getLayoutParams().width );
            // Must be cleared, or the second pass would again give no bitmap.
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // E.g. a 240x320 photo on an 80 px tile: 240/2=120 and 320/2=160 are both at least 80,
            // so the sample size becomes 2; 240/4=60 stops it there.
            while ( options.outWidth / ( options.inSampleSize * 2 ) >= size &&
                    options.outHeight / ( options.inSampleSize * 2 ) >= size )
            {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = decode( options );
            // A failed decode yields null, and onPostExecute then skips both the cache and the
            // view.
            return bitmap != null ? new BitmapDrawable( loader.context.getResources(), bitmap ) : null;
        }
        catch ( IOException e )
        {
            e.printStackTrace();
            return null;
        }
    }

    private Bitmap decode( BitmapFactory.Options options ) throws IOException
    {
        // Reopened on each pass, because the bounds pass has already consumed the first stream.
        InputStream in = loader.context.getAssets().open( path );
        try
        {
            return BitmapFactory.decodeStream( in, null, options );
        }
        finally
        {
            in.close();
        }
    }

    @Override
    protected void onPostExecute( BitmapDrawable thumbnail )
    {
        if ( thumbnail != null )
        {
            loader.put( path, thumbnail );
            // The view may meanwhile show another asset; the result is cached anyway but only
            // shown on a matching tag.
            if ( path.equals( view.getTag() ) )
            {
                view.setImageDrawable( thumbnail );
            }
        }
    }
}
