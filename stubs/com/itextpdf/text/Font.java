// Stands in for iText 5's com.itextpdf.text.Font (AGPL, not used): OpenPDF's com.lowagie.text.Font built from the BaseFont stand-in.
package com.itextpdf.text;

import com.itextpdf.text.pdf.BaseFont;

public class Font extends com.lowagie.text.Font {

    public Font(BaseFont bf, float size, int style) {
        super(bf.getOpenPdfFont(), size, style);
    }
}
