/*
 * Paints gray separators on top of the list once its rows are drawn, each spanning the list's
 * width minus its padding.
 */
package com.alvavia.unifivideo.fragment.setupDevice.btle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alvavia.unifivideo.R;

/**
 * Draws a one-pixel line under every row of the device list but the last.
 */
class DeviceSeparator extends RecyclerView.ItemDecoration {

    private final Paint mPaint = new Paint();

    DeviceSeparator(Context context) {
        mPaint.setColor(context.getResources().getColor(R.color.gray));
        mPaint.setStrokeWidth(1);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        // Stopping at childCount - 1 skips the last visible child; with three children, lines go
        // under 0 and 1, and none are drawn for zero or one child.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            // Adding translationY keeps the line moving with a row while it animates.
            float y = child.getBottom() + child.getTranslationY();
            canvas.drawLine(left, y, right, y, mPaint);
        }
    }
}
