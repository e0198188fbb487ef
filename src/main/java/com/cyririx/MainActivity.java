/*
 * Shows the share screen inherited from ShareActivity on the image named by the launching intent's
 * data Uri, read through the content resolver. A LoadingOverlay is built on the loadingOverlay
 * layout once the content view is set.
 */
package com.cyririx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.TAPM.Man.Style.Photo.Montage.R;
import com.cyririx.util.LoadingOverlay;

import java.io.IOException;
import java.io.InputStream;

/**
 * The launcher: the share screen on the image that the intent's data Uri names, under the
 * loading overlay.
 */
public class MainActivity extends ShareActivity
{
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        // The overlay object is not kept in a field; only its construction on the view is done
        // here.
        new LoadingOverlay((RelativeLayout)findViewById(R.id.loadingOverlay));
    }

    @Override
    protected Bitmap getShareBitmap()
    {
        // An intent with no data Uri gives null here, before openInputStream could be called with
        // null.
        if(getIntent().getData() == null)
            return null;
        try(InputStream in = getContentResolver().openInputStream(getIntent().getData()))
        {
            // decodeStream returns null for bytes it cannot decode. try-with-resources closes the
            // stream on every path, and a missing file throws FileNotFoundException, which the
            // catch below turns into null.
            return BitmapFactory.decodeStream(in);
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
            return null;
        }
    }
}
