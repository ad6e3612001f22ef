package app.glide;

import java.io.InputStream;
import java.net.URL;

import load.Options;

import model.GlideUrl;
import model.ModelLoader;
import model.ModelLoaderFactory;
import model.MultiModelLoaderFactory;

/**
 * Loads data for the given {@link java.net.URL} by delegating to a {@link GlideUrl} loader.
 */
public class UrlLoader implements ModelLoader<URL, InputStream> {
    public final ModelLoader<GlideUrl, InputStream> concreteLoader;

    public UrlLoader(ModelLoader<GlideUrl, InputStream> concreteLoader) {
        this.concreteLoader = concreteLoader;
    }

    @Override
    public boolean handles(URL url) {
        return true;
    }

    @Override
    public LoadData<InputStream> buildLoadData(
        URL url, int width, int height, Options options) {
        return concreteLoader.buildLoadData(new GlideUrl(url), width, height, options);
    }

    /**
     * Factory for producing {@link UrlLoader} from {@link URL} model classes.
     */
    public static class Factory implements ModelLoaderFactory<URL, InputStream> {
        @Override
        public ModelLoader<URL, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new UrlLoader(multiFactory.build(GlideUrl.class, InputStream.class));
        }
    }
}
