package stubs.device;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the phone's face detector (a device part Robolectric lacks), registered with
 * shadows= in robolectric.properties. Its rule: the picture's top-left pixel is the background;
 * the pixels that clearly differ from it are the face. When they cover at least 2% of the picture,
 * one face is reported at their centre, with eyes a third of their width apart; a picture of one
 * colour has no face.
 */
@Implements(FaceDetector.class)
public class ShadowFaceDetector {

	private static final int COLOUR_DISTANCE = 60;

	@RealObject
	private FaceDetector realDetector;

	private int maxFaces;

	@Implementation
	protected void __constructor__(int width, int height, int maxFaces) {
		this.maxFaces = maxFaces;
	}

	@Implementation
	protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
		if (maxFaces < 1 || faces.length < 1) {
			return 0;
		}
		int background = bitmap.getPixel(0, 0);
		long sumX = 0, sumY = 0, count = 0;
		int minX = Integer.MAX_VALUE, maxX = -1, samples = 0;
		for (int y = 0; y < bitmap.getHeight(); y += 2) {
			for (int x = 0; x < bitmap.getWidth(); x += 2) {
				samples++;
				if (distance(bitmap.getPixel(x, y), background) > COLOUR_DISTANCE) {
					sumX += x;
					sumY += y;
					count++;
					minX = Math.min(minX, x);
					maxX = Math.max(maxX, x);
				}
			}
		}
		if (count * 50 < samples) {
			return 0;
		}
		FaceDetector.Face face = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
				ClassParameter.from(FaceDetector.class, realDetector));
		ReflectionHelpers.setField(face, "mConfidence", 0.9f);
		ReflectionHelpers.setField(face, "mMidPointX", (float) sumX / count);
		ReflectionHelpers.setField(face, "mMidPointY", (float) sumY / count);
		ReflectionHelpers.setField(face, "mEyesDist", Math.max(2f, (maxX - minX + 1) / 3f));
		faces[0] = face;
		return 1;
	}

	private static int distance(int a, int b) {
		return Math.abs(((a >> 16) & 0xff) - ((b >> 16) & 0xff))
				+ Math.abs(((a >> 8) & 0xff) - ((b >> 8) & 0xff))
				+ Math.abs((a & 0xff) - (b & 0xff));
	}
}
