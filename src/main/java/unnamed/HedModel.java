package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Edge map for HED corner detection. The trained HED network is not shipped, so this computes a
 * plain edge map in its place: the image is brought to the model's 256x256 input, smoothed so
 * that print and texture fade while a page border stays, and the Sobel gradient magnitude is
 * written out as a grey level (white = strong edge, black = none), the form
 * SmartCropper.hedScan reads.
 */
public class HedModel {

    public static final int INPUT_SIZE = 256;
    /**
     * Gradients weaker than this share of the strongest one are dropped as noise.
     */
    public static final float EDGE_FLOOR = 0.2f;
    /**
     * Gradients below this absolute strength (a step of about 25 grey levels after smoothing) are
     * dropped too, so a blank or evenly lit picture gives an empty map instead of amplified noise.
     */
    public static final float MIN_EDGE = 24f;
    public static final int BLUR_RADIUS = 2;
    public static final int BLUR_PASSES = 2;

    public HedModel(Context context) {
    }

    /**
     * Returns a new 256x256 ARGB_8888 edge map, or null for a null or empty bitmap.
     */
    public Bitmap process(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return null;
        }
        Bitmap input = bitmap;
        if (bitmap.getWidth() != INPUT_SIZE || bitmap.getHeight() != INPUT_SIZE) {
            input = Bitmap.createScaledBitmap(bitmap, INPUT_SIZE, INPUT_SIZE, true);
        }
        int size = INPUT_SIZE;
        int[] pixels = new int[size * size];
        input.getPixels(pixels, 0, size, 0, 0, size, size);
        if (input != bitmap) {
            input.recycle();
        }

        float[] gray = new float[size * size];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            gray[i] = 0.299f * ((c >> 16) & 0xff) + 0.587f * ((c >> 8) & 0xff) + 0.114f * (c & 0xff);
        }
        for (int pass = 0; pass < BLUR_PASSES; pass++) {
            gray = boxBlur(gray, size, BLUR_RADIUS);
        }

        float[] magnitude = new float[size * size];
        float max = 0;
        for (int y = 1; y < size - 1; y++) {
            for (int x = 1; x < size - 1; x++) {
                int i = y * size + x;
                float gx = gray[i - size + 1] + 2 * gray[i + 1] + gray[i + size + 1]
                        - gray[i - size - 1] - 2 * gray[i - 1] - gray[i + size - 1];
                float gy = gray[i + size - 1] + 2 * gray[i + size] + gray[i + size + 1]
                        - gray[i - size - 1] - 2 * gray[i - size] - gray[i - size + 1];
                float m = (float) Math.sqrt(gx * gx + gy * gy);
                magnitude[i] = m;
                if (m > max) {
                    max = m;
                }
            }
        }

        int[] out = new int[size * size];
        for (int i = 0; i < out.length; i++) {
            float v = max > 0 ? magnitude[i] / max : 0;
            int level = (v < EDGE_FLOOR || magnitude[i] < MIN_EDGE) ? 0 : Math.min(255, Math.round(v * 255));
            out[i] = 0xff000000 | (level << 16) | (level << 8) | level;
        }
        Bitmap edges = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        edges.setPixels(out, 0, size, 0, 0, size, size);
        return edges;
    }

    /**
     * Separable box blur with edge clamping.
     */
    private static float[] boxBlur(float[] src, int size, int radius) {
        float[] tmp = new float[src.length];
        float[] dst = new float[src.length];
        int window = radius * 2 + 1;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                float sum = 0;
                for (int k = -radius; k <= radius; k++) {
                    int xx = Math.max(0, Math.min(size - 1, x + k));
                    sum += src[y * size + xx];
                }
                tmp[y * size + x] = sum / window;
            }
        }
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                float sum = 0;
                for (int k = -radius; k <= radius; k++) {
                    int yy = Math.max(0, Math.min(size - 1, y + k));
                    sum += tmp[yy * size + x];
                }
                dst[y * size + x] = sum / window;
            }
        }
        return dst;
    }
}
