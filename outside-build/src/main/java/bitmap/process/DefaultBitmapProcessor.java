/*
 * Passes the bitmap straight to the target unchanged and ignores the request, making it the
 * simplest processor.
 */
package bitmap.process;

import android.graphics.Bitmap;

import app.image.ImageTarget;
import request.ImageRequest;

public final class DefaultBitmapProcessor implements BitmapProcessor {

	@Override
	public void process(Bitmap bitmap, ImageTarget imageTarget, ImageRequest request) {
		
		imageTarget.setBitmap(bitmap);
	}

}
