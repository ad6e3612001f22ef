/*
 * Downloads the file at a MediaOpener's source URL into a SafePeople folder under the public
 * Downloads directory and hands the saved File to that observer. load reads the URL, then runs
 * createObservable's emitter on the io scheduler and delivers results on the main thread. The
 * emitter does nothing more when there is no network; otherwise it wraps downloadFile in the
 * spinner overlay. downloadFile encodes the URL and takes the local name from a c_r_file
 * parameter, the last path segment, a header value with filename="...", the text after the last
 * '=' or a timestamp. It checks that the name stays inside the folder and streams the body to
 * disk.
 */
package app.media;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;

import android.app.Activity;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.go.nema.disasteralert_new.R;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;

import app.dialog.ProgressOverlay;
import app.dialog.SpinnerProgressOverlay;
import app.util.CommonUtils;
import app.util.StreamUtils;

public class FileDownloader extends Observable {
	private String tag = this.getClass().getName();
	/**
	 * Ends with a separator so that a file name can be appended directly.
	 */
	private static final String downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+ File.separator+"SafePeople"+File.separator;
	private Activity activity;
	private Observer subscriber;
	private ProgressOverlay progressDialog;
	private String url;

	public FileDownloader(Activity activity){
		setup(activity);
	}

	private void setup(Activity activity){
		this.activity = activity;
		progressDialog = new SpinnerProgressOverlay(activity);
		progressDialog.setMessageText(this.activity.getResources().getString(R.string.DOWNLOAD_FILE_DIALOG_MESSAGE));

	}

	@Override
	protected void subscribeActual(Observer subscriber) {/*Do nothing */ }

	public void load(Observer subscriber){
		if(subscriber == null) return;

		this.subscriber = subscriber;
		// The URL is captured here, so setSourceUrl must be called on the MediaOpener before load;
		// other observer types leave url as it was.
		if(subscriber instanceof MediaOpener)
			url = ((MediaOpener)subscriber).getSourceUrl();

		ObservableOnSubscribe asyncDownloadFile = createObservable();
		Observable.create(asyncDownloadFile)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(subscriber);
	}

	public ObservableOnSubscribe<File> createObservable() {
		ObservableOnSubscribe<File> sender = new ObservableOnSubscribe<File>() {
			@Override
			public void subscribe(ObservableEmitter<File> emitter) {
				File data = null;

				// 네트워크 연결 여부 확인
				if(!CommonUtils.isNetworkConnected(FileDownloader.this.activity.getApplicationContext())){
					emitter.onNext(data);
					emitter.onComplete();
					return;
				}

				if(progressDialog != null)
					progressDialog.start(true);

				try{
					data = downloadFile();
					emitter.onNext(data);
				}catch (Exception ex){
					Log.e(tag, ex.getMessage());
				}

				if(progressDialog != null)
					progressDialog.stopProgress();

				emitter.onComplete();
			}
		};
		return sender;
	}

	public final String encodeSegment(String segment) {
		String encodedSegment = segment;
		try {
			// URLEncoder writes spaces as '+' and a literal '+' as %2B, so only spaces become %20:
			// "a b+c" turns into "a%20b%2Bc".
			encodedSegment = URLEncoder.encode(encodedSegment, "UTF-8").replaceAll("\\+", "%20");
		} catch (UnsupportedEncodingException ignored) {
		}
		return encodedSegment;
	}

	/**
	 * Encodes every key and value after the first '?', e.g. "x?n=a b" becomes "x?n=a%20b". A key
	 * without a value, or a trailing '?', stays as it is.
	 */
	public final String encodeQuery(String url) {
		try {
			// A limit of 2 splits at the first '?' only; the part before it is kept unencoded.
			String[] sub = url.split("\\?", 2);
			String[] elements = sub[1].split("&");
			for (int i = 0; i < elements.length; i++) {
				String[] pair = elements[i].split("=");
				elements[i] = pair.length < 2 ? encodeSegment(pair[0]) : encodeSegment(pair[0]) + "=" + encodeSegment(pair[1]);
			}
			url = sub[0] + "?" + TextUtils.join("&", elements);
		} catch (NullPointerException ignored) {}

		return url;
	}

