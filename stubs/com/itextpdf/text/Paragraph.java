// Stands in for iText 5's com.itextpdf.text.Paragraph (AGPL, not used): OpenPDF's com.lowagie.text.Paragraph under the iText name.
package com.itextpdf.text;

public class Paragraph extends com.lowagie.text.Paragraph {

    public Paragraph(String string, Font font) {
        super(string, font);
    }
}
