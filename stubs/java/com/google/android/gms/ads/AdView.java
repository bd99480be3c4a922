// Stand-in for Google Mobile Ads' banner view (not served here, and ad services are not rebuilt):
// an empty frame that never loads an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }
}
