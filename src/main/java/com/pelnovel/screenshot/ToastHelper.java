package com.pelnovel.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

class ToastHelper {
    static void showToast(Context context, Bitmap image, String message, int duration) {
        Toast toast = Toast.makeText(context, message, duration);
        // The default toast view, where there is one, is a LinearLayout: index 0 puts the image to
        // the left of the message. Apps targeting API 30+ get no default view: the message shows alone.
        if(image != null && toast.getView() != null) {
            LinearLayout toastLayout = (LinearLayout)toast.getView();
            toastLayout.setOrientation(LinearLayout.HORIZONTAL);
            ImageView imageView = new ImageView(context);
            // 60dp square; at density 3.0 this is 180px.
            int sizeInPixel = Math.round(60 * context.getResources().getDisplayMetrics().density);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(sizeInPixel, sizeInPixel));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageBitmap(image);
            toastLayout.addView(imageView, 0);
        }
        toast.show();
    }
}
