// Stands in for iText 5's com.itextpdf.text.RectangleReadOnly (AGPL, not used): a fixed page size for the Rectangle stand-in.
package com.itextpdf.text;

public class RectangleReadOnly extends Rectangle {

    public RectangleReadOnly(float urx, float ury) {
        super(urx, ury);
    }
}
