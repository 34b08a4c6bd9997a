/*
 * Callback interface with one method, taking a clicked photo's position as an int.
 */
package com.evretec.kitten;

public interface PhotoClickListener
{
    void onPhotoClick( int position );
}
