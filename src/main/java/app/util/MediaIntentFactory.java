/*
 * Builds intents for picking, capturing and viewing media. Each capture intent gets its own file
 * URI from createMediaOutputUri, in a subfolder of the public DCIM directory. That URI is appended
 * to a list the caller passes in, so the caller can later find the file the capture app writes.
 * createChooserIntent ties the parts together: a pick chooser with image and video capture intents
 * offered beside it, all appending to the same list.
 */
package app.util;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaIntentFactory {
    public PackageManager packageManager;

    public MediaIntentFactory(final PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    /**
     * Returns one intent per activity that answers the action, each pinned to that activity by
     * component and package. No match yields an empty array and leaves the list unchanged. The
     * list must be non-null and writable, and gains URIs in the same order as the array: with two
     * matching apps the list grows by two, and intents[1] writes to the second URI added.
     */
    public Intent[] createCaptureIntents(final ArrayList<Uri> cameraImageUris, final String action, final String extension) {
        final Intent intent = new Intent(action);

        final List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);

        if (resolveInfos == null || resolveInfos.isEmpty())
        {
            return new Intent[0];
        }

        final Intent[] intents = new Intent[resolveInfos.size()];

        for (int i = 0; i < resolveInfos.size(); i++) {
            final ResolveInfo resolveInfo = resolveInfos.get(i);
            final String packageName = resolveInfo.activityInfo.packageName;
            final Uri cameraImageUri = createMediaOutputUri(extension);

            cameraImageUris.add(cameraImageUri);

            // Copying the bare action intent for each match keeps each component, package and
            // output extra on its own intent.
            final Intent captureIntent = new Intent(intent);
            captureIntent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
            captureIntent.setPackage(packageName);
            captureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, cameraImageUri);

            intents[i] = captureIntent;
        }

        return intents;
    }

    public Intent createPickImageIntent() {
        final Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("*/*");
        return intent;
    }

    public Intent createImageCaptureIntent(final ArrayList<Uri> cameraImageUris) {
        final Uri cameraImageUri = createMediaOutputUri("jpg");

        cameraImageUris.add(cameraImageUri);

        final Intent cameraImageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        cameraImageCaptureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, cameraImageUri);

        return cameraImageCaptureIntent;
    }

    public Intent createVideoViewIntent(final String videoUrl) {
        // Null or empty input returns null, so callers must check before starting the intent.
        if(TextUtils.isEmpty(videoUrl)) return null;
        Intent videoIntent = new Intent(Intent.ACTION_VIEW);
        videoIntent.setDataAndType(Uri.parse(videoUrl), "video/*");

        return videoIntent;
    }

    public Intent createChooserIntent(final ArrayList<Uri> cameraImageUris, final String title) {
        final Intent pickImageIntent = createPickImageIntent();
        final Intent chooserIntent = Intent.createChooser(pickImageIntent, title);
        // Image URIs are appended before video URIs, matching the merged array below. With two
        // image apps and one video app on an empty list, indices 0 and 1 are jpg files and index 2
        // is the mp4.
        final Intent[] imageCaptureIntents = createCaptureIntents(cameraImageUris, MediaStore.ACTION_IMAGE_CAPTURE, "jpg");
        final Intent[] videoCaptureIntents = createCaptureIntents(cameraImageUris, MediaStore.ACTION_VIDEO_CAPTURE, "mp4");
        final Intent[] allCaptureIntents = Arrays.copyOf(imageCaptureIntents, imageCaptureIntents.length + videoCaptureIntents.length);
        System.arraycopy(videoCaptureIntents, 0, allCaptureIntents, imageCaptureIntents.length, videoCaptureIntents.length);

        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allCaptureIntents);

        return chooserIntent;
    }

    public Uri createMediaOutputUri(final String extension) {
        String storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "SafePeopleTemp";

        // The kk pattern gives hours 1 to 24, so the first hour of the day prints as 24.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_kkmmss", Locale.KOREA).format(System.currentTimeMillis());

        String fileName = storageDir + File.separator + timeStamp + "." + extension;

        File file = new File(storageDir);

        if(!file.exists())
        {
            file.mkdirs();
        }

        file = new File(fileName);

        return Uri.fromFile(file);
    }
}
