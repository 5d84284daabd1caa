// Stands in for the image code of libsmart_cropper.so (SmartCropper's native part): the scans, the perspective crop and the filters, in plain Java over ARGB int arrays.
package me.pqpo.smartcropperlib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Pixel work behind the native methods of {@link SmartCropper}. Nothing here touches Android classes:
 * images are ARGB ints (as Bitmap.getPixels gives them) or grey levels 0..255, row after row.
 * Quads are double[8] / int[8] of x,y pairs in the order top-left, top-right, bottom-right,
 * bottom-left. Coordinates are continuous: pixel (x, y) covers [x, x + 1] x [y, y + 1].
 */
public final class CropperImageOps {

    public static final int FILTER_STYLE_NORMAL = 0;
    public static final int FILTER_STYLE_COLORED = 1;
    public static final int FILTER_STYLE_BLACK = 2;
    public static final int FILTER_STYLE_GRAY = 3;
    public static final int FILTER_STYLE_ORIGIN_STRONG = 4;
    public static final int FILTER_STYLE_ORIGIN_GRAY = 5;
    public static final int FILTER_STYLE_COLORED2 = 6;
    public static final int FILTER_STYLE_ID_CARD_COLORED = 7;
    public static final int FILTER_STYLE_ID_CARD_GRAY = 8;

    private CropperImageOps() {
    }

    // ------------------------------------------------------------------ document scan

    /**
     * Finds the four corners of the document: the largest quadrilateral region that differs from
     * the background. Returns int[8] in image pixels, or null when nothing document-like is found.
     */
    public static int[] scanDocument(int[] argb, int w, int h, boolean needPreResize) {
        int maxSide = Math.max(w, h);
        int target = needPreResize ? 500 : 1500;
        double scale = maxSide > target ? (double) maxSide / target : 1.0;
        int gw = Math.max(1, (int) Math.round(w / scale));
        int gh = Math.max(1, (int) Math.round(h / scale));
        int[] gray = luminance(argb);
        if (gw != w || gh != h) {
            gray = resizeGray(gray, w, h, gw, gh);
        }
        double[] quad = scanRegion(gray, gw, gh);
        if (quad == null) {
            return null;
        }
        return toImageQuad(quad, (double) w / gw, (double) h / gh, w, h);
    }

