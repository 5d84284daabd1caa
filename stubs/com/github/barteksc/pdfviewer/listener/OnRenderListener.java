// Stand-in for AndroidPdfViewer's OnRenderListener (com.github.barteksc:android-pdf-viewer, needs the native pdfium): the document was shown for the first time.
package com.github.barteksc.pdfviewer.listener;

public interface OnRenderListener {

    void onInitiallyRendered(int nbPages);
}
