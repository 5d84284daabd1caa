// Stands in for iText 5's com.itextpdf.text.BaseColor (AGPL, not used): an RGBA colour that the PdfContentByte stand-in hands to OpenPDF as java.awt.Color.
package com.itextpdf.text;

public class BaseColor {

    public static final BaseColor WHITE = new BaseColor(255, 255, 255);

    private final int red;
    private final int green;
    private final int blue;
    private final int alpha;

    public BaseColor(int red, int green, int blue) {
        this(red, green, blue, 255);
    }

    public BaseColor(int red, int green, int blue, int alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }

    public int getAlpha() {
        return alpha;
    }
}
