// Stands in for iText 5's com.itextpdf.text.pdf.BaseFont (AGPL, not used): hands on to OpenPDF's com.lowagie.text.pdf.BaseFont.
package com.itextpdf.text.pdf;

import com.itextpdf.text.DocumentException;

import java.io.IOException;

public class BaseFont {

    public static final String IDENTITY_H = com.lowagie.text.pdf.BaseFont.IDENTITY_H;

    private final com.lowagie.text.pdf.BaseFont font;

    private BaseFont(com.lowagie.text.pdf.BaseFont font) {
        this.font = font;
    }

    /** A font from a file (TTF, OTF, a TTC entry as "file.ttc,0", AFM...) or a built-in name. */
    public static BaseFont createFont(String name, String encoding, boolean embedded) throws DocumentException, IOException {
        try {
            return new BaseFont(com.lowagie.text.pdf.BaseFont.createFont(name, encoding, embedded));
        } catch (com.lowagie.text.DocumentException e) {
            throw new DocumentException(e);
        }
    }

    public com.lowagie.text.pdf.BaseFont getOpenPdfFont() {
        return font;
    }
}
