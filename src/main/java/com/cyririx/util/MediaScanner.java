/*
 * Starts a media-store scan of one file, taken from the path of a file Uri and typed image/png.
 * The constructor does all the work and passes no completion listener.
 */
package com.cyririx.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Hands a saved PNG to the system media scanner, so that the gallery lists it.
 */
public class MediaScanner
{
    public MediaScanner(Context context, Uri uri)
    {
        MediaScannerConnection.scanFile(context, new String[] {
            uri.getPath()
        }, new String[] {
            "image/png"
        }, null);
    }
}
