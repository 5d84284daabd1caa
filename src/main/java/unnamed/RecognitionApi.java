/*
 * Declares a recognition contract. buildRequest turns a picked ImageItem into a UrlParams that
 * pairs a url with its GeneralParams. recognize returns a GeneralResult for a string argument.
 */
package unnamed;

import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.domain.GeneralParams;
import com.melvivo.baimiao.domain.GeneralResult;

public interface RecognitionApi {

    GeneralResult recognize(String facade);

    UrlParams buildRequest(ImageItem image);

    /**
     * A mutable holder; both fields are public and also have setters, so callers may change them
     * after construction.
     */
    class UrlParams{
        public String url;
        public GeneralParams params;

        public UrlParams(String url, GeneralParams params) {
            this.url = url;
            this.params = params;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            // The printed label is UrlAndParams, not the class name, so log searches should use
            // that text.
            return "UrlAndParams{" +
                    "url='" + url + '\'' +
                    ", param=" + params +
                    '}';
        }

        public GeneralParams getParams() {
            return params;
        }

        public void setParams(GeneralParams params) {
            this.params = params;
        }
    }
}
