// Stands in for iText 5's com.itextpdf.text.pdf.PdfContentByte (AGPL, not used): hands on to OpenPDF's com.lowagie.text.pdf.PdfContentByte.
package com.itextpdf.text.pdf;

import com.itextpdf.text.BaseColor;

public class PdfContentByte {

    private final com.lowagie.text.pdf.PdfContentByte content;

    public PdfContentByte(com.lowagie.text.pdf.PdfContentByte content) {
        this.content = content;
    }

    public void setColorFill(BaseColor color) {
        content.setColorFill(new java.awt.Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha()));
    }

    public void rectangle(float x, float y, float w, float h) {
        content.rectangle(x, y, w, h);
    }

    /** Draws the rectangle's borders and background as the rectangle says. */
    public void rectangle(com.lowagie.text.Rectangle rectangle) {
        content.rectangle(rectangle);
    }

    public void fill() {
        content.fill();
    }
}
