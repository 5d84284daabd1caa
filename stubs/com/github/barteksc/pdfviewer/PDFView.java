// Stand-in for AndroidPdfViewer's PDFView (com.github.barteksc:android-pdf-viewer, needs the native pdfium): a plain view that opens the file, counts its pages and reports them; it draws no pages.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
    private static final String TAG = PDFView.class.getSimpleName();
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    private static final Pattern PAGE_COUNT = Pattern.compile("/Type\\s*/Pages\\b[^>]*?/Count\\s+(\\d+)|/Count\\s+(\\d+)[^>]*?/Type\\s*/Pages\\b");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /**
     * Page count from the platform renderer, or, where it cannot open the file, from the page
     * objects (or the page tree's /Count) in the file itself.
     */
    private static int countPages(File file) throws IOException {
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
            int count = renderer.getPageCount();
            if (count > 0) {
                return count;
            }
        } catch (IOException | RuntimeException | LinkageError e) {
            // fall back to reading the file
        }
        byte[] bytes;
        try (InputStream in = new FileInputStream(file); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            bytes = out.toByteArray();
        }
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new IOException("not a PDF file: " + file);
        }
        int count = 0;
        Matcher pages = PAGE_OBJECT.matcher(text);
        while (pages.find()) {
            count++;
        }
        if (count == 0) {
            Matcher tree = PAGE_COUNT.matcher(text);
            while (tree.find()) {
                String value = tree.group(1) != null ? tree.group(1) : tree.group(2);
                count = Math.max(count, Integer.parseInt(value));
            }
        }
        if (count == 0) {
            throw new IOException("no pages found in " + file);
        }
        return count;
    }

    public class Configurator {
        private final File file;
        private OnErrorListener onErrorListener;
        private OnRenderListener onRenderListener;

        private Configurator(File file) {
            this.file = file;
        }

        /**
         * Swipe, double-tap and spacing settings are dropped here, whereas in the library they set
         * how pages scroll and how far apart they are.
         */
        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            return this;
        }

        public Configurator spacing(int spacing) {
            return this;
        }

        public Configurator onError(OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
            return this;
        }

        public Configurator onRender(OnRenderListener onRenderListener) {
            this.onRenderListener = onRenderListener;
            return this;
        }

        /**
         * Opens the file; the outcome is reported on the main thread, as the library does after
         * its loading task.
         */
        public void load() {
            final OnErrorListener errorListener = onErrorListener;
            final OnRenderListener renderListener = onRenderListener;
            final int pages;
            try {
                // Counting runs on the calling thread before anything is posted, so a large file
                // blocks that thread; the library opens the document in a background task.
                pages = countPages(file);
            } catch (final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (errorListener != null) {
                            errorListener.onError(e);
                        } else {
                            Log.e(TAG, "load pdf error", e);
                        }
                    }
                });
                return;
            }
            // Called as soon as the pages are counted, whereas the library calls
            // onInitiallyRendered only once it has drawn the first pages.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (renderListener != null) {
                        renderListener.onInitiallyRendered(pages);
                    }
                }
            });
        }
    }
}