    /**
     * Corners from an edge map (bright edges on dark, as a HED network gives it). Returns int[8] in
     * the map's own pixels, or null when no closed or quadrilateral outline is found.
     */
    public static int[] scanEdgeMap(int[] gray, int w, int h) {
        int t = Math.max(40, otsu(gray));
        int count = 0;
        for (int v : gray) {
            if (v > t) {
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        double[] quad;
        if (count > gray.length / 2) {
            // Not an edge map (mostly bright): look for the document as a region instead.
            quad = scanRegion(gray, w, h);
        } else {
            quad = scanEdges(gray, w, h, t);
        }
        if (quad == null) {
            return null;
        }
        return toImageQuad(quad, 1, 1, w, h);
    }

    /** Edge probabilities (one float a pixel, or three) to grey levels scaled by their maximum. */
    public static int[] floatsToGray(float[] data, int w, int h) {
        int n = w * h;
        int step = data.length >= n * 3 ? 3 : 1;
        float max = 0;
        for (int i = 0; i < n; i++) {
            float v = 0;
            for (int c = 0; c < step; c++) {
                v += data[i * step + c];
            }
            v /= step;
            if (v > max) {
                max = v;
            }
        }
        int[] gray = new int[n];
        if (max <= 0) {
            return gray;
        }
        for (int i = 0; i < n; i++) {
            float v = 0;
            for (int c = 0; c < step; c++) {
                v += data[i * step + c];
            }
            gray[i] = clamp255(Math.round(v / step / max * 255f));
        }
        return gray;
    }

    /** Pixels to three floats each (R, G, B in 0..1), or one (grey) when dest has room for one only. */
    public static void argbToFloats(int[] argb, float[] dest) {
        boolean rgb = dest.length >= argb.length * 3;
        for (int i = 0; i < argb.length && (rgb || i < dest.length); i++) {
            int p = argb[i];
            if (rgb) {
                dest[i * 3] = ((p >> 16) & 0xff) / 255f;
                dest[i * 3 + 1] = ((p >> 8) & 0xff) / 255f;
                dest[i * 3 + 2] = (p & 0xff) / 255f;
            } else {
                dest[i] = (((p >> 16) & 0xff) * 77 + ((p >> 8) & 0xff) * 150 + (p & 0xff) * 29) / (256f * 255f);
            }
        }
    }

    /** Floats in 0..1 (three a pixel, or one grey) to n opaque pixels. */
    public static int[] floatsToArgb(float[] src, int n) {
        boolean rgb = src.length >= n * 3;
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            int r;
            int g;
            int b;
            if (rgb) {
                r = clamp255(Math.round(src[i * 3] * 255f));
                g = clamp255(Math.round(src[i * 3 + 1] * 255f));
                b = clamp255(Math.round(src[i * 3 + 2] * 255f));
            } else {
                r = g = b = i < src.length ? clamp255(Math.round(src[i] * 255f)) : 0;
            }
            out[i] = 0xff000000 | r << 16 | g << 8 | b;
        }
        return out;
    }

    private static int[] toImageQuad(double[] quad, double sx, double sy, int w, int h) {
        int[] out = new int[8];
        for (int i = 0; i < 4; i++) {
            out[i * 2] = clamp((int) Math.round(quad[i * 2] * sx), 0, w);
            out[i * 2 + 1] = clamp((int) Math.round(quad[i * 2 + 1] * sy), 0, h);
        }
        return out;
    }

    /**
     * Grey image to document quad: blur, Otsu threshold, and for each of the two classes the largest
     * connected region, scored by size, solidity (region / convex hull), whether it holds the image
     * centre and whether it touches three or more image sides (background usually does).
     */
    static double[] scanRegion(int[] gray, int w, int h) {
        int[] blur = boxBlur(boxBlur(gray, w, h, 2), w, h, 2);
        int t = otsu(blur);
        int open = Math.max(1, Math.min(w, h) / 150);
        double bestScore = 0;
        double[] bestHull = null;
        double[][] bestBoundary = null;
        for (int cls = 0; cls < 2; cls++) {
            byte[] mask = new byte[w * h];
            for (int i = 0; i < blur.length; i++) {
                mask[i] = (byte) ((blur[i] > t) == (cls == 1) ? 1 : 0);
            }
            mask = morph(morph(mask, w, h, open, false), w, h, open, true);
            int[] labels = new int[w * h];
            List<int[]> stats = label(mask, w, h, labels, false);
            int best = -1;
            for (int i = 0; i < stats.size(); i++) {
                if (best < 0 || stats.get(i)[0] > stats.get(best)[0]) {
                    best = i;
                }
            }
            if (best < 0) {
                continue;
            }
            int area = stats.get(best)[0];
            int sides = Integer.bitCount(stats.get(best)[1]);
            if (area < w * h * 0.05) {
                continue;
            }
            double[][] boundary = regionBoundary(labels, w, h, best + 1);
            double[] hull = convexHull(boundary[2]);
            double hullArea = polygonArea(hull);
            if (hullArea <= 0 || hull.length < 8) {
                continue;
            }
            if (sides == 4 && area > w * h * 0.9) {
                // The whole frame: nothing stands out from it.
                continue;
            }
            double solidity = Math.min(1, area / hullArea);
            boolean centre = labels[(h / 2) * w + w / 2] == best + 1;
            double score = area * solidity * solidity * (centre ? 1 : 0.3) * (sides >= 3 ? 0.3 : 1);
            if (score > bestScore) {
                bestScore = score;
                bestHull = hull;
                bestBoundary = boundary;
            }
        }
        if (bestHull == null) {
            return null;
        }
        double[] quad = reduceToQuad(bestHull);
        if (quad == null) {
            return null;
        }
        quad = orderCorners(quad);
        double band = Math.max(2, Math.min(w, h) / 50.0);
        return orderCorners(refineQuad(quad, bestBoundary[0], bestBoundary[1], null, band));
    }

    /**
     * Edge map to document quad. Only strong edges (above t and above half the brightest ones)
     * count as outline, so weaker print inside the page does not. The outline is filled (all that
     * the image border cannot reach without crossing it) and the largest filled region gives the
     * quad; if the outline is open, the hull of all its long pieces does. Then each side is fitted
     * to the edge pixels along it, weighted by their strength, which puts it on the middle of the
     * edge line.
     */
    static double[] scanEdges(int[] gray, int w, int h, int t) {
        int strong = Math.max(t, percentiles(gray, 0.005)[1] / 2);
        byte[] edges = new byte[w * h];
        for (int i = 0; i < gray.length; i++) {
            edges[i] = (byte) (gray[i] > strong ? 1 : 0);
        }
        byte[] closed = morph(edges, w, h, 1, true);
        // Everything reachable from the image border without crossing an edge is outside.
        byte[] outside = new byte[w * h];
        int[] stack = new int[w * h];
        int sp = 0;
        for (int x = 0; x < w; x++) {
            sp = pushIfFree(closed, outside, stack, sp, x);
            sp = pushIfFree(closed, outside, stack, sp, (h - 1) * w + x);
        }
        for (int y = 0; y < h; y++) {
            sp = pushIfFree(closed, outside, stack, sp, y * w);
            sp = pushIfFree(closed, outside, stack, sp, y * w + w - 1);
        }
        while (sp > 0) {
            int p = stack[--sp];
            int x = p % w;
            int y = p / w;
            if (x > 0) sp = pushIfFree(closed, outside, stack, sp, p - 1);
            if (x < w - 1) sp = pushIfFree(closed, outside, stack, sp, p + 1);
            if (y > 0) sp = pushIfFree(closed, outside, stack, sp, p - w);
            if (y < h - 1) sp = pushIfFree(closed, outside, stack, sp, p + w);
        }
        byte[] filled = new byte[w * h];
        int[] hollow = new int[w * h];
        int enclosed = 0;
        for (int i = 0; i < filled.length; i++) {
            filled[i] = (byte) (outside[i] == 0 ? 1 : 0);
            if (outside[i] == 0 && closed[i] == 0) {
                enclosed++;
            }
        }
        int[] labels = new int[w * h];
        double[] hull = null;
        if (enclosed >= w * h * 0.05) {
            List<int[]> stats = label(filled, w, h, labels, false);
            int best = -1;
            for (int i = 0; i < stats.size(); i++) {
                if (best < 0 || stats.get(i)[0] > stats.get(best)[0]) {
                    best = i;
                }
            }
            hull = convexHull(regionBoundary(labels, w, h, best + 1)[2]);
        }
        if (hull == null || polygonArea(hull) < w * h * 0.05) {
            // Open or broken outline: the hull of all the long edge pieces together.
            List<int[]> stats = label(closed, w, h, labels, true);
            int largest = 0;
            for (int[] st : stats) {
                largest = Math.max(largest, st[0]);
            }
            byte[] keep = new byte[stats.size() + 1];
            for (int i = 0; i < stats.size(); i++) {
                keep[i + 1] = (byte) (stats.get(i)[0] >= Math.max(8, largest / 10) ? 1 : 0);
            }
            for (int i = 0; i < hollow.length; i++) {
                hollow[i] = keep[labels[i]] != 0 ? 1 : 0;
            }
            hull = convexHull(regionBoundary(hollow, w, h, 1)[2]);
            if (polygonArea(hull) < w * h * 0.05) {
                hull = null;
            }
        }
        if (hull == null || hull.length < 8) {
            return null;
        }
        double[] quad = reduceToQuad(hull);
        if (quad == null) {
            return null;
        }
        quad = orderCorners(quad);
        int n = 0;
        for (int v : gray) {
            if (v > t) {
                n++;
            }
        }
        double[] px = new double[n];
        double[] py = new double[n];
        double[] pw = new double[n];
        n = 0;
        for (int i = 0; i < gray.length; i++) {
            if (gray[i] > t) {
                px[n] = i % w + 0.5;
                py[n] = i / w + 0.5;
                pw[n] = (double) gray[i] * gray[i];
                n++;
            }
        }
        double band = Math.max(3, Math.min(w, h) / 30.0);
        return orderCorners(refineQuad(quad, px, py, pw, band));
    }

    private static int pushIfFree(byte[] wall, byte[] seen, int[] stack, int sp, int p) {
        if (wall[p] == 0 && seen[p] == 0) {
            seen[p] = 1;
            stack[sp++] = p;
        }
        return sp;
    }

    /**
     * Labels connected regions of mask pixels (4- or 8-connected) into labels (1..n). Each entry of
     * the result is {pixel count, bits of the image sides touched (1 left, 2 right, 4 top, 8 bottom)}.
     */
    static List<int[]> label(byte[] mask, int w, int h, int[] labels, boolean eight) {
        Arrays.fill(labels, 0);
        List<int[]> stats = new ArrayList<>();
        int[] stack = new int[w * h];
        for (int start = 0; start < mask.length; start++) {
            if (mask[start] == 0 || labels[start] != 0) {
                continue;
            }
            int id = stats.size() + 1;
            int area = 0;
            int sides = 0;
            int sp = 0;
            stack[sp++] = start;
            labels[start] = id;
            while (sp > 0) {
                int p = stack[--sp];
                int x = p % w;
                int y = p / w;
                area++;
                if (x == 0) sides |= 1;
                if (x == w - 1) sides |= 2;
                if (y == 0) sides |= 4;
                if (y == h - 1) sides |= 8;
                for (int dy = -1; dy <= 1; dy++) {
                    int ny = y + dy;
                    if (ny < 0 || ny >= h) {
                        continue;
                    }
                    for (int dx = -1; dx <= 1; dx++) {
                        if ((dx == 0 && dy == 0) || (!eight && dx != 0 && dy != 0)) {
                            continue;
                        }
                        int nx = x + dx;
                        if (nx < 0 || nx >= w) {
                            continue;
                        }
                        int q = ny * w + nx;
                        if (mask[q] != 0 && labels[q] == 0) {
                            labels[q] = id;
                            stack[sp++] = q;
                        }
                    }
                }
            }
            stats.add(new int[]{area, sides});
        }
        return stats;
    }

    /**
     * Boundary of one labelled region: [0]/[1] x and y of the outline points (the outer side of
     * the first and last pixel of every row and column), [2] the corners of the row-end pixels
     * (x, y pairs) for the convex hull.
     */
    static double[][] regionBoundary(int[] labels, int w, int h, int id) {
        int[] rowMin = new int[h];
        int[] rowMax = new int[h];
        int[] colMin = new int[w];
        int[] colMax = new int[w];
        Arrays.fill(rowMin, -1);
        Arrays.fill(colMin, -1);
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                if (labels[row + x] == id) {
                    if (rowMin[y] < 0) {
                        rowMin[y] = x;
                    }
                    rowMax[y] = x;
                    if (colMin[x] < 0) {
                        colMin[x] = y;
                    }
                    colMax[x] = y;
                }
            }
        }
        int rows = 0;
        int cols = 0;
        for (int y = 0; y < h; y++) {
            if (rowMin[y] >= 0) rows++;
        }
        for (int x = 0; x < w; x++) {
            if (colMin[x] >= 0) cols++;
        }
        double[] ox = new double[rows * 2 + cols * 2];
        double[] oy = new double[ox.length];
        double[] corners = new double[rows * 8];
        int n = 0;
        int c = 0;
        for (int y = 0; y < h; y++) {
            if (rowMin[y] < 0) {
                continue;
            }
            ox[n] = rowMin[y];
            oy[n++] = y + 0.5;
            ox[n] = rowMax[y] + 1;
            oy[n++] = y + 0.5;
            double[] pts = {rowMin[y], y, rowMin[y], y + 1, rowMax[y] + 1, y, rowMax[y] + 1, y + 1};
            System.arraycopy(pts, 0, corners, c, 8);
            c += 8;
        }
        for (int x = 0; x < w; x++) {
            if (colMin[x] < 0) {
                continue;
            }
            ox[n] = x + 0.5;
            oy[n++] = colMin[x];
            ox[n] = x + 0.5;
            oy[n++] = colMax[x] + 1;
        }
        return new double[][]{ox, oy, corners};
    }

    /** Convex hull (monotone chain) of x, y pairs; returns its vertices as x, y pairs, counter-clockwise. */
    static double[] convexHull(double[] pts) {
        int n = pts.length / 2;
        if (n < 3) {
            return pts.clone();
        }
        Integer[] idx = new Integer[n];
        for (int i = 0; i < n; i++) {
            idx[i] = i;
        }
        Arrays.sort(idx, (a, b) -> {
            int c = Double.compare(pts[a * 2], pts[b * 2]);
            return c != 0 ? c : Double.compare(pts[a * 2 + 1], pts[b * 2 + 1]);
        });
        int[] hull = new int[2 * n];
        int k = 0;
        for (int i = 0; i < n; i++) {
            while (k >= 2 && cross(pts, hull[k - 2], hull[k - 1], idx[i]) <= 0) k--;
            hull[k++] = idx[i];
        }
        for (int i = n - 2, lower = k + 1; i >= 0; i--) {
            while (k >= lower && cross(pts, hull[k - 2], hull[k - 1], idx[i]) <= 0) k--;
            hull[k++] = idx[i];
        }
        double[] out = new double[(k - 1) * 2];
        for (int i = 0; i < k - 1; i++) {
            out[i * 2] = pts[hull[i] * 2];
            out[i * 2 + 1] = pts[hull[i] * 2 + 1];
        }
        return out;
    }

    private static double cross(double[] p, int o, int a, int b) {
        return (p[a * 2] - p[o * 2]) * (p[b * 2 + 1] - p[o * 2 + 1])
                - (p[a * 2 + 1] - p[o * 2 + 1]) * (p[b * 2] - p[o * 2]);
    }

    static double polygonArea(double[] poly) {
        int n = poly.length / 2;
        double a = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            a += poly[i * 2] * poly[j * 2 + 1] - poly[j * 2] * poly[i * 2 + 1];
        }
        return Math.abs(a) / 2;
    }

    /**
     * Drops hull vertices one at a time, always the one whose removal loses the least area, until
     * four are left: a close approximation of the largest quadrilateral inside the hull.
     */
    static double[] reduceToQuad(double[] hull) {
        int n = hull.length / 2;
        if (n < 4) {
            return null;
        }
        int[] prev = new int[n];
        int[] next = new int[n];
        for (int i = 0; i < n; i++) {
            prev[i] = (i + n - 1) % n;
            next[i] = (i + 1) % n;
        }
        boolean[] removed = new boolean[n];
        int left = n;
        while (left > 4) {
            int victim = -1;
            double least = Double.MAX_VALUE;
            for (int i = 0; i < n; i++) {
                if (removed[i]) {
                    continue;
                }
                double a = Math.abs(triangle(hull, prev[i], i, next[i]));
                if (a < least) {
                    least = a;
                    victim = i;
                }
            }
            removed[victim] = true;
            next[prev[victim]] = next[victim];
            prev[next[victim]] = prev[victim];
            left--;
        }
        int[] kept = new int[4];
        int k = 0;
        for (int i = 0; i < n; i++) {
            if (!removed[i]) {
                kept[k++] = i;
            }
        }
        // Then each corner moves to the hull vertex between its neighbours that makes the quad
        // largest, until none moves: greedy removal alone cuts rounded corners short.
        for (int round = 0; round < 10; round++) {
            boolean moved = false;
            for (k = 0; k < 4; k++) {
                int a = kept[(k + 3) % 4];
                int b = kept[(k + 1) % 4];
                int best = kept[k];
                double bestArea = Math.abs(triangle(hull, a, best, b));
                for (int j = (a + 1) % n; j != b; j = (j + 1) % n) {
                    double area = Math.abs(triangle(hull, a, j, b));
                    if (area > bestArea + 1e-9) {
                        bestArea = area;
                        best = j;
                    }
                }
                if (best != kept[k]) {
                    kept[k] = best;
                    moved = true;
                }
            }
            if (!moved) {
                break;
            }
        }
        double[] quad = new double[8];
        for (k = 0; k < 4; k++) {
            quad[k * 2] = hull[kept[k] * 2];
            quad[k * 2 + 1] = hull[kept[k] * 2 + 1];
        }
        return quad;
    }

    private static double triangle(double[] p, int a, int b, int c) {
        return ((p[b * 2] - p[a * 2]) * (p[c * 2 + 1] - p[a * 2 + 1])
                - (p[b * 2 + 1] - p[a * 2 + 1]) * (p[c * 2] - p[a * 2])) / 2;
    }

    /**
     * Fits a straight line to the outline points near each side of the quad (middle part of the
     * side only, so rounded corners don't pull it) and takes the corners where the lines meet.
     */
    static double[] refineQuad(double[] quad, double[] px, double[] py, double[] weights, double band) {
        double[][] lines = new double[4][];
        for (int k = 0; k < 4; k++) {
            double ax = quad[k * 2];
            double ay = quad[k * 2 + 1];
            double bx = quad[((k + 1) % 4) * 2];
            double by = quad[((k + 1) % 4) * 2 + 1];
            double len = Math.hypot(bx - ax, by - ay);
            if (len < 1e-6) {
                return quad;
            }
            double ux = (bx - ax) / len;
            double uy = (by - ay) / len;
            double sw = 0, sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0;
            int n = 0;
            for (int i = 0; i < px.length; i++) {
                double dx = px[i] - ax;
                double dy = py[i] - ay;
                double along = dx * ux + dy * uy;
                double across = -dx * uy + dy * ux;
                if (Math.abs(across) > band || along < len * 0.12 || along > len * 0.88) {
                    continue;
                }
                double wt = weights == null ? 1 : weights[i];
                sw += wt;
                sx += wt * px[i];
                sy += wt * py[i];
                sxx += wt * px[i] * px[i];
                syy += wt * py[i] * py[i];
                sxy += wt * px[i] * py[i];
                n++;
            }
            if (n < 4 || sw <= 0) {
                lines[k] = new double[]{ax, ay, ux, uy};
                continue;
            }
            double mx = sx / sw;
            double my = sy / sw;
            double cxx = sxx / sw - mx * mx;
            double cyy = syy / sw - my * my;
            double cxy = sxy / sw - mx * my;
            double angle = 0.5 * Math.atan2(2 * cxy, cxx - cyy);
            double dx = Math.cos(angle);
            double dy = Math.sin(angle);
            lines[k] = new double[]{mx, my, dx, dy};
        }
        double[] out = new double[8];
        for (int k = 0; k < 4; k++) {
            double[] l1 = lines[(k + 3) % 4];
            double[] l2 = lines[k];
            double den = l1[2] * l2[3] - l1[3] * l2[2];
            double ox = quad[k * 2];
            double oy = quad[k * 2 + 1];
            if (Math.abs(den) > 1e-6) {
                double t = ((l2[0] - l1[0]) * l2[3] - (l2[1] - l1[1]) * l2[2]) / den;
                double ix = l1[0] + t * l1[2];
                double iy = l1[1] + t * l1[3];
                if (Math.hypot(ix - ox, iy - oy) <= band * 3) {
                    ox = ix;
                    oy = iy;
                }
            }
            out[k * 2] = ox;
            out[k * 2 + 1] = oy;
        }
        return out;
    }

    /**
     * Orders four points top-left, top-right, bottom-right, bottom-left: clockwise on screen
     * (y grows downwards) around their centre, starting from the one with the smallest x + y.
     */
    public static double[] orderCorners(double[] q) {
        double cx = (q[0] + q[2] + q[4] + q[6]) / 4;
        double cy = (q[1] + q[3] + q[5] + q[7]) / 4;
        Integer[] idx = {0, 1, 2, 3};
        Arrays.sort(idx, (a, b) -> Double.compare(Math.atan2(q[a * 2 + 1] - cy, q[a * 2] - cx),
                Math.atan2(q[b * 2 + 1] - cy, q[b * 2] - cx)));
        int first = 0;
        for (int i = 1; i < 4; i++) {
            if (q[idx[i] * 2] + q[idx[i] * 2 + 1] < q[idx[first] * 2] + q[idx[first] * 2 + 1]) {
                first = i;
            }
        }
        double[] out = new double[8];
        for (int i = 0; i < 4; i++) {
            int j = idx[(first + i) % 4];
            out[i * 2] = q[j * 2];
            out[i * 2 + 1] = q[j * 2 + 1];
        }
        return out;
    }

    // ------------------------------------------------------------------ block and column scans

    /**
     * Splits a long image into text blocks for recognition: rows holding ink form lines, lines are
     * packed into blocks cut at the blank gaps between them, no block taller than the image width
     * (or h / 45 for very long images, so at most about 90 blocks). Each block is int[8], its box
     * shrunk to the ink it holds plus a small margin.
     */
    public static int[][] scanTextBlocks(int[] argb, int w, int h, int maxCount) {
        byte[] ink = inkMask(argb, w, h);
        int[] rowInk = new int[h];
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                rowInk[y] += ink[row + x];
            }
        }
        int minInk = Math.max(2, w / 400);
        List<int[]> lines = new ArrayList<>();
        int start = -1;
        for (int y = 0; y <= h; y++) {
            boolean on = y < h && rowInk[y] >= minInk;
            if (on && start < 0) {
                start = y;
            } else if (!on && start >= 0) {
                if (!lines.isEmpty() && start - lines.get(lines.size() - 1)[1] <= 1) {
                    lines.get(lines.size() - 1)[1] = y;
                } else {
                    lines.add(new int[]{start, y});
                }
                start = -1;
            }
        }
        int maxBlock = Math.max(Math.max(w, 64), (int) Math.ceil(h / 45.0));
        List<int[]> blocks = new ArrayList<>();
        int[] cur = null;
        for (int[] line : lines) {
            // A line taller than a block (a picture, say) is cut into block-high pieces.
            for (int top = line[0]; top < line[1]; top += maxBlock) {
                int bottom = Math.min(line[1], top + maxBlock);
                if (cur != null && bottom - cur[0] <= maxBlock) {
                    cur[1] = bottom;
                } else {
                    if (cur != null) {
                        blocks.add(cur);
                    }
                    cur = new int[]{top, bottom};
                }
            }
        }
        if (cur != null) {
            blocks.add(cur);
        }
        int count = Math.min(blocks.size(), maxCount);
        int[][] out = new int[count][];
        // OCR misses text that touches the crop's edge: 20 px of paper on a 1000-px page.
        int pad = Math.max(20, w / 50);
        for (int i = 0; i < count; i++) {
            int[] b = blocks.get(i);
            int x0 = w;
            int x1 = -1;
            for (int y = b[0]; y < b[1]; y++) {
                int row = y * w;
                for (int x = 0; x < w; x++) {
                    if (ink[row + x] != 0) {
                        if (x < x0) x0 = x;
                        if (x > x1) x1 = x;
                    }
                }
            }
            if (x1 < 0) {
                x0 = 0;
                x1 = w - 1;
            }
            // Margins stop halfway to the neighbouring blocks.
            int upper = i > 0 ? (blocks.get(i - 1)[1] + b[0] + 1) / 2 : 0;
            int lower = i + 1 < blocks.size() ? (b[1] + blocks.get(i + 1)[0]) / 2 : h;
            int top = Math.max(upper, b[0] - pad);
            int bottom = Math.min(lower, b[1] + pad);
            int left = Math.max(0, x0 - pad);
            int right = Math.min(w, x1 + 1 + pad);
            out[i] = new int[]{left, top, right, top, right, bottom, left, bottom};
        }
        return out;
    }

    /**
     * Column boxes of a page set in columns: x ranges whose ink is separated by vertical gutters
     * (blank stripes at least 1.5 % of the width), left to right, each box spanning the rows where
     * its column has ink.
     */
    public static int[][] scanColumns(int[] argb, int w, int h, int maxCount) {
        byte[] ink = inkMask(argb, w, h);
        int[] colInk = new int[w];
        int textRows = 0;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int n = 0;
            for (int x = 0; x < w; x++) {
                colInk[x] += ink[row + x];
                n += ink[row + x];
            }
            if (n > 0) {
                textRows++;
            }
        }
        if (textRows == 0) {
            return new int[0][];
        }
        // A heading across several columns leaves only a little ink in a gutter.
        int minInk = Math.max(1, textRows / 8);
        int minGutter = Math.max(6, (int) (w * 0.015));
        List<int[]> runs = new ArrayList<>();
        int start = -1;
        for (int x = 0; x <= w; x++) {
            boolean on = x < w && colInk[x] >= minInk;
            if (on && start < 0) {
                start = x;
            } else if (!on && start >= 0) {
                if (!runs.isEmpty() && start - runs.get(runs.size() - 1)[1] < minGutter) {
                    runs.get(runs.size() - 1)[1] = x;
                } else {
                    runs.add(new int[]{start, x});
                }
                start = -1;
            }
        }
        List<int[]> boxes = new ArrayList<>();
        // OCR misses text that touches the crop's edge: 20 px of paper on a 1000-px page.
        int pad = Math.max(20, w / 50);
        for (int i = 0; i < runs.size(); i++) {
            int[] r = runs.get(i);
            if (r[1] - r[0] < Math.max(4, w / 100)) {
                continue;
            }
            int y0 = -1;
            int y1 = -1;
            for (int y = 0; y < h; y++) {
                int row = y * w;
                for (int x = r[0]; x < r[1]; x++) {
                    if (ink[row + x] != 0) {
                        if (y0 < 0) y0 = y;
                        y1 = y;
                        break;
                    }
                }
            }
            if (y0 < 0) {
                continue;
            }
            // Margins stop halfway to the neighbouring columns.
            int left = Math.max(i > 0 ? (runs.get(i - 1)[1] + r[0] + 1) / 2 : 0, r[0] - pad);
            int right = Math.min(i + 1 < runs.size() ? (r[1] + runs.get(i + 1)[0]) / 2 : w, r[1] + pad);
            int top = Math.max(0, y0 - pad);
            int bottom = Math.min(h, y1 + 1 + pad);
            boxes.add(new int[]{left, top, right, top, right, bottom, left, bottom});
            if (boxes.size() == maxCount) {
                break;
            }
        }
        return boxes.toArray(new int[0][]);
    }

    /**
     * Ink: pixels clearly darker than the paper around them (on a dark page, clearly lighter).
     */
    static byte[] inkMask(int[] argb, int w, int h) {
        int[] lum = luminance(argb);
        int[] hist = new int[256];
        for (int v : lum) {
            hist[v]++;
        }
        int mode = 0;
        for (int v = 1; v < 256; v++) {
            if (hist[v] > hist[mode]) {
                mode = v;
            }
        }
        if (mode < 110) {
            for (int i = 0; i < lum.length; i++) {
                lum[i] = 255 - lum[i];
            }
        }
        int[] bg = paperBackground(lum, w, h);
        byte[] ink = new byte[w * h];
        for (int i = 0; i < lum.length; i++) {
            ink[i] = (byte) (lum[i] < bg[i] * 0.78 - 4 ? 1 : 0);
        }
        return ink;
    }

    // ------------------------------------------------------------------ perspective crop

    /**
     * Maps the quad (x, y pairs: top-left, top-right, bottom-right, bottom-left, in source pixels)
     * onto an outWidth x outHeight upright image, sampling the source bilinearly.
     */
    public static int[] perspectiveCrop(int[] src, int w, int h, double[] quad, int outWidth, int outHeight) {
        double x0 = quad[0], y0 = quad[1], x1 = quad[2], y1 = quad[3];
        double x2 = quad[4], y2 = quad[5], x3 = quad[6], y3 = quad[7];
        // Unit square to quad: (0,0) top-left, (1,0) top-right, (1,1) bottom-right, (0,1) bottom-left.
        double dx1 = x1 - x2, dx2 = x3 - x2, dx3 = x0 - x1 + x2 - x3;
        double dy1 = y1 - y2, dy2 = y3 - y2, dy3 = y0 - y1 + y2 - y3;
        double g = 0;
        double hh = 0;
        double den = dx1 * dy2 - dx2 * dy1;
        if (Math.abs(den) > 1e-9) {
            g = (dx3 * dy2 - dx2 * dy3) / den;
            hh = (dx1 * dy3 - dx3 * dy1) / den;
        }
        double a = x1 - x0 + g * x1, b = x3 - x0 + hh * x3, c = x0;
        double d = y1 - y0 + g * y1, e = y3 - y0 + hh * y3, f = y0;
        int[] out = new int[outWidth * outHeight];
        for (int v = 0; v < outHeight; v++) {
            double t = (v + 0.5) / outHeight;
            for (int u = 0; u < outWidth; u++) {
                double s = (u + 0.5) / outWidth;
                double z = g * s + hh * t + 1;
                double sx = (a * s + b * t + c) / z - 0.5;
                double sy = (d * s + e * t + f) / z - 0.5;
                out[v * outWidth + u] = sample(src, w, h, sx, sy);
            }
        }
        return out;
    }

    private static int sample(int[] src, int w, int h, double x, double y) {
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        if (x > w - 1) x = w - 1;
        if (y > h - 1) y = h - 1;
        int ix = (int) x;
        int iy = (int) y;
        int ix1 = Math.min(ix + 1, w - 1);
        int iy1 = Math.min(iy + 1, h - 1);
        double fx = x - ix;
        double fy = y - iy;
        int p00 = src[iy * w + ix], p10 = src[iy * w + ix1], p01 = src[iy1 * w + ix], p11 = src[iy1 * w + ix1];
        int out = 0xff000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            double top = ((p00 >> shift) & 0xff) * (1 - fx) + ((p10 >> shift) & 0xff) * fx;
            double bottom = ((p01 >> shift) & 0xff) * (1 - fx) + ((p11 >> shift) & 0xff) * fx;
            out |= clamp255((int) Math.round(top * (1 - fy) + bottom * fy)) << shift;
        }
        return out;
    }

    // ------------------------------------------------------------------ filters

    /**
     * Applies one of SmartCropper's FILTER_STYLE_* filters; bright > 0 lifts the result's
     * brightness (each step a little more). Returns a new array; alpha is opaque.
     */
    public static int[] docOptimization(int[] argb, int w, int h, int style, int bright) {
        int[] out;
        switch (style) {
            case FILTER_STYLE_COLORED:
                out = paperWhite(argb, w, h, 238, 24, 1.0, 1.1, 0);
                break;
            case FILTER_STYLE_BLACK:
                out = blackWhite(argb, w, h);
                break;
            case FILTER_STYLE_GRAY:
                out = toGrayArgb(stretch(luminance(argb), 0.01));
                break;
            case FILTER_STYLE_ORIGIN_STRONG:
                out = originStrong(argb, w, h);
                break;
            case FILTER_STYLE_ORIGIN_GRAY:
                out = originGray(argb, w, h);
                break;
            case FILTER_STYLE_COLORED2:
                out = paperWhite(argb, w, h, 250, 40, 1.25, 1.4, 0.6);
                break;
            case FILTER_STYLE_ID_CARD_COLORED:
                out = idCard(argb, w, h);
                break;
            case FILTER_STYLE_ID_CARD_GRAY:
                out = toGrayArgb(luminance(idCard(argb, w, h)));
                break;
            case FILTER_STYLE_NORMAL:
            default:
                out = opaque(argb);
                break;
        }
        if (bright > 0) {
            int[] lut = new int[256];
            double gamma = 1.0 / (1.0 + 0.25 * bright);
            for (int v = 0; v < 256; v++) {
                lut[v] = clamp255((int) Math.round(255 * Math.pow(v / 255.0, gamma)));
            }
            out = applyLut(out, lut);
        }
        return out;
    }

    private static int[] opaque(int[] argb) {
        int[] out = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            out[i] = argb[i] | 0xff000000;
        }
        return out;
    }

    /**
     * Colour scan: every pixel divided by the paper brightness around it (white paper, no shading),
     * then black point, gamma, saturation and optional sharpening.
     */
    private static int[] paperWhite(int[] argb, int w, int h, int white, int black, double gamma,
                                    double saturation, double sharpen) {
        int[] src = sharpen > 0 ? unsharp(argb, w, h, 2, sharpen) : argb;
        int[] bg = paperBackground(luminance(argb), w, h);
        int[] lut = new int[256];
        for (int v = 0; v < 256; v++) {
            double n = Math.max(0, (v - black) / (255.0 - black));
            lut[v] = clamp255((int) Math.round(255 * Math.pow(n, gamma)));
        }
        int[] out = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            double gain = Math.min(4.0, Math.max(0.8, white / (double) Math.max(bg[i], 16)));
            int p = src[i];
            int r = lut[clamp255((int) (((p >> 16) & 0xff) * gain))];
            int g = lut[clamp255((int) (((p >> 8) & 0xff) * gain))];
            int b = lut[clamp255((int) ((p & 0xff) * gain))];
            out[i] = saturate(r, g, b, saturation);
        }
        return out;
    }

    /** Black and white: shading removed, then a threshold between ink and paper. */
    private static int[] blackWhite(int[] argb, int w, int h) {
        int[] lum = luminance(argb);
        int[] bg = paperBackground(lum, w, h);
        int[] norm = new int[lum.length];
        for (int i = 0; i < lum.length; i++) {
            norm[i] = clamp255(lum[i] * 255 / Math.max(bg[i], 16));
        }
        int t = clamp(otsu(norm), 150, 215);
        // Large dark areas stay black even where they pulled the paper level down.
        int dark = (int) (percentiles(bg, 0.05)[1] * 0.45);
        int[] out = new int[lum.length];
        for (int i = 0; i < lum.length; i++) {
            out[i] = norm[i] > t && lum[i] >= dark ? 0xffffffff : 0xff000000;
        }
        return out;
    }

    /** Original colours, sharpened, contrast stretched and a little more saturated. */
    private static int[] originStrong(int[] argb, int w, int h) {
        int[] sharp = unsharp(argb, w, h, 2, 0.8);
        int[] lum = luminance(sharp);
        int[] range = percentiles(lum, 0.005);
        double k = 255.0 / Math.max(1, range[1] - range[0]);
        int[] out = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int p = sharp[i];
            int r = clamp255((int) Math.round((((p >> 16) & 0xff) - range[0]) * k));
            int g = clamp255((int) Math.round((((p >> 8) & 0xff) - range[0]) * k));
            int b = clamp255((int) Math.round(((p & 0xff) - range[0]) * k));
            out[i] = saturate(r, g, b, 1.15);
        }
        return out;
    }

    /** Grey scan: grey levels with the shading removed and the text darkened. */
    private static int[] originGray(int[] argb, int w, int h) {
        int[] lum = luminance(argb);
        int[] bg = paperBackground(lum, w, h);
        int[] g = new int[lum.length];
        for (int i = 0; i < lum.length; i++) {
            double n = Math.min(1.0, lum[i] * 0.96 / Math.max(bg[i], 16));
            g[i] = clamp255((int) Math.round(255 * Math.pow(n, 1.6)));
        }
        return toGrayArgb(g);
    }

    /**
     * ID card: the lighting gradient is flattened to the card's mean brightness (its colours stay),
     * then contrast stretched and sharpened.
     */
    private static int[] idCard(int[] argb, int w, int h) {
        int[] bg = paperBackground(luminance(argb), w, h);
        long sum = 0;
        for (int v : bg) {
            sum += v;
        }
        double mean = (double) sum / Math.max(1, bg.length);
        int[] flat = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            double gain = Math.min(2.0, Math.max(0.6, mean / Math.max(bg[i], 16)));
            int p = argb[i];
            flat[i] = 0xff000000 | clamp255((int) (((p >> 16) & 0xff) * gain)) << 16
                    | clamp255((int) (((p >> 8) & 0xff) * gain)) << 8 | clamp255((int) ((p & 0xff) * gain));
        }
        int[] sharp = unsharp(flat, w, h, 1, 0.5);
        int[] range = percentiles(luminance(sharp), 0.005);
        double k = 255.0 / Math.max(1, range[1] - range[0]);
        int[] lut = new int[256];
        for (int v = 0; v < 256; v++) {
            lut[v] = clamp255((int) Math.round((v - range[0]) * k));
        }
        return applyLut(sharp, lut);
    }

    /**
     * Brightness of the paper at every pixel: the brightest level in cells of about 1/48 of the
     * short side, spread over neighbouring cells (to cover text), smoothed and scaled back up.
     */
    static int[] paperBackground(int[] lum, int w, int h) {
        int cell = Math.max(2, Math.min(w, h) / 48);
        int gw = (w + cell - 1) / cell;
        int gh = (h + cell - 1) / cell;
        int[] soft = boxBlur(lum, w, h, 1);
        int[] grid = new int[gw * gh];
        for (int y = 0; y < h; y++) {
            int gy = y / cell;
            int row = y * w;
            for (int x = 0; x < w; x++) {
                int gi = gy * gw + x / cell;
                if (soft[row + x] > grid[gi]) {
                    grid[gi] = soft[row + x];
                }
            }
        }
        grid = maxFilter(grid, gw, gh, 1);
        // Large dark areas (photos, stamps) are not paper: the paper level stays above 60 % of
        // the page's bright level.
        int floor = (int) (percentiles(grid, 0.1)[1] * 0.6);
        for (int i = 0; i < grid.length; i++) {
            grid[i] = Math.max(grid[i], floor);
        }
        grid = boxBlur(boxBlur(grid, gw, gh, 1), gw, gh, 1);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            double fy = Math.max(0, Math.min(gh - 1, (y + 0.5) / cell - 0.5));
            int y0 = (int) fy;
            int y1 = Math.min(y0 + 1, gh - 1);
            double wy = fy - y0;
            for (int x = 0; x < w; x++) {
                double fx = Math.max(0, Math.min(gw - 1, (x + 0.5) / cell - 0.5));
                int x0 = (int) fx;
                int x1 = Math.min(x0 + 1, gw - 1);
                double wx = fx - x0;
                double top = grid[y0 * gw + x0] * (1 - wx) + grid[y0 * gw + x1] * wx;
                double bottom = grid[y1 * gw + x0] * (1 - wx) + grid[y1 * gw + x1] * wx;
                out[y * w + x] = (int) Math.round(top * (1 - wy) + bottom * wy);
            }
        }
        return out;
    }

    private static int[] unsharp(int[] argb, int w, int h, int r, double amount) {
        int n = argb.length;
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            out[i] = 0xff000000;
        }
        int[] ch = new int[n];
        for (int shift = 0; shift <= 16; shift += 8) {
            for (int i = 0; i < n; i++) {
                ch[i] = (argb[i] >> shift) & 0xff;
            }
            int[] blur = boxBlur(ch, w, h, r);
            for (int i = 0; i < n; i++) {
                out[i] |= clamp255((int) Math.round(ch[i] + amount * (ch[i] - blur[i]))) << shift;
            }
        }
        return out;
    }

    private static int saturate(int r, int g, int b, double k) {
        if (k != 1.0) {
            double l = 0.299 * r + 0.587 * g + 0.114 * b;
            r = clamp255((int) Math.round(l + (r - l) * k));
            g = clamp255((int) Math.round(l + (g - l) * k));
            b = clamp255((int) Math.round(l + (b - l) * k));
        }
        return 0xff000000 | r << 16 | g << 8 | b;
    }

    private static int[] applyLut(int[] argb, int[] lut) {
        int[] out = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            out[i] = 0xff000000 | lut[(p >> 16) & 0xff] << 16 | lut[(p >> 8) & 0xff] << 8 | lut[p & 0xff];
        }
        return out;
    }

    private static int[] stretch(int[] g, double p) {
        int[] range = percentiles(g, p);
        double k = 255.0 / Math.max(1, range[1] - range[0]);
        int[] out = new int[g.length];
        for (int i = 0; i < g.length; i++) {
            out[i] = clamp255((int) Math.round((g[i] - range[0]) * k));
        }
        return out;
    }

    /** The levels below which p and above which p of the pixels lie. */
    private static int[] percentiles(int[] g, double p) {
        int[] hist = new int[256];
        for (int v : g) {
            hist[clamp255(v)]++;
        }
        long cut = (long) (g.length * p);
        int lo = 0;
        long acc = 0;
        while (lo < 255 && acc + hist[lo] <= cut) {
            acc += hist[lo++];
        }
        int hi = 255;
        acc = 0;
        while (hi > lo && acc + hist[hi] <= cut) {
            acc += hist[hi--];
        }
        return new int[]{lo, hi};
    }

    public static int[] toGrayArgb(int[] g) {
        int[] out = new int[g.length];
        for (int i = 0; i < g.length; i++) {
            int v = clamp255(g[i]);
            out[i] = 0xff000000 | v << 16 | v << 8 | v;
        }
        return out;
    }

    // ------------------------------------------------------------------ basics

    public static int[] luminance(int[] argb) {
        int[] out = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            out[i] = (((c >> 16) & 0xff) * 77 + ((c >> 8) & 0xff) * 150 + (c & 0xff) * 29) >> 8;
        }
        return out;
    }

    /** Area-average resize of a grey image. */
    static int[] resizeGray(int[] g, int w, int h, int dw, int dh) {
        int[] out = new int[dw * dh];
        for (int y = 0; y < dh; y++) {
            int y0 = (int) ((long) y * h / dh);
            int y1 = Math.max(y0 + 1, (int) ((long) (y + 1) * h / dh));
            for (int x = 0; x < dw; x++) {
                int x0 = (int) ((long) x * w / dw);
                int x1 = Math.max(x0 + 1, (int) ((long) (x + 1) * w / dw));
                long sum = 0;
                for (int yy = y0; yy < y1; yy++) {
                    int row = yy * w;
                    for (int xx = x0; xx < x1; xx++) {
                        sum += g[row + xx];
                    }
                }
                out[y * dw + x] = (int) (sum / ((long) (y1 - y0) * (x1 - x0)));
            }
        }
        return out;
    }

    /** Box blur of radius r (separable, edges repeated). */
    static int[] boxBlur(int[] src, int w, int h, int r) {
        if (r <= 0) {
            return src.clone();
        }
        int win = 2 * r + 1;
        int[] tmp = new int[w * h];
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int sum = 0;
            for (int k = -r; k <= r; k++) {
                sum += src[row + clamp(k, 0, w - 1)];
            }
            for (int x = 0; x < w; x++) {
                tmp[row + x] = sum / win;
                sum += src[row + clamp(x + r + 1, 0, w - 1)] - src[row + clamp(x - r, 0, w - 1)];
            }
        }
        for (int x = 0; x < w; x++) {
            int sum = 0;
            for (int k = -r; k <= r; k++) {
                sum += tmp[clamp(k, 0, h - 1) * w + x];
            }
            for (int y = 0; y < h; y++) {
                out[y * w + x] = sum / win;
                sum += tmp[clamp(y + r + 1, 0, h - 1) * w + x] - tmp[clamp(y - r, 0, h - 1) * w + x];
            }
        }
        return out;
    }

    private static int[] maxFilter(int[] src, int w, int h, int r) {
        int[] tmp = new int[w * h];
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int m = 0;
                for (int k = Math.max(0, x - r); k <= Math.min(w - 1, x + r); k++) {
                    m = Math.max(m, src[y * w + k]);
                }
                tmp[y * w + x] = m;
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int m = 0;
                for (int k = Math.max(0, y - r); k <= Math.min(h - 1, y + r); k++) {
                    m = Math.max(m, tmp[k * w + x]);
                }
                out[y * w + x] = m;
            }
        }
        return out;
    }

    /** Dilation (dilate true) or erosion of a 0/1 mask by a square of radius r; edges repeated. */
    static byte[] morph(byte[] m, int w, int h, int r, boolean dilate) {
        int win = 2 * r + 1;
        byte[] tmp = new byte[w * h];
        byte[] out = new byte[w * h];
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int sum = 0;
            for (int k = -r; k <= r; k++) {
                sum += m[row + clamp(k, 0, w - 1)];
            }
            for (int x = 0; x < w; x++) {
                tmp[row + x] = (byte) ((dilate ? sum > 0 : sum == win) ? 1 : 0);
                sum += m[row + clamp(x + r + 1, 0, w - 1)] - m[row + clamp(x - r, 0, w - 1)];
            }
        }
        for (int x = 0; x < w; x++) {
            int sum = 0;
            for (int k = -r; k <= r; k++) {
                sum += tmp[clamp(k, 0, h - 1) * w + x];
            }
            for (int y = 0; y < h; y++) {
                out[y * w + x] = (byte) ((dilate ? sum > 0 : sum == win) ? 1 : 0);
                sum += tmp[clamp(y + r + 1, 0, h - 1) * w + x] - tmp[clamp(y - r, 0, h - 1) * w + x];
            }
        }
        return out;
    }

    /** Otsu's threshold: levels above it form the brighter class. */
    static int otsu(int[] g) {
        long[] hist = new long[256];
        for (int v : g) {
            hist[clamp255(v)]++;
        }
        long total = g.length;
        double sumAll = 0;
        for (int v = 0; v < 256; v++) {
            sumAll += v * (double) hist[v];
        }
        double sumB = 0;
        long wB = 0;
        double best = -1;
        int t = 127;
        for (int v = 0; v < 256; v++) {
            wB += hist[v];
            if (wB == 0) {
                continue;
            }
            long wF = total - wB;
            if (wF == 0) {
                break;
            }
            sumB += v * (double) hist[v];
            double mB = sumB / wB;
            double mF = (sumAll - sumB) / wF;
            double between = (double) wB * wF * (mB - mF) * (mB - mF);
            if (between > best) {
                best = between;
                t = v;
            }
        }
        return t;
    }

    static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    static int clamp255(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
