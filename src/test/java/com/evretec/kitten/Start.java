/*
 * Launches the app's entry screen for GalleryTest and for its own start test, holding every
 * AsyncTask in a paused executor so callers choose when thumbnails decode. launch must run before
 * loadThumbnails, since it creates the executor that loadThumbnails drains; each launch replaces
 * that executor and clears the thumbnail loader.
 */
package com.evretec.kitten;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

/**
 * The app's start, as Android's launcher does it: resolves the MAIN/LAUNCHER activity of the
 * manifest, starts it, then saves a picture of its screen to target/start.png and prints what the
 * screen holds. Run with: mvn -B test -Dtest=Start
 */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class Start
{
    @Test
    public void start() throws Exception
    {
        Activity activity = launch();
        loadThumbnails();
        View screen = activity.getWindow().getDecorView();
        // Sized to the laid-out decor view, so drawing it into this canvas captures the whole
        // window.
        Bitmap picture = Bitmap.createBitmap( screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888 );
        screen.draw( new Canvas( picture ) );
        try ( FileOutputStream out = new FileOutputStream( "target/start.png" ) )
        {
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            picture.compress( Bitmap.CompressFormat.PNG, 100, out );
        }
        RecyclerView grid = activity.findViewById( R.id.recycler );
        System.out.println( activity.getClass().getSimpleName() + ": title \"" + activity.getTitle() + "\", "
                + grid.getChildCount() + " tiles in " + ( (GridLayoutManager) grid.getLayoutManager() ).getSpanCount()
                + " columns of " + grid.getChildAt( 0 ).findViewById( R.id.thumbnail ).getLayoutParams().width
                + " px, screen saved to target/start.png" );
    }

    /** Where the app's background tasks wait until loadThumbnails runs them. */
    static PausedExecutorService background;

    /** Starts the launcher activity, as in a new process. */
    static Activity launch() throws Exception
    {
        // Clears the loader's singleton so thumbnails cached by an earlier launch are not reused.
        ReflectionHelpers.setStaticField( ThumbnailLoader.class, "instance", null );
        background = new PausedExecutorService();
        // AsyncTask.execute now queues on this executor and nothing runs until loadThumbnails.
        ShadowPausedAsyncTask.overrideExecutor( background );
        Intent intent = new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER )
                .setPackage( RuntimeEnvironment.getApplication().getPackageName() );
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity( intent, 0 ).activityInfo;
        // Makes the intent explicit, so the built activity gets the intent a launcher would send.
        intent.setClassName( info.packageName, info.name );
        return Robolectric.buildActivity( Class.forName( info.name ).asSubclass( Activity.class ), intent )
                .setup().get();
    }

    static void loadThumbnails()
    {
        // Runs each queued doInBackground; their onPostExecute calls are posted to the main
        // looper, which idleMainLooper then drains so the tiles get their drawables.
        background.runAll();
        ShadowLooper.idleMainLooper();
    }
}
