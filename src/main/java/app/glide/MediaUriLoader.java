/*
 * Supplies stream load data for MediaStore content uris. handles accepts only uris that
 * UriUtils.isMediaStoreUri recognises, and buildLoadData pairs a UriFetcher key with a thumbnail
 * stream opened through the application context. The Factory passes its context to each loader it
 * builds, and each loader keeps only the application context.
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

import video.FrameOption;

/**
 * Loads media previews for items identified by {@link android.net.Uri uris} in the {@link android.provider.MediaStore}.
 */
public class MediaUriLoader implements ModelLoader<Uri, InputStream> {
    public final Context context;


    public MediaUriLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean handles(Uri uri) {
        return UriUtils.isMediaStoreUri(uri);
    }

    @Override
    public LoadData<InputStream> buildLoadData(Uri uri, int width, int height, Options options) {
        // Load data is built only when the size passes UriUtils.isValidSize and the frame-position
        // option is exactly -1. In every other case it returns null and opens no stream.
        if (UriUtils.isValidSize(width, height) && hasNoSizeLimit(options)) {
            return new LoadData<InputStream>(new UriFetcher(uri),
                UriStreamOpener.openThumbnailStream(context, uri));
        }
        return null;
    }

    public final boolean hasNoSizeLimit(Options options) {
        Long timeFrameUs = options.get(FrameOption.FRAME_POSITION);
        // An unset option gives null, which counts as false rather than as -1.
        return timeFrameUs != null && timeFrameUs == -1;
    }

    /**
     * Factory for producing {@link MediaUriLoader}s from {@link Uri} model classes.
     */
    public static class Factory implements ModelLoaderFactory<Uri, InputStream> {
        public final Context context;

        public Factory(Context context) {
            this.context = context;
        }

        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            ModelLoader<Uri, InputStream> result = new MediaUriLoader(context);

            return result;
        }
    }
}