	private static boolean isInsideDownloadDir(File file) throws IOException {
		// Canonical paths resolve '..' and symbolic links, and the trailing separator keeps a
		// sibling such as SafePeopleX from matching the prefix; a name like "../x" resolves
		// outside the folder and fails the check.
		String basePath = new File(downloadDir).getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	public File downloadFile(){

		File dir = new File(downloadDir);
		if(!dir.exists()){
			dir.mkdirs();
		}

		if(this.url == null || this.url.equals(""))
			return null;

		int len = 0;
		char ch = '/';

        InputStream inputStream = null;
        FileOutputStream outputStream = null;
		try {
			String fileName = "";
			String sdFileName = "";
			int fileNameIndex;

			// Index just past the last '/', where the last path segment starts.
			fileNameIndex = url.lastIndexOf(ch) + 1;
			if(url.matches("(.*)c_r_file(.*)")){
				// The value between "c_r_file=" and "&c_file" becomes the saved name, so
				// "?c_r_file=a.pdf&c_file=x" gives "a.pdf"; if "&c_file" is absent, substring
				// throws and the exception leaves this method.
				int startIndex = url.indexOf("c_r_file=");
				int endIndex = url.indexOf("&c_file");
				String[] serverFileName = url.substring(startIndex, endIndex).split("=");
				sdFileName = serverFileName[1];
			}

			if(url.contains("?")) {
				url = encodeQuery(url);
			}else{
				String https = url.substring(0, fileNameIndex);
				String path = encodeSegment(url.substring(fileNameIndex, url.length()));
				url = https + path;
				fileName = path;
			}

			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.connect();

			// Reached only for URLs with a query. Empty header keys are skipped, such as the null
			// key HttpURLConnection uses for the status line, and when several headers carry
			// filename="..." the last one scanned wins.
			if(TextUtils.isEmpty(fileName)) {
				Map<String, List<String>> mapHeader = conn.getHeaderFields();
				Set setHeader = mapHeader.keySet();
				Pattern p = Pattern.compile("filename=\"(.+)\"");
				for (Object key : setHeader) {
					if (TextUtils.isEmpty((CharSequence) key))
						continue;

					String value = mapHeader.get(key).get(0);
					Matcher matches = p.matcher(value);
					if (matches != null && matches.find()) {
						fileName = matches.group(1);
					}
				}

				if (TextUtils.isEmpty(fileName) && url.lastIndexOf("=") > -1) {
					fileName = url.substring(url.lastIndexOf("=") + 1, url.length());
				}

				if (TextUtils.isEmpty(fileName)) {
					fileName = System.currentTimeMillis() + ".jpg";
				}
			}

			// HttpURLConnection throws IOException here for error statuses, and the catch turns
			// that into a null result.
			inputStream = conn.getInputStream();

			// A c_r_file name takes precedence over the name derived from the URL or the headers.
			if(sdFileName.isEmpty()) sdFileName = fileName;

			File file = new File(downloadDir+sdFileName);
			if(!isInsideDownloadDir(file)){
				throw new IOException("Invalid file name: " + sdFileName);
			}
			outputStream = new FileOutputStream(file);

            byte[] buf = new byte[4096];
            while ((len = inputStream.read(buf)) != -1) {
				outputStream.write(buf, 0, len);
			}
			// The finally block closes both streams before the saved file reaches the caller.
			return file;
		} catch (IOException e) {
			Log.e(tag,"IOException"+e);
			return null;
		}finally {
			StreamUtils.closeFileOutputStream(tag, outputStream);
			StreamUtils.closeInputStream(tag, inputStream);
		}
	}
}
