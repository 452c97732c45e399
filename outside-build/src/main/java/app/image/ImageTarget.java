/*
 * Describes a destination for an image: its scale mode, size limits, width, backing view and
 * readiness, plus bitmap and drawable setters reporting a boolean.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.scale.ScaleMode;

public interface ImageTarget {

    ScaleMode getSize();

    int getMaxWidth();

    int getMaxHeight();

    View getView();

    boolean isReady();

    boolean setBitmap(Bitmap bitmap);

    boolean setDrawable(Drawable drawable);

    int getWidth();
}
