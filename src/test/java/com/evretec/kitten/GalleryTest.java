/*
 * Launches the app's entry screen under Robolectric and checks it end to end: the titled photo
 * grid and its column sizing, thumbnails decoded on a paused background executor and then cached,
 * taps that open a photo, and the long-press menu that saves a photo and passes it to the
 * wallpaper chooser, asks for storage permission first, or sets the wallpaper directly on old
 * platforms. Each test starts the screen through Start.launch, which clears the thumbnail loader
 * and installs a fresh paused executor, so decoding happens only when a test calls
 * Start.loadThumbnails. The private helpers reach tiles by child index, build context menus as a
 * long press would, and locate saved files and asset bytes for comparison.
 */
package com.evretec.kitten;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith( RobolectricTestRunner.class )
public class GalleryTest
{
    /**
     * One Application for all tests, used to grant permissions, read the broadcasts sent and open
     * resources and assets.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startShowsTheTitledGridSizedToTheScreen() throws Exception
    {
        Activity gallery = Start.launch();
        // Without this the decode tasks stay queued in Start.background and no tile would have the
        // drawable checked below.
        Start.loadThumbnails();
        Toolbar toolbar = gallery.findViewById( R.id.toolbar );
        assertEquals( "Kitten Wallpaper", toolbar.getTitle().toString() );
        assertNull( toolbar.getNavigationIcon() ); // the first screen has no parent to go up to
        RecyclerView grid = gallery.findViewById( R.id.recycler );
        assertEquals( 3, grid.getChildCount() );
        // 320 px wide: a third is 106, 3.02 of them round up to 4 columns of 80
        assertEquals( 4, ( (GridLayoutManager) grid.getLayoutManager() ).getSpanCount() );
        // Tile width is the screen width over the span count: 320 / 4 = 80.
        assertEquals( 80, thumbnail( grid, 2 ).getLayoutParams().width );
        assertEquals( 4, grid.getChildAt( 0 ).getLeft() ); // SpacingDecoration's 4dp
        assertNotNull( thumbnail( grid, 2 ).getDrawable() );
    }

    @Test
    @Config( qualifiers = "w360dp-h640dp" )
    public void aWidthThatThirdsEvenlyKeepsThreeColumns() throws Exception
    {
        // At this width the default density gives 360 px; a third is 120 and 360 / 120 is exactly
        // 3, so nothing rounds up and each of the 3 columns is 120 px.
        RecyclerView grid = Start.launch().findViewById( R.id.recycler );
        assertEquals( 3, ( (GridLayoutManager) grid.getLayoutManager() ).getSpanCount() );
        assertEquals( 120, thumbnail( grid, 0 ).getLayoutParams().width );
    }

    @Test
    public void thumbnailsAreDecodedInTheBackgroundThenCached() throws Exception
    {
        Gallery94051 gallery = (Gallery94051) Start.launch();
        RecyclerView grid = (RecyclerView) gallery.findViewById( R.id.recycler );
        // Launched but not drained: every decode task still waits in the paused executor, so tile
        // 0 has no drawable yet.
        assertNull( thumbnail( grid, 0 ).getDrawable() );
        // A tag that no longer names tile 0's asset makes its finished task skip the view, since
        // ThumbnailTask sets the drawable only when the tag equals its path; the result is still
        // cached.
        thumbnail( grid, 0 ).setTag( "another photo" );
        Start.loadThumbnails();
        assertNull( thumbnail( grid, 0 ).getDrawable() );
        // Tile 1's photo is 240 x 320 and the tile 80: one halving leaves 120 x 160, both at least
        // 80, while a second would give 60, so inSampleSize stops at 2 and the width is 120.
        Drawable second = thumbnail( grid, 1 ).getDrawable();
        assertEquals( 240 / 2, second.getIntrinsicWidth() );

        // Rebinding position 0 now hits the cache, so the test expects the thumbnail shown at
        // once, the tag cleared and no new task queued.
        gallery.adapter.onBindViewHolder( grid.findViewHolderForAdapterPosition( 0 ), 0 );
        assertNotNull( thumbnail( grid, 0 ).getDrawable() );
        assertNull( thumbnail( grid, 0 ).getTag() );
        assertFalse( Start.background.hasQueuedTasks() );
    }

    @Test
    public void tapOpensThePhotoAtItsPosition() throws Exception
    {
        Activity gallery = Start.launch();
        ( (RecyclerView) gallery.findViewById( R.id.recycler ) ).getChildAt( 1 ).performClick();
        // The tap on tile 1 must start the content screen with index_position 1 and
        // FLAG_ACTIVITY_CLEAR_TOP set.
        Intent intent = shadowOf( gallery ).getNextStartedActivity();
        assertEquals( Gallery94051_Content.class.getName(), intent.getComponent().getClassName() );
        assertEquals( 1, intent.getIntExtra( "index_position", -1 ) );
        assertTrue( ( intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP ) != 0 );

        // Builds the started screen from that same intent to check it shows the full photo, 240 x
        // 320, not the halved thumbnail.
        Activity content = Robolectric.buildActivity( Gallery94051_Content.class, intent ).setup().get();
        ViewGroup screen = content.findViewById( android.R.id.content );
        Drawable photo = ( (ImageView) screen.getChildAt( 0 ) ).getDrawable();
        assertEquals( 240, photo.getIntrinsicWidth() );
        assertEquals( 320, photo.getIntrinsicHeight() );
    }

    @Test
    public void longPressOffersSetAsWallpaper() throws Exception
    {
        // Long-pressing tile 2 must give exactly one item; its group id 1 and item id 2 are what
        // the later tests hand to onContextItemSelected.
        ContextMenuBuilder menu = longPress( Start.launch(), 2 );
        assertEquals( "Photo options", menu.getHeaderTitle().toString() );
        assertEquals( 1, menu.size() );
        assertEquals( "Set as wallpaper", menu.getItem( 0 ).getTitle().toString() );
        assertEquals( 1, menu.getItem( 0 ).getGroupId() );
        assertEquals( 2, menu.getItem( 0 ).getItemId() );
    }

    @Test
    public void wallpaperWithPermissionSavesThePhotoAndStartsTheChooser() throws Exception
    {
        // With the permission granted up front, each menu choice must save and start the chooser
        // without asking.
        shadowOf( app ).grantPermissions( WRITE_EXTERNAL_STORAGE );
        Activity gallery = Start.launch();
        // Photo 1 is chosen twice to show that a repeat save still gets a new name: wallpaper.png,
        // then wallpaper1.png, then wallpaper2.png.
        int[] photos = { 0, 1, 1 };
        String[] names = { "wallpaper.png", "wallpaper1.png", "wallpaper2.png" };
        for ( int i = 0; i < photos.length; i++ )
        {
            gallery.onContextItemSelected( longPress( gallery, photos[ i ] ).getItem( 0 ) );
            File saved = saved( names[ i ] );
            // The saved file must match the asset byte for byte.
            assertArrayEquals( photo( photos[ i ] ), Files.readAllBytes( saved.toPath() ) );
            // Broadcast i must be the media scan of file i, so each save adds its scan broadcast
            // in order.
            Intent scan = shadowOf( app ).getBroadcastIntents().get( i );
            assertEquals( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction() );
            assertEquals( saved.getPath(), scan.getData().getPath() );

            Intent chooser = shadowOf( gallery ).getNextStartedActivity();
            assertEquals( Intent.ACTION_CHOOSER, chooser.getAction() );
            Intent attach = chooser.getParcelableExtra( Intent.EXTRA_INTENT );
            assertEquals( Intent.ACTION_ATTACH_DATA, attach.getAction() );
            assertEquals( "image/*", attach.getType() );
            assertTrue( attach.getData().toString().startsWith( "content://media/external/images/media/" ) );
        }
    }

    @Test
    public void missingPermissionIsRequestedAndAGrantSetsTheLongPressedPhoto() throws Exception
    {
        Gallery94051 gallery = (Gallery94051) Start.launch();
        // No permission is granted here, so choosing the item must request it with request code 2
        // instead of saving.
        gallery.onContextItemSelected( longPress( gallery, 2 ).getItem( 0 ) );
        PermissionsRequest request = shadowOf( gallery ).getLastRequestedPermission();
        assertEquals( 2, request.requestCode );
        assertArrayEquals( new String[] { WRITE_EXTERNAL_STORAGE }, request.requestedPermissions );
        // Empties the record of started activities so the null check after the denial sees only
        // what the denial itself starts.
        shadowOf( gallery ).clearNextStartedActivities();

        // A denial must neither start anything nor save the file.
        gallery.onRequestPermissionsResult( 2, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED } );
        assertNull( shadowOf( gallery ).getNextStartedActivity() );
        assertFalse( saved( "wallpaper.png" ).exists() );

        // The permission is granted on the app before the granted result is delivered, so any
        // permission check made while handling that result passes.
        shadowOf( app ).grantPermissions( WRITE_EXTERNAL_STORAGE );
        gallery.onRequestPermissionsResult( 2, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED } );
        // The saved file is photo 2's, the one long-pressed before the request, so that position
        // must outlast the permission round trip.
        assertArrayEquals( photo( 2 ), Files.readAllBytes( saved( "wallpaper.png" ).toPath() ) );
        assertEquals( Intent.ACTION_CHOOSER, shadowOf( gallery ).getNextStartedActivity().getAction() );
    }

    @Test
    public void rationaleShowsFirstAndOnlyItsPositiveButtonRequests() throws Exception
    {
        Gallery94051 gallery = (Gallery94051) Start.launch();
        // With the rationale due, each menu choice must show the explanation dialog before any
        // request.
        shadowOf( app.getPackageManager() ).setShouldShowRequestPermissionRationale( WRITE_EXTERNAL_STORAGE, true );
        // Negative first: on the second pass the null check at the top of the loop proves the
        // negative button requested nothing.
        for ( int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE } )
        {
            assertNull( shadowOf( gallery ).getLastRequestedPermission() );
            gallery.onContextItemSelected( longPress( gallery, 0 ).getItem( 0 ) );
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals( gallery.getString( R.string.file_save_permission_request ),
                    ( (TextView) dialog.findViewById( android.R.id.message ) ).getText().toString() );
            dialog.getButton( button ).performClick();
            // Runs any work the click posted to the main looper before the next check.
            ShadowLooper.idleMainLooper();
        }
        // Only the positive button's pass leaves a request, with code 2.
        assertEquals( 2, shadowOf( gallery ).getLastRequestedPermission().requestCode );
    }

    @Test
    public void withNoAppForTheChooserThePickerOpens() throws Exception
    {
        shadowOf( app ).grantPermissions( WRITE_EXTERNAL_STORAGE );
        // With activity checking on, an intent that no registered activity resolves cannot start,
        // so the chooser fails here.
        shadowOf( app ).checkActivities( true );
        // Registers the one activity that answers SET_WALLPAPER in the default category, making
        // the picker the only screen that can open.
        ComponentName picker = new ComponentName( "android", "Picker" );
        shadowOf( app.getPackageManager() ).addActivityIfNotPresent( picker );
        IntentFilter filter = new IntentFilter( Intent.ACTION_SET_WALLPAPER );
        filter.addCategory( Intent.CATEGORY_DEFAULT );
        shadowOf( app.getPackageManager() ).addIntentFilterForActivity( picker, filter );
        Activity gallery = Start.launch();
        gallery.onContextItemSelected( longPress( gallery, 0 ).getItem( 0 ) );
        // The started intent must be SET_WALLPAPER, the action WallpaperSupport.showPicker sends.
        assertEquals( Intent.ACTION_SET_WALLPAPER, shadowOf( gallery ).getNextStartedActivity().getAction() );
    }

    @Test
    public void beforeTheChooserTheWallpaperIsSetDirectlyAndToldOnce() throws Exception
    {
        shadowOf( app ).grantPermissions( WRITE_EXTERNAL_STORAGE );
        Activity gallery = Start.launch();
        // A wallpaper change the app did not make must not show a toast.
        app.sendBroadcast( new Intent( Intent.ACTION_WALLPAPER_CHANGED ) );
        ShadowLooper.idleMainLooper();
        assertEquals( 0, ShadowToast.shownToastCount() );

        // CUPCAKE is below ECLAIR, so WallpaperSupport.hasWallpaperChooser is false during this
        // one call and the photo must be set directly; the level is reset straight after so
        // nothing else runs at the old level.
        ReflectionHelpers.setStaticField( Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.CUPCAKE );
        gallery.onContextItemSelected( longPress( gallery, 1 ).getItem( 0 ) );
        ReflectionHelpers.setStaticField( Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM );
        // No chooser or other activity starts; instead the system wallpaper becomes the 240 px
        // wide photo 1.
        assertNull( shadowOf( gallery ).getNextStartedActivity() );
        assertEquals( 240, shadowOf( WallpaperManager.getInstance( app ) ).getBitmap( WallpaperManager.FLAG_SYSTEM ).getWidth() );
        // Two change broadcasts after one direct set must give exactly one toast.
        app.sendBroadcast( new Intent( Intent.ACTION_WALLPAPER_CHANGED ) );
        app.sendBroadcast( new Intent( Intent.ACTION_WALLPAPER_CHANGED ) );
        ShadowLooper.idleMainLooper();
        assertEquals( 1, ShadowToast.shownToastCount() );
        assertEquals( "Wallpaper set", ShadowToast.getTextOfLatestToast() );
    }

    @Test
    public void wallpaperIsUnsupportedOnTheFirstKindleFireAlone()
    {
        // The default test device is not that model; setting both the manufacturer and the model
        // flips the result.
        assertFalse( DeviceSupport.isWallpaperUnsupported() );
        ShadowBuild.setManufacturer( "Amazon" );
        ShadowBuild.setModel( "Kindle Fire" );
        assertTrue( DeviceSupport.isWallpaperUnsupported() );
    }

    /**
     * Takes position as an index into the grid's attached child views, not as an adapter position.
     */
    private static ImageView thumbnail( RecyclerView grid, int position )
    {
        return grid.getChildAt( position ).findViewById( R.id.thumbnail );
    }

    /**
     * Fills a fresh context menu the way a long press on the tile would, without touch events, so
     * tests can read its items and pass one to onContextItemSelected.
     */
    private static ContextMenuBuilder longPress( Activity gallery, int position )
    {
        ContextMenuBuilder menu = new ContextMenuBuilder( gallery );
        ( (RecyclerView) gallery.findViewById( R.id.recycler ) ).getChildAt( position ).createContextMenu( menu );
        return menu;
    }

    /**
     * Where the tests expect saved wallpapers: a Kitten Wallpaper folder inside the public
     * Pictures directory.
     */
    private static File saved( String name )
    {
        return new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ),
                "Kitten Wallpaper/" + name );
    }

    /**
     * Reads the raw bytes of the indexed photo from the same asset path Gallery94051_Content
     * opens, for byte-for-byte comparison with saved files.
     */
    private byte[] photo( int index ) throws Exception
    {
        String name = app.getResources().getStringArray( R.array.Gallery94051_photo_files )[ index ];
        try ( InputStream in = app.getAssets().open( "Gallery94051/gallery_0/" + name ) )
        {
            return in.readAllBytes();
        }
    }
}
