package unnamed;

import com.melvivo.baimiao.domain.GeneralFormRequest;

/**
 * Result of asking OCR for a table's spreadsheet (OCR.recognizeForm), delivered on the main
 * thread. onError gets the error code (-1 when no reply arrived) and its message.
 */
public interface FormResultCallback {

    void onSuccess(GeneralFormRequest response);

    void onError(int code, String message);
}
