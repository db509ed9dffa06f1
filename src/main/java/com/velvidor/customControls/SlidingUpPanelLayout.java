package com.velvidor.customControls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's sliding chat panel; PanelState and PanelSlideListener are the library's.
 */
public class SlidingUpPanelLayout extends com.sothree.slidinguppanel.SlidingUpPanelLayout {

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
