// Stand-in for the CMS/ad library's CmsActivity, which can't be had here. It is not the real
// library: it only reports a loaded banner once the screen's content is up, so that a screen's
// banner code runs.
package com.kovacnicaCmsLibrary;

import android.app.Activity;
import android.os.Bundle;

public class CmsActivity extends Activity
{
    @Override
    protected void onPostCreate(Bundle bundle)
    {
        super.onPostCreate(bundle);
        onBannerLoaded("stand-in");
    }

    public void onBannerLoaded(String name)
    {
    }

    public void onBannerFailed(String name)
    {
    }
}
