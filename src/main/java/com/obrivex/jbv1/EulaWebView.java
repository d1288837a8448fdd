/*
 * WebView that reports when the user has scrolled close to the end of its content, using a
 * threshold passed along with the listener. With no listener set, it behaves as a plain WebView.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

public class EulaWebView extends WebView {
    public interface OnNearBottomListener {
        void onNearBottom(View view);
    }

    public OnNearBottomListener scrollListener = null;
    private int bottomThreshold = 0;

    public EulaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollListener(OnNearBottomListener onNearBottomListener, int bottomThreshold) {
        this.scrollListener = onNearBottomListener;
        this.bottomThreshold = bottomThreshold;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (this.scrollListener != null) {
            // The remaining distance is range minus (top offset + view height). For example, range
            // 2000, height 800 and t 1180 leave 20, which is within a threshold of 25. The
            // listener fires on every scroll change inside that band, not just once.
            if (computeVerticalScrollRange() - (t + getHeight()) <= bottomThreshold) {
                if (this.scrollListener != null) {
                    this.scrollListener.onNearBottom(this);
                }
            }
        }
        // super is called after the check, so the parent still handles every scroll change.
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
