/*
 * A StorageTarget backed by one folder, named by the app_name string, in the shared Pictures
 * directory. openStream makes the folder when it is needed, and getUri gives a file Uri for the
 * same name.
 */
package com.cyririx.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.TAPM.Man.Style.Photo.Montage.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stores files in a folder named after the app in the public Pictures directory.
 */
public class MediaStorage implements StorageTarget
{
    private final File folder;

    public MediaStorage(Context context)
    {
        // The folder is fixed at construction and is not created yet.
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name));
    }

    @Override
    public OutputStream openStream(String name) throws IOException
    {
        // mkdirs runs before every write and its result is not checked, so a folder that cannot be
        // made shows up as the FileNotFoundException from the next line.
        folder.mkdirs();
        return new FileOutputStream(new File(folder, name));
    }

    @Override
    public Uri getUri(String name)
    {
        return Uri.fromFile(new File(folder, name));
    }
}
