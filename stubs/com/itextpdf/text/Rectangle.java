// Stands in for iText 5's com.itextpdf.text.Rectangle (AGPL, not used): OpenPDF's com.lowagie.text.Rectangle under the iText name.
package com.itextpdf.text;

public class Rectangle extends com.lowagie.text.Rectangle {

    public Rectangle(float urx, float ury) {
        super(urx, ury);
    }

    public Rectangle(com.lowagie.text.Rectangle rect) {
        super(rect);
    }
}
