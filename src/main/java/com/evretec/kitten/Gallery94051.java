/*
 * Shows a grid of square thumbnails for a list of bundled asset photos and lets the user open a
 * photo's detail screen, set it as wallpaper, or share it. onCreate sizes the tiles from the
 * display and attaches PhotoAdapter, whose ThumbnailHolder reports taps through onPhotoClick and
 * builds the long-press menu from the static wallpaperEnabled and shareEnabled flags. A wallpaper
 * menu choice first checks write-storage permission and keeps the position in pendingItemId so
 * onRequestPermissionsResult can resume it. setWallpaper then either streams the asset straight to
 * WallpaperManager, or copies it into a public Pictures folder, registers it with MediaStore and
 * offers it through an attach-data chooser. The wallpaperPending flag, set before a direct write,
 * lets the registered WallpaperReceiver show a success toast only for changes this screen started.
 */
package com.evretec.kitten;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery94051 extends AndromoActivity
        implements PhotoClickListener
{
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; the
     * rationale-dialog path reads the same value back through pendingRequestCode.
     */
    private static final int PERMISSION_CODE_SET_WALLPAPER = 2;

    /**
     * Static, so it is fixed once per process from DeviceSupport and shared with the static
     * ThumbnailHolder, which reads it to decide whether long-press menus exist at all.
     */
    private static boolean wallpaperEnabled = !DeviceSupport.isWallpaperUnsupported();
    /**
     * While this is false, the share entry is never added to the context menu and case 3 of
     * onContextItemSelected does nothing.
     */
    private static boolean shareEnabled = false;
    /**
     * Shared by all instances of this screen; isParentReachable asks it whether a parent can be
     * navigated to.
     */
    private static AndromoActivity.ParentNavigation parentNavigation = new AndromoActivity.ParentNavigation();

    PhotoAdapter adapter;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;

    /**
     * -1 means not read yet; onCreate fills it from SettingsReader.
     */
    int configValue = -1;

    private int selectedIndex = -1;
    /**
     * Set true just before a direct WallpaperManager write and cleared on failure or by
     * WallpaperReceiver after its toast, so wallpaper changes made elsewhere raise no toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Registered in onCreate and unregistered in onDestroy; being final, the same instance serves
     * both calls.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Read later by the rationale dialog's listener when the user taps OK, so it must be set
     * before the dialog is shown.
     */
    int pendingRequestCode;
    /**
     * Photo position remembered across the permission request, so onRequestPermissionsResult sets
     * the same photo the user long-pressed.
     */
    private int pendingItemId;

    /**
     * Tile side in pixels, computed in onCreate and handed to PhotoAdapter.
     */
    private int itemWidth = 0;
    private int spanCount = 0;
    /**
     * Layout choice read in onCreate: 0 gives a vertical list, 1 a spaced grid, and any other
     * value falls back to a list.
     */
    private int layoutType = 1;

    /**
     * Creates a 'shared' file using the asset referred to by assetUri and returns the Uri for it.
     */
    private Uri saveWallpaperFile( int index, boolean setAsWallpaper )
    {
        // getPhotoPath returns "" when no path was built; that gives a null photoUri and the
        // method returns null without writing anything.
        String assetUri = getPhotoPath( index );
        Uri photoUri = !"".equals( assetUri ) ? Uri.parse( assetUri ) : null;
        Uri sharedFileUri = null;

        if ( photoUri != null )
        {
            String assetName = photoUri.getLastPathSegment();
            String fileName;
            // The extension keeps its dot, so an asset named "kitten3.jpg" gives ".jpg".
            String fileExt = assetName.substring( assetName.lastIndexOf( "." ) );
            // For a wallpaper the base name is always "wallpaper", so repeated saves become
            // wallpaper.jpg, wallpaper1.jpg and so on through uniqueFileName.
            if ( setAsWallpaper )
            {
                if ( assetName != null && !"".equals( assetName ) )
                {
                    fileExt = assetName.substring( assetName.lastIndexOf( "." ) );
                    fileName = "wallpaper";
                }
                else
                {
                    fileName = "wallpaper";
                    fileExt = ".jpg";
                }
            }
            else
            {
                if ( assetName == null || "".equals( assetName ) )
                {
                    fileName = "image";
                    fileExt = ".jpg";
                }
                else
                {
                    fileName = assetName;
                }
            }

            // Save the file to the public Pictures folder
            File pictureDir = null;
            // FROYO and later expose the public Pictures directory directly; older versions build
            // the same path by hand from the external storage root, and both end in a "Kitten
            // Wallpaper" subfolder.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO )
            {
                pictureDir = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ),
                        File.separator + "Kitten Wallpaper" );
            }
            else
            {
                pictureDir = new File( Environment.getExternalStorageDirectory() + File.separator + "Pictures" +
                        File.separator + "Kitten Wallpaper" );
            }

            // The mkdirs result is ignored; if the folder cannot be made, the FileOutputStream in
            // copyAsset throws an IOException that the catch below logs.
            if ( !pictureDir.exists() )
            {
                //noinspection ResultOfMethodCallIgnored
                pictureDir.mkdirs();
            }

            // Create a 'unique' name for the file and save it to the folder
            String parentUri = pictureDir.getAbsolutePath();
            String saveUri = parentUri != null ? Gallery94051.uniqueFileName( parentUri, fileName, fileExt ) : null;
            sharedFileUri = saveUri != null ? Uri.parse( saveUri ) : null;
            File sharedFile = sharedFileUri != null ? new File( sharedFileUri.getPath() ) : null;
            if ( sharedFile != null )
            {
                try
                {
                    Resources res = getResources();
                    AssetManager asm = res.getAssets();
                    // openFd needs the asset stored uncompressed in the APK; otherwise it throws,
                    // no file is written, and getMediaUri later returns null for the missing file.
                    AssetFileDescriptor afd = asm.openFd( assetUri );
                    copyAsset( afd, sharedFile );

                    // Tell the media scanner to add the file
                    sendBroadcast( new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sharedFileUri ) );
                }
                catch ( IOException e )
                {
                    e.printStackTrace();
                }
            }
        }

        return sharedFileUri;
    }

    /**
     * Looks up the MediaStore Uri of the given file, inserting the file into the MediaStore
     * if it is not there yet and the file exists.
     */
    private static Uri getMediaUri( Context context, File file )
    {
        String filePath = file.getAbsolutePath();
        // Looks for an image row whose DATA column equals the absolute path; the path is bound as
        // a selection argument, so it needs no quoting.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null );
        if ( cursor != null && cursor.moveToFirst() )
        {
            // Only the first matching row is used, and the cursor is closed before returning.
            int id = cursor.getInt( cursor.getColumnIndex( MediaStore.Images.Media._ID ) );
            cursor.close();
            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // A row id of 42, for example, gives EXTERNAL_CONTENT_URI with "/42" appended.
            return Uri.withAppendedPath( baseUri, String.valueOf( id ) );
        }
        else
        {
            if ( cursor != null )
            {
                cursor.close();
            }
            // A missing row with an existing file inserts a new MediaStore entry for it. A missing
            // row with no file yields null, and the chooser is then skipped.
            if ( file.exists() )
            {
                ContentValues values = new ContentValues();
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
                {
                    // From Q on, MediaStore refuses a written DATA column to apps without legacy
                    // storage: the entry is named by the file's name and folder instead.
                    values.put( MediaStore.Images.Media.DISPLAY_NAME, file.getName() );
                    // Only the parent folder's name is kept, so a file saved above lands under
                    // "Pictures/Kitten Wallpaper".
                    values.put( MediaStore.Images.Media.RELATIVE_PATH,
                            Environment.DIRECTORY_PICTURES + File.separator + file.getParentFile().getName() );
                }
                else
                {
                    // Before Q the new entry is tied to the file by its absolute path.
                    values.put( MediaStore.Images.Media.DATA, filePath );
                }
                // insert returns the new row's content Uri, or null if the provider refuses the
                // row.
                return context.getContentResolver().insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values );
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * Given a parent folder, a base file name, and a base file extension, returns a file Uri that doesn't
     * collide with any existing file in that folder, appending a counter to the name if needed.
     */
    private static String uniqueFileName( String parentFolder, String fileName, String fileExt )
    {
        // Tries the plain name first, then appends 1, 2, 3 and so on before the extension until no
        // file with that name exists in the folder.
        String uniqueName = fileName + fileExt;
        File testFile = new File( parentFolder, uniqueName );
        int baseIndex = 0;
        // If wallpaper.jpg and wallpaper1.jpg already exist, the loop stops at wallpaper2.jpg.
        while ( testFile.exists() )
        {
            baseIndex++;
            uniqueName = fileName + baseIndex + fileExt;
            testFile = new File( parentFolder, uniqueName );
        }

        return "file://" + parentFolder + File.separator + uniqueName;
    }

    /**
     * Copies the given AssetFileDescriptor to the local target file.
     */
    private static void copyAsset( AssetFileDescriptor asset, File target ) throws IOException
    {
        InputStream in = null;
        OutputStream out = null;

        try
        {
            // Copies in 8 KB chunks; read returns -1 at end of stream, and the last chunk may be
            // shorter, so only len bytes are written each time.
            byte[] buf = new byte[8192];
            in = new BufferedInputStream( asset.createInputStream() );
            out = new BufferedOutputStream( new FileOutputStream( target ) );

            int len;
            while ( ( len = in.read( buf ) ) != -1 )
            {
                out.write( buf, 0, len );
            }
        }
        catch ( IOException e )
        {
            e.printStackTrace();
            // Logged and rethrown, so saveWallpaperFile's own catch also sees the failure.
            throw e;
        }
        finally
        {
            // Closing out also flushes the BufferedOutputStream, so the final partial buffer
            // reaches the file only here.
            try
            {
                if ( in != null )
                {
                    in.close();
                }
                if ( out != null )
                {
                    out.close();
                }
            }
            catch ( IOException e )
            {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Builds the asset path for the photo at index by prefixing the gallery folder, so "a.jpg"
     * becomes "Gallery94051/gallery_0/a.jpg"; index must lie within the resource array.
     */
    private String getPhotoPath( int index )
    {
        String assetUri = "";

        // Reads photo_files, while the adapter lists thumbnails from photo_index_files; grid
        // positions index into both, so the two arrays must line up entry for entry.
        String photoUriArray[] = this.getResources().getStringArray( R.array.Gallery94051_photo_files );
        if ( photoUriArray[ index ] != "" )
        {
            assetUri += "Gallery94051/gallery_0/";
            assetUri += photoUriArray[ index ];
        }

        return assetUri;
    }

    /**
     * Does nothing while wallpaperEnabled is false.
     */
    private void setWallpaper( int index )
    {
        if ( wallpaperEnabled )
        {
            // From GINGERBREAD on a chooser is always assumed; below it WallpaperSupport decides,
            // so the direct write runs only on older devices without a chooser.
            boolean hasWallpaperChooser = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ||
                    WallpaperSupport.hasWallpaperChooser();
            if ( !hasWallpaperChooser )
            {
                String assetUri = getPhotoPath( index );
                if ( assetUri != "" )
                {
                    try
                    {
                        // Set before the write so the receiver's toast covers this change; cleared
                        // again if opening or writing throws.
                        wallpaperPending = true;
                        Resources res = this.getResources();
                        AssetManager asm = res.getAssets();
                        InputStream is = asm.open( assetUri );
                        WallpaperManager wm = WallpaperManager.getInstance( this );
                        // setStream reads the whole stream and replaces the current system
                        // wallpaper; the app needs the SET_WALLPAPER permission for it.
                        wm.setStream( is );
                        is.close();
                        getActivityTitleForAnalytics();
                    }
                    catch ( IOException e )
                    {
                        wallpaperPending = false;
                        Toast.makeText( this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else
            {
                setWallpaperViaChooser( index );
            }
        }
    }

    /**
     * Saves a copy of the photo to public storage, resolves its MediaStore Uri and offers it
     * through an ACTION_ATTACH_DATA chooser; the assignment inside the condition keeps assetUri
     * for the fallback below.
     */
    private void setWallpaperViaChooser( int index )
    {
        String setAsStr = getString( R.string.set_as_chooser_title );
        String assetUri;

        if ( wallpaperEnabled && ( assetUri = getPhotoPath( index ) ) != "" )
        {
            // wallpaperEnabled is true inside this branch, so the "wallpaper" file name is chosen.
            Uri sharedFileUri = saveWallpaperFile( index, wallpaperEnabled );
            // Replaces the file Uri with a MediaStore content Uri that receiving apps can open
            // under the granted permissions; a null result skips the chooser entirely.
            sharedFileUri = getMediaUri( this, new File( sharedFileUri.getPath() ) );
            if ( sharedFileUri != null )
            {
                Intent intent = new Intent( Intent.ACTION_ATTACH_DATA );
                intent.setDataAndType( sharedFileUri, "image/*" );
                intent.putExtra( "mimeType", "image/*" );
                // Lets the app picked in the chooser read and write the image through the content
                // Uri.
                intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );

                // Let the user pick the app that sets the image
                final Intent chooserIntent = Intent.createChooser( intent, setAsStr );
                // NEW_TASK starts the chooser in its own task.
                chooserIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

                getActivityTitleForAnalytics();
                try
                {
                    // If no activity can take the chooser, the fallbacks below try the support
                    // picker and then a direct write.
                    startActivity( chooserIntent );
                }
                catch ( ActivityNotFoundException e )
                {
                    // No app handles the chooser; use the wallpaper support helper if it can,
                    // otherwise set the wallpaper directly
                    if ( WallpaperSupport.canShowPicker() )
                    {
                        WallpaperSupport.showPicker( this );
                    }
                    else
                    {
                        try
                        {
                            if ( assetUri != "" )
                            {
                                try
                                {
                                    // Same direct path as in setWallpaper: flag first, cleared and
                                    // a toast shown if the asset cannot be written.
                                    wallpaperPending = true;
                                    InputStream is = getResources().getAssets().open( assetUri );
                                    WallpaperManager.getInstance( this ).setStream( is );
                                    is.close();
                                    getActivityTitleForAnalytics();
                                }
                                catch ( IOException ioe )
                                {
                                    wallpaperPending = false;
                                    Toast.makeText( this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG ).show();
                                }
                            }
                        }
                        catch ( NullPointerException npe )
                        {
                            // Ignored
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up the detail activity by name at run time, so a missing class is ignored instead of
     * crashing; the tapped position travels as the "index_position" extra.
     */
    @Override
    public final void onPhotoClick( int position )
    {
        try
        {
            Class contentClass = Class.forName( "com.evretec.kitten.Gallery94051_Content" );
            Intent intent = new Intent( this, contentClass );
            // CLEAR_TOP brings an existing detail activity forward and closes anything above it
            // rather than stacking another copy.
            intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            intent.putExtra( "index_position", position );
            ActivityStarter.start( this, intent );
        }
        catch ( ClassNotFoundException e )
        {
            // No detail activity to open
        }
    }

    /* Begin AndromoActivity implementation */
    @Override
    protected void setContentView()
    {
        setContentView( R.layout.photo_index_main );
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Name reported to analytics; it reuses the toolbar title string.
        return getString(R.string.Gallery94051_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed screen type reported to analytics.
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of possible parent screens come from a resource array.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity() {
        // Marks this as an index screen, not a detail screen.
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentNavigation.isReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    /* End AndromoActivity implementation */

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the adapter position set in onCreateContextMenu, and the group id
        // picks the action: 1 for wallpaper, 3 for share.
        final int photoPosition = item.getItemId();
        // -1 is RecyclerView.NO_POSITION, returned by getAdapterPosition for a holder that is not
        // bound; such items go to the superclass.
        if ( photoPosition == -1 )
        {
            return super.onContextItemSelected( item );
        }

        switch ( item.getGroupId() )
        {
            case 1:
                // Show the wallpaper chooser for this photo
                if ( wallpaperEnabled )
                {
                    // Stored before any permission request, because the grant arrives later in
                    // onRequestPermissionsResult or through the dialog listener.
                    pendingRequestCode = PERMISSION_CODE_SET_WALLPAPER;
                    pendingItemId = photoPosition;
                    if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) !=
                            PackageManager.PERMISSION_GRANTED )
                    {
                        // True after the user has already declined once; the dialog explains the
                        // need for storage before asking again.
                        if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
                        {
                            final String message = getString(R.string.file_save_permission_request);
                            final DialogInterface.OnClickListener onGrantPermissionListener = new DialogInterface.OnClickListener() {
                                public void onClick( DialogInterface dialog, int id )
                                {
                                    // Request the permission when the user accepts
                                    if ( id == DialogInterface.BUTTON_POSITIVE )
                                    {
                                        ActivityCompat.requestPermissions( Gallery94051.this , new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode );
                                    }
                                    // Else, do nothing
                                }
                            };
                            // Both buttons share one listener, and only BUTTON_POSITIVE triggers
                            // the request, so Cancel leaves the wallpaper unset.
                            new AlertDialog.Builder( this )
                                    .setMessage( message )
                                    .setPositiveButton( android.R.string.ok, onGrantPermissionListener )
                                    .setNegativeButton( android.R.string.cancel, onGrantPermissionListener )
                                    .create()
                                    .show();
                        } else {
                            // No explanation needed, we can request the permission.
                            ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSION_CODE_SET_WALLPAPER );

                            // PERMISSION_CODE_SET_WALLPAPER is an
                            // app-defined int constant. The callback method gets the
                            // result of the request.
                        }
                    }
                    else
                    {
                        // Permission has already been granted
                        this.setWallpaper( pendingItemId );
                    }
                }

                break;

            // onCreateContextMenu never adds group 2, so this case is not reached from the
            // thumbnails.
            case 2:
                // Delete not supported

                break;

            case 3:
                // Share the image with other apps installed on the device
                if ( shareEnabled )
                {
                    Intent shareIntent = null;
                    if ( shareEnabled )
                    {
                        shareIntent = new Intent( Intent.ACTION_SEND );
                        shareIntent.setType( "image/jpeg" );

                        Uri imageToShare = null;
                        String photoPath = "";
                        String photoUri = "";

                        photoPath = getPhotoPath( photoPosition );
                        if ( photoPath != "" )
                        {
                            // Points at an app content provider with the asset path appended, such
                            // as ".../Gallery94051/gallery_0/a.jpg", so sharing copies nothing to
                            // storage.
                            photoUri = "content://com.evretec.kitten.provider.FileAssetProvider/" + photoPath;
                            imageToShare = Uri.parse( photoUri );
                            shareIntent.putExtra( Intent.EXTRA_STREAM, imageToShare );
                            // Wrapped in a chooser so the user picks the target app each time.
                            shareIntent = Intent.createChooser( shareIntent, getString( R.string.share_using ) );
                        }
                        else
                        {
                            shareIntent = null;
                        }
                    }

                    if ( shareIntent != null )
                    {
                        startActivity( shareIntent );
                    }
                }

                break;

            default:
                return super.onContextItemSelected( item );
        }

        // Groups 1 to 3 are reported as handled even when their action did nothing.
        return true;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        IntentFilter wallpaperFilter = new IntentFilter( Intent.ACTION_WALLPAPER_CHANGED );
        // Paired with unregisterReceiver in onDestroy, which keeps the receiver tied to this
        // activity's lifetime.
        registerReceiver( wallpaperReceiver, wallpaperFilter );

        // Obtain a setting value that we will need later
        if ( configValue == -1 )
        {
            // configValue starts at -1 in each new instance, so the setting is read once per
            // created activity.
            configValue = SettingsReader.read( this );
        }

        setToolbarTitle( R.string.Gallery94051_activity_title );

        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        if ( recyclerView != null )
        {
            // Size the square tiles so that they fill the screen width
            Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
            // To get a square tile, use the min of the screen width or height, divided by 3
            itemWidth = Math.min( display.getWidth() / 3, display.getHeight() / 3 );
            // A 1080x1920 screen gives itemWidth min(360, 640) = 360 and spanCount 1080 / 360 = 3
            // exactly, so no increment and the width stays 360.
            spanCount = display.getWidth() / itemWidth;
            // Rounds the span count up when the width is not a multiple: 1920x1080 gives itemWidth
            // 360, 1920 / 360 = 5 but 5.33 > 5, so spanCount becomes 6 and the final width 320.
            if ( spanCount < (double) display.getWidth() / itemWidth )
            {
                spanCount++;
            }
            // Recompute to get the real item width with our span count
            itemWidth = display.getWidth() / spanCount;

            // Tells RecyclerView that adapter changes never alter its own size, so it can skip
            // relayout of itself.
            recyclerView.setHasFixedSize( true );
            switch (layoutType)
            {
                case 0:
                    layoutManager = new LinearLayoutManager( this );
                    break;
                case 1:
                    layoutManager = new GridLayoutManager( this, spanCount );
                    break;
                default:
                    layoutManager = new LinearLayoutManager( this );
            }
            recyclerView.setLayoutManager( layoutManager );
            // The activity serves as both the Context and the PhotoClickListener for the adapter.
            adapter = new PhotoAdapter( this, itemWidth, this );

            // For grid view, add some spacing to keep things tidy
            if ( layoutType == 1 )
            {
                recyclerView.addItemDecoration( new SpacingDecoration(this, 4f) );
            }

            recyclerView.setAdapter(adapter);

        }

        // Attempt to load the ad content
        AdLoader.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Repeats the ad load from onCreate into the same layout once the base class signals a
        // delayed load.
        super.onDelayedAdLoad();

        // Attempt to load the ad content
        AdLoader.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Matches the registration in onCreate; unregistering twice or never registering would
        // throw.
        unregisterReceiver( wallpaperReceiver );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult( int requestCode,
                                            String[] permissions, int[] grantResults )
    {
        switch( requestCode )
        {
            // Only the wallpaper request is handled here; other codes go to the superclass.
            case PERMISSION_CODE_SET_WALLPAPER:
            {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    // permission was granted, yay!
                    this.setWallpaper( pendingItemId );
                }
                // A denial or an empty result array, as on a cancelled request, leaves the
                // wallpaper unchanged with no message.
                break;
            }

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Listen for wallpaper changes and report the ones we triggered
     */
    final class WallpaperReceiver extends BroadcastReceiver
    {
        /**
         * Created only by this activity's field initializer; as an inner class it reads and clears
         * the activity's wallpaperPending.
         */
        private WallpaperReceiver() { }

        @Override
        public void onReceive( Context context, Intent intent)
        {
            // Any WALLPAPER_CHANGED broadcast arriving while the flag is set is taken as success
            // for the pending write.
            if ( wallpaperPending )
            {
                Toast.makeText( context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG ).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Static, so it keeps no hidden activity reference; context, tile width and click listener all
     * come through the constructor.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter
    {
        private final LayoutInflater inflater;
        /**
         * Taken from ThumbnailLoader.getInstance in the constructor rather than created here.
         */
        private ThumbnailLoader thumbnailLoader = null;
        Resources resources;
        String photoFiles[];
        private int itemWidth;
        private PhotoClickListener clickListener;

        /**
         * Thumbnail file names; read once in the constructor, and its length is the item count.
         */
        int photoFilesRes = R.array.Gallery94051_photo_index_files;

        final public static class ThumbnailHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener {

            private PhotoClickListener clickListener;
            ImageView thumbnail = null;

            public ThumbnailHolder(View view, int itemWidth, PhotoClickListener clickListener ) {
                super(view);

                this.clickListener = clickListener;
                view.setOnClickListener( this );
                // Reads the outer static flags; when both are false a long press shows no menu at
                // all.
                if ( wallpaperEnabled || shareEnabled )
                {
                    // Context menu for image options
                    view.setOnCreateContextMenuListener( this );
                }
                thumbnail = view.findViewById( R.id.thumbnail );
                if ( thumbnail != null )
                {
                    // Square LayoutParams size each thumbnail to itemWidth by itemWidth; they are
                    // LinearLayout params, matching the thumbnail's parent in the entry layout.
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams( itemWidth, itemWidth );
                    thumbnail.setLayoutParams(param);
                }
            }

            public void onClick( View view ) {
                if ( clickListener != null )
                {
                    // The current adapter position is read at click time, so a recycled holder
                    // reports the photo it is bound to now.
                    final int position = getAdapterPosition();
                    clickListener.onPhotoClick( position );
                }
            }

            /* Shows the photo options when the user long presses a thumbnail */
            public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The position becomes the menu item id and the group id marks the action (1
                // wallpaper, 3 share); onContextItemSelected decodes both.
                final int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if ( wallpaperEnabled ) {
                    menu.add( 1, position, 0, R.string.photo_context_menu_wallpaper );
                }
                if ( shareEnabled ) {
                    menu.add( 3, position, 0, R.string.photo_context_menu_share );
                }
            }
        }

        public PhotoAdapter( Context context, int itemWidth, PhotoClickListener clickListener )
        {
            this.inflater = LayoutInflater.from( context );
            thumbnailLoader = ThumbnailLoader.getInstance( context );

            resources = context.getResources();
            photoFiles = resources.getStringArray( photoFilesRes );

            this.itemWidth = itemWidth;
            this.clickListener = clickListener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType )
        {
            View entry = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);
            return new ThumbnailHolder( entry, itemWidth, clickListener );
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position )
        {
            ThumbnailHolder thumbnailHolder = (ThumbnailHolder) holder;
            if ( thumbnailHolder != null && thumbnailHolder.thumbnail != null )
            {
                // Uses the same folder prefix as getPhotoPath, so thumbnails and full photos live
                // side by side in assets.
                String photoUri = "Gallery94051/gallery_0/" + photoFiles[ position ];
                ThumbnailTask task = new ThumbnailTask( thumbnailHolder.thumbnail, photoUri );
                // The tag records which photo the view is waiting for, and it is cleared when a
                // thumbnail is set right away.
                thumbnailHolder.thumbnail.setTag( photoUri );
                BitmapDrawable thumb = thumbnailLoader.getThumbnail( photoUri, task );
                // A non-null thumbnail is shown immediately; with null, nothing is set here and
                // the view keeps its tag.
                if ( thumb != null )
                {
                    thumbnailHolder.thumbnail.setImageDrawable( thumb );
                    thumbnailHolder.thumbnail.setTag( null );
                }
            }
        }

        @Override
        public int getItemCount()
        {
            // Count comes from photo_index_files, so every position passed to the click and menu
            // handlers is below this length.
            return photoFiles.length;
        }
    }
}
