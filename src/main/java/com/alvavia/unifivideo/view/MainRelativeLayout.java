package com.alvavia.unifivideo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Root layout of the main menu. Every touch that starts anywhere inside it is reported to the
 * full screen listener as a request to leave full screen; the touch itself still goes on to the
 * child views.
 */
public class MainRelativeLayout extends RelativeLayout {

    private FullScreenListener mFullScreenListener;

    public MainRelativeLayout(Context context) {
        super(context);
    }

    public MainRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFullScreenListener(FullScreenListener listener) {
        mFullScreenListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && mFullScreenListener != null) {
            mFullScreenListener.onRequestFullScreenSize(false);
        }
        // Never steals the touch from the children.
        return false;
    }

    /**
     * Told when the user asks for (true) or leaves (false) the full screen view.
     */
    public interface FullScreenListener {
        void onRequestFullScreenSize(boolean shouldFullScreen);
    }
}
