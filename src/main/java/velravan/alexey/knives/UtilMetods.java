/*
 * Creates and decodes bitmaps, keeping decoded resources in a static cache of soft references.
 * getBitmap first looks for the scaled copy under "resId|width|height", then for the decoded
 * original under "resId|". It decodes the original only when both are gone, then stores the new
 * scaled copy. Every bitmap created here is passed to bitmapsStorage.hackBitmap. A zero dimension
 * is logged and yields null, and exceptions are swallowed.
 */
package velravan.alexey.knives;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.HashMap;

class UtilMetods {

    static Bitmap createBitmap(int w, int h, Bitmap.Config config) {
        Bitmap result = null;
        try {
            // Negative sizes make Bitmap.createBitmap throw, and the empty catch turns that into a
            // null return.
            if (w != 0 && h!=0) {
                result = Bitmap.createBitmap(w, h, config);
                bitmapsStorage.hackBitmap(result);
            }
            else {
                Log.e("UM", "width:" + w + "  height:" + h);
                result = null;
            }
        } catch (Exception e) {}
        return result;
    }

    /**
     * The garbage collector may clear soft references under memory pressure, after which the
     * lookup misses and the bitmap is rebuilt.
     */
    static HashMap<String,  SoftReference<Bitmap>> bitmaps;
    static BitmapsStorage bitmapsStorage;

    static Bitmap getBitmap(Context context, int resId, int width, int height, int rotationDegrees) {
        Bitmap result = null;
        try {
            if (width != 0 && height != 0) {
                if (bitmaps == null)
                    bitmaps = new HashMap<>();
                // For resource 7 at 64x32 the key is "7|64|32"; the same resource at any other
                // size shares the original under "7|".
                SoftReference<Bitmap> sf = bitmaps.get(resId + "|" + width + "|" + height);

                if (sf != null) {
                    result = sf.get();
                }
                if (result == null) {
                    if (bitmapsStorage == null)
                        bitmapsStorage = new BitmapsStorage();
                    SoftReference<Bitmap> sf1 = bitmaps.get(resId + "|");
                    Bitmap preResult = null;
                    if (sf1 != null) {
                        preResult = sf1.get();
                    }
                    int inSampleSize = 1;
                    // On out-of-memory, retry decoding with a growing sample size
                    while (preResult == null) {
                        try {
                            // Sample sizes 1 through 99 are tried before giving up; the decoder
                            // rounds a size down to a power of two, so 2 and 3 decode alike.
                            if (inSampleSize == 100) {
                                Log.e("UM", "preResult==null");
                                return null;
                            }
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = inSampleSize;
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            // A null decode without an error, such as for an XML drawable, gives
                            // null at once, since only OutOfMemoryError raises the sample size.
                            preResult = BitmapFactory.decodeResource(context.getResources(), resId, options);
                            if (preResult != null) {
                                bitmapsStorage.hackBitmap(preResult);
                                // The cached original may be subsampled after an out-of-memory
                                // retry, and later sizes are then scaled from that reduced copy.
                                bitmaps.put(resId + "|", new SoftReference<>(preResult));
                            } else {
                                return null;
                            }

                        } catch (OutOfMemoryError t) {
                            inSampleSize = inSampleSize + 1;
                        }
                    }
                    // Filtered scaling stretches to exactly width by height, whatever the
                    // original's aspect ratio.
                    result = Bitmap.createScaledBitmap(preResult, width, height, true);

                    bitmapsStorage.hackBitmap(result);

                    bitmaps.put(resId + "|" + width + "|" + height, new SoftReference<>(result));
                }
            }
            else {
                Log.e("UM", "width:" + width + "  height:" + height);
                result = null;
            }
        } catch (Exception r) {

        }
        return result;

    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Downsampling starts only when either side is more than three times the requested size,
        // and the smaller ratio divided by 3 becomes the factor. Height 1200 and width 900 against
        // 100 by 100 give ratios 12 and 9, so 9 / 3 = 3. Height 400 and width 100 give ratios 4
        // and 1, so 1 / 3 = 0 and Math.max keeps 1.
        if (height > reqHeight * 3 || width > reqWidth * 3) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = Math.max(1, heightRatio < widthRatio ? heightRatio / 3 : widthRatio / 3);

        }

        return inSampleSize;
    }

}
