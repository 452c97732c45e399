/*
 * Adapts an ImageView to the generic view target, so scale mode, size limits and image setting all
 * go through the ImageView API. When the superclass gives no positive maximum size, the limit is
 * read by reflection from ImageView's private max-size fields.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.Field;

import app.core.AppLog;
import app.scale.ScaleMode;

public class ImageViewTarget extends ViewTarget {

	public ImageViewTarget(ImageView target) {
		super(target);
	}

	/**
	 * Derives the scale mode from the ImageView itself, and defers to the superclass once viewRef
	 * yields no view.
	 */
	@Override
	public ScaleMode getSize() {
		ImageView imageView = (ImageView) viewRef.get();
		if (imageView != null) {
			return ScaleMode.fromView(imageView);
		} else {
			return super.getSize();
		}
	}

	@Override
	public int getMaxWidth() {
		// A positive value from the superclass wins, and reflection runs only when it gives zero
		// or less.
		int maxWidth = super.getMaxWidth();

		if (maxWidth <= 0) {
			ImageView imageView = (ImageView) viewRef.get();
			if (imageView != null) {
				maxWidth = readIntField(imageView, "mMaxWidth");
			}
		}

		return maxWidth;
	}

	@Override
	public int getMaxHeight() {
		int maxHeight = super.getMaxHeight();

		if (maxHeight <= 0) {
			ImageView imageView = (ImageView) viewRef.get();
			if (imageView != null) {
				maxHeight = readIntField(imageView, "mMaxHeight");
			}
		}

		return maxHeight;
	}

	/**
	 * Returns 0 when the field lookup or read throws, or when the field holds zero, a negative
	 * value or Integer.MAX_VALUE, so callers see 0 as no limit.
	 */
	private static int readIntField(Object target, String fieldName) {
		int intValue = 0;

		try {
			// The lookup is always on ImageView.class, so target must be an ImageView or a
			// subclass for field.get to succeed.
			Field field = ImageView.class.getDeclaredField(fieldName);
			field.setAccessible(true);

			int fieldValue = (Integer) field.get(target);
			if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
				intValue = fieldValue;
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}

		return intValue;
	}

	@Override
	protected void setBitmapOn(Bitmap bitmap, View view) {
		ImageView imageView = (ImageView) view;
		imageView.setImageBitmap(bitmap);
	}

	@Override
	protected void setDrawableOn(Drawable drawable, View view) {
		ImageView imageView = (ImageView) view;
		imageView.setImageDrawable(drawable);
		// An animation is started right after it is attached, so it plays without the caller
		// starting it.
		if (drawable instanceof AnimationDrawable) {
			((AnimationDrawable) drawable).start();
		}
	}

	@Override
	public ImageView getView() {
		return (ImageView) super.getView();
	}
}
