/*
 * Stand-in for the blur algorithm of the BlurView library (eightbitlab.com.blurview, which no
 * registry serves): three box-blur passes, close to a gaussian blur, done on the CPU.
 */
package eightbitlab.com.blurview;

import android.graphics.Bitmap;

public class BoxBlur {

    /**
     * Blurs the mutable bitmap in place.
     */
    public void blur(Bitmap bitmap, int radius) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] a = new int[w * h], b = new int[w * h];
        bitmap.getPixels(a, 0, w, 0, 0, w, h);
        int r = Math.max(1, radius / 3);
        for (int pass = 0; pass < 3; pass++) {
            // Each pass blurs the rows and writes them transposed, so two passes cover both axes.
            box(a, b, w, h, r);
            box(b, a, h, w, r);
        }
        bitmap.setPixels(a, 0, w, 0, 0, w, h);
    }

    private static void box(int[] src, int[] dst, int w, int h, int r) {
        int div = 2 * r + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w, sa = 0, sr = 0, sg = 0, sb = 0;
            for (int i = -r; i <= r; i++) {
                int c = src[row + Math.min(w - 1, Math.max(0, i))];
                sa += c >>> 24; sr += (c >> 16) & 0xff; sg += (c >> 8) & 0xff; sb += c & 0xff;
            }
            for (int x = 0; x < w; x++) {
                dst[x * h + y] = (sa / div) << 24 | (sr / div) << 16 | (sg / div) << 8 | sb / div;
                int out = src[row + Math.max(0, x - r)], in = src[row + Math.min(w - 1, x + r + 1)];
                sa += (in >>> 24) - (out >>> 24);
                sr += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                sg += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                sb += (in & 0xff) - (out & 0xff);
            }
        }
    }
}
