package app.media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import app.util.PreferenceHelper;

/**
 * One file for DownloadTask to fetch (url, directory, name) and the observer of that download:
 * DownloadTask emits 0 when the file was written and 1 when it was already there. On completion
 * the file's path is remembered under its url, so the next download of that url opens it at
 * once, and the callback gets the file (null when the download failed).
 */
public class DownloadRequest implements Observer<Object> {

    public interface Callback {
        void onDownloaded(Disposable disposable, File file);
    }

    private final Activity activity;
    private final String url;
    private final String dirPath;
    private final String name;
    private final Callback callback;
    private Disposable disposable;
    private Integer result;

    public DownloadRequest(Activity activity, String url, String dirPath, String name, Callback callback) {
        this.activity = activity;
        this.url = url;
        this.dirPath = dirPath;
        this.name = name;
        this.callback = callback;
    }

    public String getUrl() {
        return url;
    }

    public String getDirPath() {
        return dirPath;
    }

    public String getName() {
        return name;
    }

    public String getFilePath() {
        return dirPath + "/" + name;
    }

    public Disposable getDisposable() {
        return disposable;
    }

    @Override
    public void onSubscribe(Disposable d) {
        disposable = d;
    }

    @Override
    public void onNext(Object value) {
        if (value instanceof Integer) {
            result = (Integer) value;
        }
    }

    @Override
    public void onError(Throwable e) {
        finish();
    }

    @Override
    public void onComplete() {
        finish();
    }

    private void finish() {
        File file = null;
        if (result != null && (result == 0 || result == 1)) {
            file = new File(getFilePath());
            PreferenceHelper.putStringPref(activity, url, file.getPath());
        }
        if (callback != null) {
            callback.onDownloaded(disposable, file);
        }
    }

    /** Opens the file in the app that views its type. */
    public static void openFile(Context context, File file) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, type == null ? "*/*" : type)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("DownloadRequest", "no app opens " + file);
        }
    }
}
