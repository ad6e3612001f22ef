/*
 * Connects the WebView's page events to the hosting fragment: load progress moves the fragment's
 * progress bar, location prompts are answered at once, and file inputs become chooser activities
 * that the fragment starts. Each file request parks its WebView callback in a field. The fragment
 * reads it back through the getters after its activity result and then calls uploadReset. The
 * single-callback path also records the photo and video file paths it offered to the camera, which
 * getImagePath and getVideoPath expose.
 */
package org.dalnoza.app.disastersafety.main.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import java.io.File;

import org.dalnoza.app.disastersafety.main.WebFragment;

/**
 * Page progress in the fragment's bar, geolocation for the pages, and the pages' file inputs: a
 * chooser of a picked file or a new photo or video, whose result WebFragment receives under
 * request code 1001 (1000 for the old single-callback form) and hands back here.
 */
public class DisasterWebChromeClient extends WebChromeClient {

    public static final int REQUEST_FILE_LEGACY = 1000;
    public static final int REQUEST_FILE = 1001;

    private final WebFragment fragment;
    private final ProgressBar progressBar;
    private final Context context;
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> filePathCallback;
    private String imagePath;
    private String videoPath;

    public DisasterWebChromeClient(WebFragment fragment, ProgressBar progressBar, Context context) {
        this.fragment = fragment;
        this.progressBar = progressBar;
        this.context = context;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (progressBar != null) {
            progressBar.setProgress(newProgress);
            // The bar stays visible through 0–99 and hides once loading reaches 100.
            progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Grants location to whichever origin asks; the final false means the grant is not
        // remembered, so the next request prompts this callback again.
        callback.invoke(origin, true, false);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // Only one file request can be pending; an earlier one still waiting is answered with null
        // so that page's chooser completes as cancelled before it is replaced.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }
        filePathCallback = callback;
        // Returning true tells the WebView the app owns the callback and will answer it later,
        // after the fragment's activity result.
        fragment.startActivityForResult(fragment.getPickerHelper().createChooserIntent(fragment.uploadUris, null), REQUEST_FILE);
        return true;
    }

    /** The single-callback form older WebViews call. */
    public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
        uploadMessage = callback;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(acceptType == null || acceptType.isEmpty() ? "*/*" : acceptType);
        fragment.startActivityForResult(chooser(pick), REQUEST_FILE_LEGACY);
    }

    private Intent chooser(Intent pick) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The two names use separate clock reads, so their numbers can differ by a millisecond.
        // Each call overwrites the stored paths, so only the latest chooser's files are
        // remembered.
        File image = new File(dir, "capture_" + System.currentTimeMillis() + ".jpg");
        File video = new File(dir, "capture_" + System.currentTimeMillis() + ".mp4");
        imagePath = image.getPath();
        videoPath = video.getPath();
        Intent photo = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uriOf(image));
        Intent movie = new Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uriOf(video));
        // The camera intents are added beside the content picker, so one chooser offers picking a
        // file, taking a photo or recording a video.
        return Intent.createChooser(pick, null).putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{photo, movie});
    }

    private Uri uriOf(File file) {
        // The authority is the package name plus ".fileprovider"; it must match a FileProvider
        // declared for this package, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public ValueCallback<Uri> getUploadMessage() {
        return uploadMessage;
    }

    public ValueCallback<Uri[]> getFilePathCallback() {
        return filePathCallback;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    /**
     * Clears both callbacks but leaves the capture paths as they are.
     */
    public void uploadReset() {
        uploadMessage = null;
        filePathCallback = null;
    }
}
