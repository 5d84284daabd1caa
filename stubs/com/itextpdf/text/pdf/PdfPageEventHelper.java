// Stands in for iText 5's com.itextpdf.text.pdf.PdfPageEventHelper (AGPL, not used): page events that the PdfWriter stand-in relays from OpenPDF.
package com.itextpdf.text.pdf;

import com.itextpdf.text.Document;

public class PdfPageEventHelper {

    /** Called when a page is finished, before the next one starts. */
    public void onEndPage(PdfWriter writer, Document document) {
    }
}
