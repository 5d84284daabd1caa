/*
 * Wraps a table-recognition reply: the outer object holds one Response, and that inner
 * OcrTencentExcelObject carries a Data string, a PDF page count and a request id. The inner class
 * is non-static, so it is built through an outer instance, as in info.new
 * OcrTencentExcelObject(...).
 */
package com.melvivo.baimiao.domain;

/**
 * 腾讯云识别表格保存
 */
public class OcrTencentExcelInfo {
    /**
     * The field names are capitalized and the constructor parameters are lower case, so the
     * constructor can assign them without this.
     */
    public OcrTencentExcelObject Response;

    public OcrTencentExcelInfo(OcrTencentExcelObject response) {
        Response = response;
    }

    public OcrTencentExcelObject getResponse() {
        return Response;
    }

    public void setResponse(OcrTencentExcelObject response) {
        Response = response;
    }

    @Override
    public String toString() {
        return "OcrTencentExcelInfo{" +
                "Response=" + Response +
                '}';
    }

    public class OcrTencentExcelObject{
        public String Data;
        public int PdfPageSize;
        public String RequestId;

        public OcrTencentExcelObject(String data, int pdfPageSize, String requestId) {
            Data = data;
            PdfPageSize = pdfPageSize;
            RequestId = requestId;
        }

        public String getData() {
            return Data;
        }

        public int getPdfPageSize() {
            return PdfPageSize;
        }

        public String getRequestId() {
            return RequestId;
        }

        public void setData(String data) {
            Data = data;
        }

        public void setPdfPageSize(int pdfPageSize) {
            PdfPageSize = pdfPageSize;
        }

        public void setRequestId(String requestId) {
            RequestId = requestId;
        }

        /**
         * This uses the same "OcrTencentExcelInfo{" label as the outer class, so a full print
         * reads OcrTencentExcelInfo{Response=OcrTencentExcelInfo{Data='...', PdfPageSize=2,
         * RequestId='...'}}.
         */
        @Override
        public String toString() {
            return "OcrTencentExcelInfo{" +
                    "Data='" + Data + '\'' +
                    ", PdfPageSize=" + PdfPageSize +
                    ", RequestId='" + RequestId + '\'' +
                    '}';
        }
    }
}
