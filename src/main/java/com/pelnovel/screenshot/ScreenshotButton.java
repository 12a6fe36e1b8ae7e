/*
 * Builds a circular camera button: a coloured disc inside a white ring, with margins and padding
 * scaled by screen density, placed at the bottom-right of a FrameLayout parent. The constructor
 * must set the FrameLayout layout params before it calls setGravity, because setGravity edits
 * those same params.
 */
package com.pelnovel.screenshot;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

// Creates the screenshot button, contains UI settings only
class ScreenshotButton extends ImageButton {
    
    private static final int BUTTON_IMAGE_RESOURCE = android.R.drawable.ic_menu_camera;
    private static final int BUTTON_BORDER_COLOR = Color.WHITE;
    private static final int BUTTON_BACKGROUND_COLOR = Color.parseColor("#62BCE9");

    public ScreenshotButton(Context context) {
        super(context);

        this.setImageResource(BUTTON_IMAGE_RESOURCE);
        
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Converts 20dp to pixels with rounding. For example, density 1.5 gives 30px on every
        // side.
        int marginPx = (int)Math.round(20 * context.getResources().getDisplayMetrics().density);
        params.topMargin = marginPx;
        params.leftMargin = marginPx;
        params.bottomMargin = marginPx;
        params.rightMargin = marginPx;
        this.setLayoutParams(params);
        
        float scale = context.getResources().getDisplayMetrics().density;

        ShapeDrawable colorShape=new ShapeDrawable( new OvalShape());
        colorShape.getPaint().setColor(BUTTON_BACKGROUND_COLOR);
        colorShape.getPaint().setStyle(Paint.Style.FILL);
        // The paddings truncate instead of rounding. At density 1.5 this is 10px here and 4px for
        // the ring.
        int contentPadding = (int)(7.0f*scale);
        colorShape.setPadding(contentPadding, contentPadding, contentPadding, contentPadding);
        ShapeDrawable borderShape=new ShapeDrawable( new OvalShape());
        borderShape.getPaint().setColor(BUTTON_BORDER_COLOR);
        borderShape.getPaint().setStyle(Paint.Style.FILL);
        int edgePadding = (int)(3.0f*scale);
        borderShape.setPadding(edgePadding, edgePadding, edgePadding, edgePadding);
        // The border is drawn first. By default LayerDrawable insets each later layer by the
        // padding of the layers before it, so the disc sits 3dp inside the white oval. The summed
        // 10dp padding becomes the view's padding and keeps the icon inside the disc.
        Drawable[] drawables = {borderShape, colorShape};
        LayerDrawable layerDrawable = new LayerDrawable(drawables);        
        // setBackground exists only from API 16; older devices need setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            this.setBackground(layerDrawable);
        }
        else {
            this.setBackgroundDrawable(layerDrawable);
        }
        
        this.setGravity(Gravity.BOTTOM|Gravity.RIGHT);
    }
    
    /**
     * Assumes the current layout params are FrameLayout.LayoutParams; any other type fails the
     * cast.
     */
    void setGravity(int gravity){
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)this.getLayoutParams();
        params.gravity = gravity;
    }
}
