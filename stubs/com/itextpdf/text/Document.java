// Stands in for iText 5's com.itextpdf.text.Document (AGPL, not used): hands on to OpenPDF's com.lowagie.text.Document.
package com.itextpdf.text;

public class Document {

    private final com.lowagie.text.Document document;

    public Document(Rectangle pageSize) {
        this(new com.lowagie.text.Document(pageSize));
    }

    /** Wraps an OpenPDF document, e.g. the one OpenPDF hands to page events. */
    public Document(com.lowagie.text.Document document) {
        this.document = document;
    }

    public com.lowagie.text.Document getOpenPdfDocument() {
        return document;
    }

    public void open() {
        document.open();
    }

    public boolean add(com.lowagie.text.Element element) throws DocumentException {
        try {
            return document.add(element);
        } catch (com.lowagie.text.DocumentException e) {
            throw new DocumentException(e);
        }
    }

    public boolean add(Image image) throws DocumentException {
        return add(image.getOpenPdfImage());
    }

    public boolean newPage() {
        return document.newPage();
    }

    public boolean setPageSize(Rectangle pageSize) {
        return document.setPageSize(pageSize);
    }

    public boolean setMargins(float marginLeft, float marginRight, float marginTop, float marginBottom) {
        return document.setMargins(marginLeft, marginRight, marginTop, marginBottom);
    }

    /** The page size object itself when it was set through this class, else a copy. */
    public Rectangle getPageSize() {
        com.lowagie.text.Rectangle pageSize = document.getPageSize();
        return pageSize instanceof Rectangle ? (Rectangle) pageSize : new Rectangle(pageSize);
    }

    public void close() {
        document.close();
    }
}
