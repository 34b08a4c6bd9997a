/*
 * Opens one photo asset, picked from the Gallery94051_photo_files array by the intent's
 * index_position extra, and shows it centre-cropped as the screen's only view.
 */
package com.evretec.kitten;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the photo at the intent's index_position, filling the screen.
 */
public class Gallery94051_Content extends AppCompatActivity
{
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        ImageView photo = new ImageView( this );
        photo.setScaleType( ImageView.ScaleType.CENTER_CROP );
        // An absent extra gives 0; an index past the array's end throws.
        int index = getIntent().getIntExtra( "index_position", 0 );
        String photoFile = getResources().getStringArray( R.array.Gallery94051_photo_files )[ index ];
        try
        {
            InputStream in = getAssets().open( "Gallery94051/gallery_0/" + photoFile );
            photo.setImageDrawable( Drawable.createFromStream( in, photoFile ) );
            in.close();
        }
        catch ( IOException e )
        {
            // On an IOException the trace is printed and the empty view is still shown.
            e.printStackTrace();
        }
        setContentView( photo );
    }
}
