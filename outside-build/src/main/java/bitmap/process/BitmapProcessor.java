/*
 * Hook that delivers a decoded bitmap to its target, given the request.
 */
package bitmap.process;

import android.graphics.Bitmap;

import app.image.ImageTarget;
import request.ImageRequest;

public interface BitmapProcessor {
	
	void process(Bitmap bitmap, ImageTarget imageTarget, ImageRequest request);
}
