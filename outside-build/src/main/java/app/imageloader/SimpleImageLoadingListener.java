package app.imageloader;

import android.graphics.Bitmap;
import android.view.View;

import app.imageloading.LoadFailReason;

/**
 * Implementation of {@link ImageLoadingListener} that does nothing.
 */
public class SimpleImageLoadingListener implements ImageLoadingListener {
    /**
     * Every callback is empty, so a subclass overrides only the stages it cares about.
     */
    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, LoadFailReason failReason) {
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }
}
