package unnamed;

import android.net.Uri;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Loads http/https {@link android.net.Uri Uris} by handing them, as {@link UrlModel}s, to a delegate loader.
 *
 * @param <Data> The type of data that will be loaded from Uris.
 */
public class HttpUriLoader<Data> implements UriModelLoader<Uri, Data> {
    /**
     * The match is case-sensitive on the scheme as written. A Uri with no scheme gives null, which
     * is never contained, so it is not handled.
     */
    public static final Set<String> SUPPORTED_SCHEMES =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("http", "https")));

    public final UriModelLoader<UrlModel, Data> urlLoader;

    public HttpUriLoader(UriModelLoader<UrlModel, Data> urlLoader) {
        this.urlLoader = urlLoader;
    }

    @Override
    public LoadData<Data> buildLoadData(Uri uri, int width, int height,
                                        LoadOptions options) {
        // The whole Uri string, query and fragment included, becomes the UrlModel.
        UrlModel urlModel = new UrlModel(uri.toString());
        return urlLoader.buildLoadData(urlModel, width, height, options);
    }

    @Override
    public boolean handles(Uri uri) {
        // Callers should check this first; buildLoadData itself does not check the scheme.
        return SUPPORTED_SCHEMES.contains(uri.getScheme());
    }

    /**
     * Factory that produces a loader that will load any http/https uri as an {@link java.io.InputStream}.
     */
    public static class HttpUriLoaderFactory implements UriModelLoaderFactory<Uri, InputStream> {
        @Override
        public UriModelLoader<Uri, InputStream> build(LoaderRegistry registry) {
            // Reuses whatever UrlModel-to-InputStream loader the registry provides, so network
            // behaviour comes from that loader.
            return new HttpUriLoader<>(registry.build(UrlModel.class, InputStream.class));
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
