/*
 * Hosts the share-and-save screen. The first time the window gains focus, it wires five image
 * buttons. Four of them pass the bitmap from getShareBitmap, a store URL, a message and a title to
 * the ShareManager singleton, then name a target package. The fifth saves the bitmap to the
 * gallery after the write-storage permission is confirmed, asked for, or granted via the app
 * settings page, all under request code 102, and runs SaveImageTask off the main thread.
 * lastShareTarget tells onShareResult which failure toast to show, and both finished shares and
 * finished saves then trigger the same CMS action.
 */
package com.cyririx;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.R;
import com.kovacnicaCmsLibrary.CmsActivity;
import com.kovacnicaCmsLibrary.CmsManager;
import com.cyririx.util.MediaScanner;
import com.cyririx.util.MediaStorage;
import com.cyririx.util.StorageTarget;
import com.cyririx.util.share.ShareManager;
import com.cyririx.util.share.ShareManager.ShareListener;

import java.io.IOException;
import java.io.OutputStream;

public class ShareActivity extends CmsActivity
    implements ShareListener
{

    private ImageView facebookButton;
    private ImageView twitterButton;
    private ImageView instagramButton;
    private ImageView shareButton;
    private ImageView saveGalleryButton;
    /**
     * Static, so all instances share it. The buttons set it to 0, 1, 3 or 4, and -1 means no share
     * button has been pressed yet; onShareResult reads it to choose a failure toast.
     */
    public static int lastShareTarget = -1;
    /**
     * Focus changes happen many times, so this flag limits view lookup and listener setup to the
     * first one.
     */
    boolean firstFocus;
    /**
     * True from SaveImageTask.onPreExecute until onSaveResult or onCancelled resets it.
     */
    boolean saving;
    ProgressBar progressBar;
    public ShareActivity()
    {
        firstFocus = true;
        saving = false;
    }

    /**
     * Every share and save path reads its image from this method, which returns null as written
     * here; it is protected, so a subclass can override it.
     */
    protected Bitmap getShareBitmap()
    {
        return null;
    }

    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
    }

    /**
     * Views are looked up here, not in onCreate, and firstFocus is cleared at once so later focus
     * gains do not attach listeners again.
     */
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if(firstFocus)
        {
            progressBar = (ProgressBar)findViewById(R.id.progressBar);
            firstFocus = false;
            facebookButton = (ImageView)findViewById(com.TAPM.Man.Style.Photo.Montage.R.id.facebookImageView);
            facebookButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view)
                {
                    // Each share button records its code before sharing, so a later failure can be
                    // matched to the button that caused it.
                    lastShareTarget = 0;
                    // share() receives the bitmap, a store URL built from this app's package name,
                    // and the message and title strings; shareWith then names the package to share
                    // to.
                    ShareManager.getInstance().share(ShareActivity.this, getShareBitmap(), "http://play.google.com/store/apps/details?id=" + getPackageName(), getString(com.TAPM.Man.Style.Photo.Montage.R.string.message), getString(com.TAPM.Man.Style.Photo.Montage.R.string.title));
                    ShareManager.getInstance().shareWith(new String[] {"com.facebook.katana"});
                }

            });
            twitterButton = (ImageView)findViewById(com.TAPM.Man.Style.Photo.Montage.R.id.twitterImageView);
            twitterButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view)
                {
                    lastShareTarget = 1;
                    ShareManager.getInstance().share(ShareActivity.this, getShareBitmap(), "http://play.google.com/store/apps/details?id=" + getPackageName(), getString(com.TAPM.Man.Style.Photo.Montage.R.string.message), getString(com.TAPM.Man.Style.Photo.Montage.R.string.title));
                    ShareManager.getInstance().shareWith(new String[] {"com.twitter.android"});
                }
            });
            instagramButton = (ImageView)findViewById(com.TAPM.Man.Style.Photo.Montage.R.id.instagramImageView);
            instagramButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view)
                {
                    lastShareTarget = 4;
                    ShareManager.getInstance().share(ShareActivity.this, getShareBitmap(), "http://play.google.com/store/apps/details?id=" + getPackageName(), getString(com.TAPM.Man.Style.Photo.Montage.R.string.message), getString(com.TAPM.Man.Style.Photo.Montage.R.string.title));
                    ShareManager.getInstance().shareWith(new String[] {"com.instagram.android"});
                }
            });
            // Unlike the share buttons, this one leaves lastShareTarget unchanged, so a later
            // share failure toast still reflects the last share button.
            saveGalleryButton = (ImageView)findViewById(com.TAPM.Man.Style.Photo.Montage.R.id.saveGalleryImageView);
            saveGalleryButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view)
                {
                    checkPermissionAndSave();
                }

            });
            shareButton = (ImageView)findViewById(com.TAPM.Man.Style.Photo.Montage.R.id.shareImageView);
            shareButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view)
                {
                    lastShareTarget = 3;
                    ShareManager.getInstance().share(ShareActivity.this, getShareBitmap(), "http://play.google.com/store/apps/details?id=" + getPackageName(), getString(com.TAPM.Man.Style.Photo.Montage.R.string.message), getString(com.TAPM.Man.Style.Photo.Montage.R.string.title));
                    // An empty package array, unlike the one-entry arrays of the other buttons,
                    // names no particular app.
                    ShareManager.getInstance().shareWith(new String[0]);
                }

            });
        }
    }

    /**
     * Reached from checkPermissionAndSave, onRequestPermissionsResult and onActivityResult once
     * the permission is held; the task reads the bitmap again itself.
     */
    public void saveBitmap()
    {
        getShareBitmap();
        startSaveTask();
    }

    public void startSaveTask()
    {
        // From Honeycomb on, execute() runs tasks one at a time on a shared serial executor, so
        // the thread pool is chosen explicitly; the else branch covers older releases.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            (new SaveImageTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[])null);
        else
            (new SaveImageTask()).execute(new Void[] {
                null
            });
    }

    public void checkPermissionAndSave()
    {
        // Request code 102 is also used for the settings round trip, which is checked in
        // onActivityResult.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, 102);
        else
            saveBitmap();
    }

    /**
     * requestCode is not checked, and only grantResults[0] is read, which matches the single
     * permission asked for. An empty array, as a cancelled request can produce, does nothing.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(grantResults.length > 0)
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
                saveBitmap();
            else
            if(grantResults[0] == PackageManager.PERMISSION_DENIED)
                if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(com.TAPM.Man.Style.Photo.Montage.R.string.permission_denied));
                    builder.setMessage(getString(com.TAPM.Man.Style.Photo.Montage.R.string.permission_storage_save));
                    builder.setPositiveButton(getString(com.TAPM.Man.Style.Photo.Montage.R.string.yes), new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialoginterface, int which)
                        {
                            ActivityCompat.requestPermissions(ShareActivity.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, 102);
                        }

                    });
                    builder.setNegativeButton(getString(com.TAPM.Man.Style.Photo.Montage.R.string.no), new android.content.DialogInterface.OnClickListener() {
                        // An empty listener: the dialog just closes and nothing is saved.
                        public void onClick(DialogInterface dialoginterface, int which)
                        {
                        }

                    });
                    builder.show();
                } else
                {
                    AlertDialog.Builder settingsBuilder = new AlertDialog.Builder(this);
                    settingsBuilder.setTitle(getString(com.TAPM.Man.Style.Photo.Montage.R.string.permission_denied));
                    settingsBuilder.setMessage(getString(com.TAPM.Man.Style.Photo.Montage.R.string.permission_storage_save_settings));
                    settingsBuilder.setPositiveButton(getString(com.TAPM.Man.Style.Photo.Montage.R.string.goToSettings), new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialoginterface, int which)
                        {
                            // Opens this app's details page in system settings, where the
                            // permission can be granted by hand.
                            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            // Started for result with code 102, so onActivityResult checks the
                            // permission again when the user comes back.
                            startActivityForResult(intent, 102);
                        }

                    });
                    // A null listener just dismisses the dialog.
                    settingsBuilder.setNegativeButton(getString(com.TAPM.Man.Style.Photo.Montage.R.string.cancel), null);
                    settingsBuilder.show();
                }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // resultCode is ignored; the permission is read again, so saving goes ahead only if it was
        // granted on the settings screen.
        if(requestCode == 102 && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)
            saveBitmap();
    }

    @Override
    public void onShareResult(boolean success, String target)
    {
        // On failure, the toast depends on lastShareTarget: 0, 1 and 4 each show one, while -1, 2,
        // 3 and any other value show nothing. For example, when the plain share button (3) fails,
        // no toast appears, but the CMS action below still runs.
        if(!success)
            switch(lastShareTarget)
            {
            case -1: 
            case 2: 
            case 3: 
            default:
                break;

            case 0:
                Toast.makeText(this, getString(com.TAPM.Man.Style.Photo.Montage.R.string.fb_not_installed), Toast.LENGTH_SHORT).show();
                break;

            case 1:
                Toast.makeText(this, getString(com.TAPM.Man.Style.Photo.Montage.R.string.twitter_not_installed), Toast.LENGTH_SHORT).show();
                break;

            case 4:
                Toast.makeText(this, getString(com.TAPM.Man.Style.Photo.Montage.R.string.instagram_not_installed), Toast.LENGTH_SHORT).show();
                break;
            }
        // Runs whether or not the share succeeded.
        CmsManager.showAction(this, getString(com.TAPM.Man.Style.Photo.Montage.R.string.cms_save_or_share));
    }

    public void onResume()
    {
        super.onResume();
        // Forwards each resume of this screen to the ShareManager singleton.
        ShareManager.getInstance().resume();
    }

    @Override
    public void onBannerLoaded(String name)
    {
        ViewGroup viewgroup;
        // Any earlier banner in adView is removed before this one is added.
        viewgroup = CmsManager.getBanner(this, getString(com.TAPM.Man.Style.Photo.Montage.R.string.cms_banner));
        // A null banner leaves the container exactly as it was.
        if(viewgroup != null)
        {
            RelativeLayout relativelayout = (RelativeLayout)findViewById(com.TAPM.Man.Style.Photo.Montage.R.id.adView);
            if(relativelayout != null)
            {
                relativelayout.removeAllViews();
                relativelayout.addView(viewgroup);
                relativelayout.setVisibility(View.VISIBLE);
                relativelayout.requestFocus();
            }
        }
        // The superclass callback runs after the banner has been placed.
        super.onBannerLoaded(name);
    }

    @Override
    public void onBannerFailed(String name)
    {
        // GONE, so the empty banner slot takes no layout space.
        RelativeLayout relativelayout = (RelativeLayout)findViewById(com.TAPM.Man.Style.Photo.Montage.R.id.adView);
        if(relativelayout != null)
            relativelayout.setVisibility(View.GONE);
    }
    /**
     * A raw AsyncTask, so params and result are typed Object. As an inner class, it reads the
     * activity's progressBar and saving fields and calls getShareBitmap on it.
     */
    public class SaveImageTask extends AsyncTask
    {

        @Override
        protected Object doInBackground(Object params[])
        {
            // params is either null from the thread-pool path or the one-element Void[] from
            // execute(); casting either to Void[] succeeds, and the array is never read.
            return saveImageToGallery((Void[])params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            onSaveResult((Boolean)result);
        }

        protected Boolean saveImageToGallery(Void voids[])
        {
            StorageTarget storagetarget = new MediaStorage(ShareActivity.this);
            String s;
            OutputStream outputstream;
            try
            {
                // The file name is the current time in milliseconds plus .png.
                s = System.currentTimeMillis() + ".png";
                outputstream = storagetarget.openStream(s);
                try
                {
                    // PNG is lossless, so the quality value of 100 has no effect; the stream is
                    // flushed before close runs in finally.
                    getShareBitmap().compress(android.graphics.Bitmap.CompressFormat.PNG, 100, outputstream);
                    outputstream.flush();
                }
                finally
                {
                    // Closed in finally so the stream is released even if compress or flush
                    // throws; an IOException from either, or from close, still reaches the catch
                    // and returns false.
                    outputstream.close();
                }
                // Created only after the file is fully written and closed; the instance is not
                // kept.
                new MediaScanner(ShareActivity.this, storagetarget.getUri(s));
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                // False makes onSaveResult skip the success toast while still hiding the progress
                // bar and showing the CMS action.
                return false;
            }
            return true;
        }

        protected void onPreExecute()
        {
            // onPreExecute runs on the UI thread before doInBackground, so the progress bar can be
            // shown here.
            saving = true;
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        /**
         * Called from onPostExecute on the UI thread; it resets the same state as onCancelled,
         * with the toast shown only when the save succeeded.
         */
        protected void onSaveResult(Boolean success)
        {
            if(success)
                Toast.makeText(ShareActivity.this, getString(com.TAPM.Man.Style.Photo.Montage.R.string.ImageSavedToGalleryMessage), Toast.LENGTH_SHORT).show();
            progressBar.setVisibility(View.GONE);
            progressBar.clearAnimation();
            saving = false;
            CmsManager.showAction(ShareActivity.this, getString(com.TAPM.Man.Style.Photo.Montage.R.string.cms_save_or_share));
        }

        /**
         * Same as onSaveResult without the toast, so a cancelled save still clears saving, hides
         * the bar and shows the CMS action.
         */
        protected void onCancelled()
        {
            progressBar.setVisibility(View.GONE);
            progressBar.clearAnimation();
            saving = false;
            CmsManager.showAction(ShareActivity.this, getString(com.TAPM.Man.Style.Photo.Montage.R.string.cms_save_or_share));
        }

        public SaveImageTask()
        {
        }
    }

}
