// Stand-in for the CMS/ad library's CmsManager, which can't be had here. It is not the real
// library: it shows no ads and makes no network calls. It logs what the app asks of it (tag
// "CmsManager") and gives a plain placeholder banner that shows the placement name.
package com.kovacnicaCmsLibrary;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class CmsManager
{
    private static final String TAG = "CmsManager";

    public static ViewGroup getBanner(Activity activity, String name)
    {
        Log.i(TAG, "getBanner " + name);
        TextView text = new TextView(activity);
        text.setText("Ad placeholder: " + name);
        text.setTextColor(Color.BLACK);
        text.setBackgroundColor(Color.LTGRAY);
        text.setPadding(16, 16, 16, 16);
        FrameLayout banner = new FrameLayout(activity);
        banner.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return banner;
    }

    public static void showAction(Activity activity, String name)
    {
        Log.i(TAG, "showAction " + name);
    }

    public static void loadingStarted()
    {
        Log.i(TAG, "loadingStarted");
    }

    public static void loadingFinished()
    {
        Log.i(TAG, "loadingFinished");
    }
}
