// Stand-in for the Google Mobile Ads SDK, which no registry here serves; an ad service is not rebuilt.
// loadAd shows a plain grey banner in place of an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View
{
    public AdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void loadAd(AdRequest request)
    {
        setBackgroundColor(Color.GRAY);
    }
}
