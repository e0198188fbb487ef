/*
 * Writes files by name and gives a Uri for the same name afterwards.
 */
package com.cyririx.util;

import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A place that named files can be written to, and whose files can be named by a Uri.
 */
public interface StorageTarget
{
    OutputStream openStream(String name) throws IOException;

    Uri getUri(String name);
}
