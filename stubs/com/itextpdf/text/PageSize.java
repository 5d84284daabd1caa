// Stands in for iText 5's com.itextpdf.text.PageSize (AGPL, not used): the page sizes the code uses, in points.
package com.itextpdf.text;

public class PageSize {

    public static final Rectangle A4 = new RectangleReadOnly(595, 842);
}
