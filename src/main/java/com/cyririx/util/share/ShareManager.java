/*
 * A process-wide singleton that holds one pending share. share() stores the activity, bitmap and
 * texts, shareWith() picks a target and starts an ACTION_SEND intent, and resume() reports a
 * started share as done. The image travels as a file Uri to share.png in the external cache dir.
 * Every report clears the activity and bitmap, so share() must come before each shareWith(). Only
 * an activity that implements ShareListener hears results.
 */
package com.cyririx.util.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Shares an image with a text through ACTION_SEND, to a named app or through the system chooser.
 * The asking activity is its ShareListener: it hears of a failed share at once, and of a started
 * one when it resumes.
 */
public class ShareManager
{
    public interface ShareListener
    {
        void onShareResult(boolean success, String target);
    }

    private static ShareManager instance;
    private Activity activity;
    private Bitmap bitmap;
    private String link;
    private String message;
    private String title;
    /**
     * Target of the last share sent, or "chooser" for the system chooser. A non-null value means
     * resume() still owes a success report.
     */
    private String started;

    public static synchronized ShareManager getInstance()
    {
        if(instance == null)
            instance = new ShareManager();
        return instance;
    }

    /**
     * Only stores the arguments; nothing is sent until shareWith().
     */
    public void share(Activity activity, Bitmap bitmap, String link, String message, String title)
    {
        this.activity = activity;
        this.bitmap = bitmap;
        this.link = link;
        this.message = message;
        this.title = title;
    }

    /**
     * Sends to the first installed app of packages, or through the chooser when none is named.
     */
    public void shareWith(String packages[])
    {
        // Example: with {"a","b"} and only b installed, b is picked. With neither installed,
        // failure is reported for "a", the first name. An empty array skips the check and leaves
        // target null, which means the chooser.
        String target = null;
        for(String name : packages)
            if(isInstalled(name))
            {
                target = name;
                break;
            }
        if(packages.length > 0 && target == null)
        {
            report(false, packages[0]);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message and link are joined by one space; a null value appears as the text "null"
        // through string concatenation.
        intent.putExtra(Intent.EXTRA_TEXT, message + " " + link);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.setType("text/plain");
        // Without a bitmap the intent stays text/plain. With one, the type becomes image/png and
        // EXTRA_STREAM carries the file Uri.
        if(bitmap != null)
        {
            try
            {
                intent.putExtra(Intent.EXTRA_STREAM, writeImage());
                intent.setType("image/png");
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                // Under the chooser, target is null here, so the listener gets a failure with no
                // target.
                report(false, target);
                return;
            }
        }
        // Recorded before starting, because startActivity gives no outcome. The next resume()
        // counts the share as a success.
        started = target == null ? "chooser" : target;
        if(target != null)
            activity.startActivity(intent.setPackage(target));
        else
            activity.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * Tells the listener once that the share it started is over.
     */
    public void resume()
    {
        if(started != null)
        {
            String target = started;
            // Cleared before reporting, so a second resume(), even one made from inside the
            // listener, reports nothing more.
            started = null;
            report(true, target);
        }
    }

    private boolean isInstalled(String name)
    {
        try
        {
            activity.getPackageManager().getPackageInfo(name, 0);
            return true;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    private Uri writeImage() throws IOException
    {
        // The same name is used for every share, so each write replaces the previous image.
        File file = new File(activity.getExternalCacheDir(), "share.png");
        try(OutputStream out = new FileOutputStream(file))
        {
            // Quality 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private void report(boolean success, String target)
    {
        // The fields are cleared before the callback, so a listener that calls share() again from
        // onShareResult keeps its new values.
        Activity listener = activity;
        activity = null;
        bitmap = null;
        if(listener instanceof ShareListener)
            ((ShareListener)listener).onShareResult(success, target);
    }
}
