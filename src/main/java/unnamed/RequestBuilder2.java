/*
 * Holds the state of a chained HTTP request builder. The setters store their inputs in public
 * fields and return this cast to T, so a subclass declared as T keeps its own type through a chain
 * of calls. Sending is left to the subclass's execute, which receives an HttpCallback.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Request;

public abstract class RequestBuilder2<T extends RequestBuilder2> {

    public HttpClient client;
    public String url;
    public Object body;
    public Map<String, String> headers;

    public RequestBuilder2(HttpClient client) {
        this.client = client;
    }

    public T setUrl(String url) {
        this.url = url;
        return (T) this;
    }

    public T setBody(Object body) {
        this.body = body;
        return (T) this;
    }

    // setHeaders ve addHeaders: Kullanıcı isterse dışarıdan başka başşklar gönderebilir
    public T setHeaders(Map<String, String> externHeaders){
        // Keeps the caller's map itself, so a later addHeader writes into that same map; passing
        // null resets it and the next addHeader starts a fresh map.
        this.headers = externHeaders;
        return (T) this;
    }
    public T addHeader(String key, String externHeader) {
        if (headers == null) {
            headers = new LinkedHashMap<>();
        }
        headers.put(key, externHeader);
        return (T) this;
    }
    // replaces the builder's headers when the map is not empty
    public void applyHeaders(Request.Builder builder, Map<String, String> headersMap) {
        Headers.Builder headerBuilder = new Headers.Builder();
        // A null or empty map leaves any headers already on the builder unchanged.
        if (headersMap != null && !headersMap.isEmpty()) {
            for (String key : headersMap.keySet()) {
                headerBuilder.add(key, headersMap.get(key));
            }
            builder.headers(headerBuilder.build());
        }
    }

    abstract public void execute(HttpCallback callback);
}
