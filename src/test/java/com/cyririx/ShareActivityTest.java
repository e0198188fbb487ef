/*
 * Robolectric tests of MainActivity's share screen, run with native graphics so that bitmaps are
 * really encoded and decoded. Each test starts the activity on a fresh 40x30 PNG in the app cache
 * dir. Calls to CmsManager are counted through their log lines under the CmsManager tag. Fake time
 * on the main looper drives the loading overlay. The share, save and permission paths are driven
 * by clicks, shadow package and permission state, and faked activity results.
 */
package com.cyririx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.TAPM.Man.Style.Photo.Montage.R;
import com.cyririx.util.share.ShareManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareActivityTest
{
    /**
     * The storage permission the save button asks for; tests grant it, or answer its request,
     * through the shadows.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception
    {
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "in.png");
        try(FileOutputStream out = new FileOutputStream(image))
        {
            // A blank image of known size, so the share and save paths can be checked for keeping
            // 40x30.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A share that an earlier test started is still pending in the one ShareManager: end it.
        ShareManager.getInstance().resume();
        // Cleared after the resume above and before the activity starts, so cmsLogs counts only
        // this test's calls.
        ShadowLog.clear();
        // setup() runs create, start, post-create and resume but no window focus, which the tests
        // send themselves where it is needed.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(image))).setup();
        activity = controller.get();
    }

    @Test
    public void overlayFillsThenFadesAndLetsTouchesThrough()
    {
        View overlay = activity.findViewById(R.id.loadingOverlay);
        ProgressBar bar = activity.findViewById(R.id.loadingProgressBar);
        assertNotNull(((ImageView)activity.findViewById(R.id.loadingBackGroundPreview)).getDrawable());
        // While shown, the overlay has a click listener that takes touches; once gone it has none,
        // so touches reach the screen.
        assertTrue(overlay.hasOnClickListeners());
        assertEquals(1, cmsLogs("loadingStarted"));
        // At 3.5 s the bar is partly filled and the overlay is still up; by 8 s in total it is
        // full and gone.
        idle(3500);
        assertTrue(bar.getProgress() > 0 && bar.getProgress() < bar.getMax());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        idle(4500);
        assertEquals(bar.getMax(), bar.getProgress());
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(overlay.hasOnClickListeners());
        assertEquals(1, cmsLogs("loadingFinished"));
    }

    @Test
    public void buttonsAnswerAfterTheFirstFocus()
    {
        int buttons[] = { R.id.facebookImageView, R.id.twitterImageView, R.id.instagramImageView, R.id.shareImageView, R.id.saveGalleryImageView };
        // Before the first focus no button has a listener; one windowFocusChanged(true) then wires
        // all five.
        assertFalse(activity.findViewById(R.id.facebookImageView).hasOnClickListeners());
        controller.windowFocusChanged(true);
        for(int id : buttons)
            assertTrue(activity.findViewById(id).hasOnClickListeners());
    }

    @Test
    public void bannerShowsInAdViewAndFailureHidesIt()
    {
        RelativeLayout adView = activity.findViewById(R.id.adView);
        // Exactly one banner child is expected, from a single getBanner call for the "banner"
        // placement.
        assertEquals(1, adView.getChildCount());
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertEquals(1, cmsLogs("getBanner banner"));
        // Called directly, as the ad library would call it; the banner area must then be GONE.
        activity.onBannerFailed("none");
        assertEquals(View.GONE, adView.getVisibility());
    }

    @Test
    public void missingAppShowsItsToastAndStartsNothing()
    {
        // No package is added to the shadow package manager, so none of these apps counts as
        // installed.
        controller.windowFocusChanged(true);
        int buttons[] = { R.id.facebookImageView, R.id.twitterImageView, R.id.instagramImageView };
        int toasts[] = { R.string.fb_not_installed, R.string.twitter_not_installed, R.string.instagram_not_installed };
        for(int i = 0; i < buttons.length; i++)
        {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            // Each failure adds one save_or_share action: count 1 after the first click, 2 after
            // the second, 3 after the third.
            assertEquals(i + 1, cmsLogs("showAction save_or_share"));
        }
        // Failed shares must start no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installedAppGetsTheImageAndStoreLink()
    {
        // With the package added, ShareManager's getPackageInfo check finds it installed.
        shadowOf(activity.getPackageManager()).addPackage("com.facebook.katana");
        controller.windowFocusChanged(true);
        activity.findViewById(R.id.facebookImageView).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.facebook.katana", sent.getPackage());
        assertEquals("image/png", sent.getType());
        // The stream extra is a file Uri, so its path reads share.png straight back; a width of 40
        // shows it is the test image.
        Bitmap image = BitmapFactory.decodeFile(((Uri)sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(40, image.getWidth());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith(activity.getString(R.string.message)));
        assertTrue(text.endsWith("details?id=" + activity.getPackageName()));
        assertEquals(activity.getString(R.string.title), sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // No toast, because success is reported only on a later resume.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void shareButtonGoesThroughTheChooser()
    {
        controller.windowFocusChanged(true);
        activity.findViewById(R.id.shareImageView).performClick();
        // The share button names no package, so the send intent is wrapped in a chooser intent
        // under EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertNull(sent.getPackage());
        // A failure with a null target, which ShareManager reports when the image write fails
        // under the chooser, must show no toast.
        activity.onShareResult(false, null);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void resumeAfterAStartedShareShowsTheActionOnce()
    {
        shadowOf(activity.getPackageManager()).addPackage("com.twitter.android");
        controller.windowFocusChanged(true);
        // This first pause and resume comes before any share, so it must report nothing.
        controller.pause().resume();
        assertEquals(0, cmsLogs("showAction save_or_share"));
        activity.findViewById(R.id.twitterImageView).performClick();
        controller.pause().resume();
        // Two resumes after the click report only once, because ShareManager clears started on the
        // first.
        controller.pause().resume();
        assertEquals(1, cmsLogs("showAction save_or_share"));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void saveWithPermissionWritesAScannedPng()
    {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        controller.windowFocusChanged(true);
        activity.findViewById(R.id.saveGalleryImageView).performClick();
        // The bar shows while the save runs off the main thread, so it is checked before
        // awaitSaved.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        awaitSaved();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), activity.getString(R.string.app_name));
        File saved[] = folder.listFiles();
        assertEquals(1, saved.length);
        // Any run of digits is accepted as the file name.
        assertTrue(saved[0].getName().matches("\\d+\\.png"));
        Bitmap image = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(40, image.getWidth());
        assertEquals(30, image.getHeight());
        // The saved file's path must reach the media scanner, as MediaScanner passes it from the
        // Uri.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(1, cmsLogs("showAction save_or_share"));
    }

    @Test
    public void saveWithoutPermissionAsksAndAGrantSaves()
    {
        controller.windowFocusChanged(true);
        activity.findViewById(R.id.saveGalleryImageView).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 102 is the request code checked in every permission path, including the settings screen
        // below.
        assertEquals(102, request.requestCode);
        assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);
        // Nothing is saving yet; the bar stays hidden until the request is answered.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        // Granted first, so the shadow permission state agrees with the answer 0, which is
        // PERMISSION_GRANTED.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        answerPermission(0);
        awaitSaved();
    }

    @Test
    public void denialWithRationaleAsksAgainOnYes()
    {
        // With a rationale the screen explains and asks again; without one, the next test expects
        // it to point to app settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        ShadowActivity.PermissionsRequest request = denySave();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_storage_save), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the dialog click left queued on the main looper.
        idle(0);
        // A new request object shows the permission was asked for a second time.
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void denialWithoutRationaleOpensSettingsAndAGrantThereSaves()
    {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        denySave();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_storage_save_settings), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // The app details settings page for this package, started for a result with the same code
        // 102.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
        assertEquals(102, settings.requestCode);
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // Settings returns RESULT_CANCELED, yet a save is expected, so the screen must judge the
        // permission state and not the result code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        awaitSaved();
    }

    /**
     * Shared start of the denial tests: focus, press save and deny with -1 (PERMISSION_DENIED). It
     * returns the first request for later comparison.
     */
    private ShadowActivity.PermissionsRequest denySave()
    {
        controller.windowFocusChanged(true);
        activity.findViewById(R.id.saveGalleryImageView).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        answerPermission(-1);
        return request;
    }

    /** Answers the pending permission request as the system does. */
    private void answerPermission(int result)
    {
        // requestPermissions goes out as an activity started for a result. Replying with the names
        // and results extras delivers onRequestPermissionsResult.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { STORAGE })
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result });
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
    }

    /** Waits for the save task and runs its result on the main thread; expects the saved toast. */
    private void awaitSaved()
    {
        View progressBar = activity.findViewById(R.id.progressBar);
        // Up to 1000 rounds of 10 ms, about 10 s, because the save runs on another thread. Each
        // round idles the main looper so the posted result can hide the bar.
        for(int i = 0; i < 1000 && progressBar.getVisibility() == View.VISIBLE; i++)
        {
            try { Thread.sleep(10); } catch(InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the bar never hides, the loop stops after about 10 s and this check fails for want of
        // the toast.
        assertEquals(activity.getString(R.string.ImageSavedToGalleryMessage), ShadowToast.getTextOfLatestToast());
    }

    private void idle(long millis)
    {
        // Advances fake time and runs everything due by then, including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private long cmsLogs(String message)
    {
        // Counts exact message matches only, so for example "showAction save_or_share" is not
        // confused with other placements.
        return ShadowLog.getLogsForTag("CmsManager").stream().filter(log -> log.msg.equals(message)).count();
    }
}
