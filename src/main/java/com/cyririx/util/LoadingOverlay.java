/*
 * Shows a timed loading screen inside a given layout. The constructor reports the start of loading
 * to CmsManager, binds the progress bar and background image, fills the background with a scaled
 * drawable or a fixed color, and starts a countdown that moves the bar. When the countdown ends,
 * or dismiss is called first, CmsManager is told loading finished, the bar animates to full, the
 * layout fades out, and then the layout is hidden and its bitmap recycled. dismissRequested stops
 * the timer's finish from dismissing again, and the screen size found while scaling goes into
 * static fields shared by all instances.
 */
package com.cyririx.util;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.TAPM.Man.Style.Photo.Montage.R;
import com.kovacnicaCmsLibrary.CmsManager;

public class LoadingOverlay
{
    private RelativeLayout layout;
    private ProgressBar progressBar;
    private int progress;
    private int duration;
    /**
     * Milliseconds between ticks; each tick adds this amount to progress, so progress is measured
     * in the same units as duration.
     */
    private int tickInterval;
    private CountDownTimer timer;
    private Bitmap background;
    private ImageView backgroundView;
    private Context context;
    private boolean dismissRequested;
    /**
     * Static and written only by computeScreenSize, so every overlay reads the last size computed;
     * both stay 0 until then.
     */
    public static float screenWidth = 0;
    public static float screenHeight = 0;

    /**
     * With a null layout, every view and the context stay null, so no background is set,
     * startCountdown starts no timer, and the overlay never dismisses on its own.
     */
    public LoadingOverlay(RelativeLayout layout)
    {
        progress = 0;
        duration = 7000;
        tickInterval = 20;
        dismissRequested = false;
        CmsManager.loadingStarted();
        bindViews(layout);

        if(backgroundView != null)
        {
            // A drawable named loading_splash is tried first, then android_v; getIdentifier
            // returns 0 when no such resource exists, which falls through to the fixed color.
            if(context != null && context.getResources().getIdentifier("loading_splash", "drawable", context.getPackageName()) != 0)
                loadBackground("loading_splash");
            else
            if(context != null && context.getResources().getIdentifier("android_v", "drawable", context.getPackageName()) != 0)
                loadBackground("android_v");
            else
                backgroundView.setBackgroundColor(Color.parseColor("#BE000000"));
        }
        startCountdown();
    }

    private void loadBackground(String name)
    {
        background = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(name, "drawable", context.getPackageName()));
        if(background != null)
        {
            computeScreenSize(context);
            // The larger scale factor covers the screen on both axes and overflows the other axis.
            // Example: a 500x1000 bitmap on a 1080x1920 screen gives scales 2.16 and 1.92, so 2.16
            // is used and the result is 1080x2160.
            float scaleWidth = screenWidth / background.getWidth();
            float scaleHeight = screenHeight / background.getHeight();
            float scaleVariable = Math.max(scaleWidth, scaleHeight);
            background = Bitmap.createScaledBitmap(background, (int)(background.getWidth() * scaleVariable), (int)(background.getHeight() * scaleVariable), true);
            backgroundView.setImageBitmap(background);
        } else
        {
            backgroundView.setBackgroundColor(Color.parseColor("#BE000000"));
        }
    }

    private void bindViews(RelativeLayout layout)
    {
        this.layout = layout;
        if(layout != null)
        {
            progressBar = (ProgressBar)layout.findViewById(R.id.loadingProgressBar);
            backgroundView = (ImageView)layout.findViewById(R.id.loadingBackGroundPreview);
            context = layout.getContext();
        }
    }

    private void startCountdown()
    {
        if(progressBar != null && layout != null)
        {
            // The max equals duration, so progress counted in milliseconds fills the bar as the
            // countdown ends.
            progressBar.setMax(duration);
            // swallow touches while the overlay is visible
            layout.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view)
                {
                }
            });
            timer = new CountDownTimer(duration, tickInterval) {

                public void onTick(long millisUntilFinished)
                {
                    // Progress grows by tickInterval for each tick delivered, not from
                    // millisUntilFinished, so it counts delivered ticks; a value past duration is
                    // not applied.
                    progress = progress + tickInterval;
                    if(progress > duration || progressBar == null)
                        return;
                    else
                        progressBar.setProgress(progress);
                }

                public void onFinish()
                {
                    // Skipped once dismiss has been called.
                    if(!dismissRequested)
                        dismiss();
                }
            };
            timer.start();
        }
    }

    public void dismiss()
    {
        // Each call reports loadingFinished. Setting the flag before cancelling the timer keeps a
        // pending onFinish from calling dismiss as well.
        CmsManager.loadingFinished();
        dismissRequested = true;
        if(timer != null)
            timer.cancel();
        if(progressBar != null)
        {
            // Animates from the current progress to max over 300 ms, for example from 3500 to 7000
            // when dismissed halfway, and starts the fade only when it ends.
            ValueAnimator animator = ValueAnimator.ofInt(progressBar.getProgress(), progressBar.getMax());
            animator.setDuration(300L);
            animator.addListener(new android.animation.Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    fadeOut();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animator.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    int mProgress = (Integer) animator.getAnimatedValue();
                    progressBar.setProgress(mProgress);
                }
            });
            animator.start();
        }
        else
            fadeOut();
    }

    private void fadeOut()
    {
        // With a null layout, nothing fades and nothing is released.
        if(layout != null)
        {
            // Fades alpha to 0 over 300 ms at a constant rate; both end and cancel release
            // resources, so the layout is hidden even if the fade is interrupted.
            layout.animate().alpha(0.0F).setDuration(300L).setInterpolator(new LinearInterpolator()).setListener((new android.animation.Animator.AnimatorListener() {

                public void onAnimationStart(Animator animator)
                {
                }

                public void onAnimationEnd(Animator animator)
                {
                    releaseResources();
                }

                public void onAnimationCancel(Animator animator)
                {
                    releaseResources();
                }

                public void onAnimationRepeat(Animator animator)
                {
                }

            })).start();
        }
    }

    private void releaseResources()
    {
        // Removing the touch-swallowing listener and setting GONE lets input reach the views
        // underneath. The background bitmap is recycled once it is hidden.
        layout.setOnClickListener(null);
        layout.setVisibility(View.GONE);
        if(background != null)
        {
            background.recycle();
            background = null;
        }
    }

    /**
     * Stores the default display's width and height from Display.getWidth and getHeight into the
     * static fields, so all instances share the result.
     */
    public void computeScreenSize(Context context)
    {
        WindowManager windowManager = (WindowManager)context.getSystemService(
                Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        Display display = windowManager.getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
    }
}
