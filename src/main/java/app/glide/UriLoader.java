/*
 * Supplies stream load data for uris that UriUtils.isLocalUri accepts, pairing a UriFetcher key
 * with a stream opened by UriStreamOpener.openInputStream. Unlike the MediaStore loader, it needs
 * only a valid size and ignores the options. The Factory hands its context to every loader it
 * builds.
 */
package app.glide;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;

import load.Options;

import model.ModelLoader;
import model.ModelLoaderFactory;
import model.MultiModelLoaderFactory;

import mediastore.UriStreamOpener;
import mediastore.UriUtils;

import key.UriFetcher;

/**
 * Model loader for {@link Uri}s accepted by {@link UriUtils#isLocalUri(Uri)}.
 */
public class UriLoader implements ModelLoader<Uri, InputStream> {
    public final Context context;


    public UriLoader(Context context) {
        // Only the application context is kept, so a loader built from an Activity does not hold
        // on to that Activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean handles(Uri uri) {
        return UriUtils.isLocalUri(uri);
    }

    @Override
    public LoadData<InputStream> buildLoadData(
            Uri uri, int width, int height, Options options) {
        if (!UriUtils.isValidSize(width, height)) {
            return null;
        }
        return new LoadData<>(new UriFetcher(uri), UriStreamOpener.openInputStream(context, uri));
    }

    /**
     * Factory for producing {@link UriLoader}s from {@link Uri} model
     * classes.
     */
    public static class Factory implements ModelLoaderFactory<Uri, InputStream> {
        public final Context context;

        public Factory(Context context) {
            this.context = context;
        }

        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            ModelLoader<Uri, InputStream> result = new UriLoader(context);

            return result;
        }
    }
}
