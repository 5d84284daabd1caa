// Stands in for iText 5's com.itextpdf.text.DocumentException (AGPL, not used); OpenPDF's own DocumentException is unchecked, so the stand-ins wrap it in this checked one.
package com.itextpdf.text;

public class DocumentException extends Exception {

    public DocumentException(Exception ex) {
        super(ex.getMessage(), ex);
    }
}
