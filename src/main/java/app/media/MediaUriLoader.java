/*
 * Turns a content Uri picked by the user into a Uri holding a plain file path, off the main
 * thread. setUri must be called before load. load runs createObservable's emitter on the io
 * scheduler and delivers on the main thread, and the emitter wraps resolveFilePath in a spinner
 * overlay. resolveFilePath reads the MediaStore DATA column for the Uri. When that column holds an
 * http or https address, it downloads the image to a SafePeopleTemp folder under DCIM and returns
 * that file's path instead.
 */
package app.media;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.loader.content.CursorLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import kr.go.nema.disasteralert_new.R;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;

import app.dialog.SpinnerProgressOverlay;
import app.util.CommonUtils;
import app.util.StreamUtils;

public class MediaUriLoader extends Observable {
	private String tag = this.getClass().getName();
	private Activity activity;
	private Uri uri = null;
	private Observer subscriber;
	private SpinnerProgressOverlay progressDialog;
	private CursorLoader cursorLoader;

	public MediaUriLoader(Activity activity){
		setup(activity);
	}

	private void setup(Activity activity){
		this.activity = activity;
		cursorLoader = new CursorLoader(activity);
		progressDialog = new SpinnerProgressOverlay(activity);
		progressDialog.setMessageText(this.activity.getResources().getString(R.string.CONTENT_GET_DIALOG_MESSAGE));
	}

	@Override
	protected void subscribeActual(Observer subscriber) {/* Do nothing */}

	public void load(Observer subscriber){
		if(subscriber == null) return;

		this.subscriber = subscriber;

		ObservableOnSubscribe asyncResolveFile = createObservable();
		Observable.create(asyncResolveFile)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(subscriber);

	}

	public ObservableOnSubscribe<Uri> createObservable() {
		ObservableOnSubscribe<Uri> sender = new ObservableOnSubscribe<Uri>() {
			@Override
			public void subscribe(ObservableEmitter<Uri> emitter) {
				Uri data = null;

				// 네트워크 연결 여부 확인
				if(!CommonUtils.isNetworkConnected(MediaUriLoader.this.activity.getApplicationContext())){
					emitter.onNext(data);
					emitter.onComplete();
					return;
				}

				if(progressDialog != null)
					progressDialog.start(true);

				try{
					data = resolveFilePath();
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

	public Uri resolveFilePath(){
		// A null Uri, or one that is not a content Uri, is returned unchanged.
		if(uri == null || !"content".equals(uri.getScheme()))
			return uri;

		FileOutputStream outputStream = null;
		InputStream inputStream = null;

		Uri localUri = uri;
		String[] data = {MediaStore.Images.Media.DATA};
		cursorLoader.setProjection(data);
		cursorLoader.setUri(uri);
		// loadInBackground runs the query synchronously on the calling thread, which here is the
		// io scheduler's.
		Cursor cursor = cursorLoader.loadInBackground();
		if(cursor != null && cursor.moveToFirst()){
			int fileColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			String realPath = cursor.getString(fileColumn);
			// A local path such as "/storage/x/a.jpg" becomes a Uri without a scheme.
			if(!realPath.startsWith("http://") && !realPath.startsWith("https://")){
				localUri = Uri.parse(realPath);
			}else {
				// 웹을 통해 넘어오는 이미지의 경우 임시로 다운로드후 해당 파일의 주소를 전송
				try{
					byte[] buffer = new byte[4096];

					String downPath = "";
					String fileName = "";

					String rootPath  = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()+File.separator+"SafePeopleTemp";
					String[] separate = realPath.split(File.separator);
					if (separate != null) {
						fileName = separate[separate.length - 1];
					} else {
						fileName = String.valueOf(System.currentTimeMillis())+".jpg";
					}

					downPath = rootPath+File.separator+fileName;

					File downloadDir = new File(rootPath);
					if(!downloadDir.exists()) {
						downloadDir.mkdirs();
					}

					URL url = new URL(realPath);
					URLConnection uc = url.openConnection();
					inputStream = uc.getInputStream();

					outputStream = new FileOutputStream(downPath);

					int read = 0;
					while((read=inputStream.read(buffer))!=-1){
						outputStream.write(buffer, 0, read);
					}

					File downFile = new File(downPath);
					// The original Uri is kept unless the copy exists and is non-empty.
					if(downFile.exists() && downFile.length()>0){
						localUri = Uri.parse(downPath);
					}

				}catch (IOException ex){
					// Any network or write failure falls back to the original content Uri.
					localUri = uri;
				}finally {
					StreamUtils.closeInputStream(tag, inputStream);
					StreamUtils.closeFileOutputStream(tag, outputStream);
				}

			}
		}
		// The cursor is closed once either branch has finished reading from it.
		if (cursor != null) {
			cursor.close();
		}

		return localUri;
	}

	public void setUri(Uri uri){
		this.uri = uri;
	}
}
