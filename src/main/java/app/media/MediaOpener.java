/*
 * Observer that takes the File produced by FileDownloader and registers it with the media scanner.
 * It then either plays an mp4 in a video viewer or reports the outcome to the page in the
 * configured WebView. The source URL it holds is what FileDownloader.load reads. Its stored
 * Disposable is handed to the DismissListener and disposed when the stream completes or fails.
 */
package app.media;

import io.reactivex.disposables.Disposable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import java.io.File;

import io.reactivex.Observer;

import app.util.MediaIntentFactory;
import app.util.WebViewScripts;

public class MediaOpener implements Observer {
	private Activity activity;
	private Context context;
	private WebView webView;
	private String tag = this.getClass().getName();
	private DismissListener listener;
	private String sourceUrl;
	private MediaIntentFactory intentBuilder;
	private Disposable disposable = null;

	public MediaOpener(Activity activity, DismissListener listener){
		init(activity, null, listener);
	}

	public interface DismissListener{
		void onDismiss(Disposable d);
	}

	public Disposable getDisposable(){
		return disposable;
	}

	public String getSourceUrl(){
		return sourceUrl;
	}

	public void setSourceUrl(String sourceUrl){
		this.sourceUrl = sourceUrl;
	}

	public void setWebView(WebView webView){
		this.webView = webView;
	}

	@Override
	public void onSubscribe(Disposable d) {
		this.disposable = d;
	}

	/**
	 * The listener sees the disposable before it is disposed.
	 */
	public void dismiss() {
		if(listener !=null)
			listener.onDismiss(disposable);

		if(disposable != null)
			disposable.dispose();
	}

	@Override
	public void onError(Throwable e) { dismiss(); }

	@Override
	public void onComplete() { dismiss(); }

    @Override
	public void onNext(Object obj) {
		// Values that are not Files are ignored.
		if(obj instanceof File)
			openFile((File)obj);
	}

	public final void init(Activity activity, String sourceUrl, DismissListener listener){
		this.activity = activity;
		this.context = activity;
		this.sourceUrl = sourceUrl;
		this.listener = listener;
	}

	public final MediaIntentFactory getIntentBuilder(){
		// Built lazily on first use from the context set by init.
		if(intentBuilder == null)
			intentBuilder = new MediaIntentFactory(context.getPackageManager());

		return intentBuilder;
	}

	public void openFile(File file){
		// A null file is reported to the page as a failed download.
		if(file == null){
			WebViewScripts.callDownFail(webView);
			return;
		}

		MediaScannerConnection.scanFile(context, new String[] { file.toString() }, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						if(context != null) {
							Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							mediaScanIntent.setData(uri);
							context.getApplicationContext().sendBroadcast(mediaScanIntent);
						}
					}
				});

		String path = file.getAbsolutePath();
		String ext = "";
		// The text after the last '.' in the whole path is taken as the extension; "/d/a.MP4"
		// gives "MP4", which matches because of the lower-casing below.
		String[] fileFormat = path.split("\\.");
		if (fileFormat != null && fileFormat.length > 0) {
			ext = fileFormat[fileFormat.length - 1];
		}

		Intent intent = null;
		if (!TextUtils.isEmpty(ext)) {
			if (ext.toLowerCase().equals("mp4")) {
				intent = getIntentBuilder().createVideoViewIntent(path);
				// The video view starts only when some activity can handle the intent; otherwise,
				// as for every other extension, the page is told the download succeeded.
				if (intent != null && intent.resolveActivity(context.getPackageManager()) != null) {
					context.startActivity(intent);
					WebViewScripts.callStartStreaming(webView);
					return;
				}
			}
		}

		WebViewScripts.callDownSuccess(webView);
	}
}
