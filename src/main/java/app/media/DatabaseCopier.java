/*
 * Copies the database file bundled in the app's assets over the file of the same name in the app's
 * database directory, off the main thread. load wraps createObservable in an Observable that runs
 * on the io scheduler and delivers to the main thread. The emitter shows the progress overlay,
 * runs copyDatabase, emits true only when the copy finished, then hides the overlay and completes.
 */
package app.media;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;

import app.dialog.ProgressOverlay;
import app.util.StreamUtils;

public class DatabaseCopier extends Observable {
	private String tag = this.getClass().getName();
	private Observer subscriber;
	private ProgressOverlay dialog;
	/**
	 * One name serves both as the asset to read and as the file to write under the database
	 * directory.
	 */
	private static String dbFileName = "MDBS.db";

	private int progress;
	private Activity activity;

	public DatabaseCopier(Activity activity){
		setup(activity);
	}

	private void setup(Activity activity){
		this.activity = activity;
		dialog = new ProgressOverlay(activity);
		dialog.ensureView();
	}

	@Override
	protected void subscribeActual(Observer subscriber) {}

	public void copyDatabase(){
		// FileOutputStream cannot create missing parent directories, so the database directory is
		// made first.
		File dbDir = activity.getDatabasePath(dbFileName).getParentFile();
		if(!dbDir.exists()){
			dbDir.mkdirs();
		}

		File dbFilePath = activity.getDatabasePath(dbFileName);
		if(dbFilePath.length() >= 0)
		{
			dbFilePath.delete();
		}

		AssetManager assetManager = activity.getResources().getAssets();
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try {
			inputStream = assetManager.open(dbFileName,AssetManager.ACCESS_BUFFER);
			outputStream = new FileOutputStream(dbFilePath);

			// Only the count returned by each read is written, so a 2500-byte asset goes out as
			// 1024, 1024 and 452 bytes.
			byte[] buff = new byte[1024];

			int length = 0;
			while((length = inputStream.read(buff)) != -1){
				outputStream.write(buff, 0, length);
			}
		} catch (IOException e) {
			// Rethrown, so the caller does not report a failed copy as done.
			Log.e(tag, "Copydb - IOException" + e.getMessage());
			throw new IllegalStateException(e);
		}finally {
			// Runs on success and on failure alike, so neither stream stays open when the
			// exception is rethrown.
			StreamUtils.closeOutputStream(tag, outputStream);
			StreamUtils.closeInputStream(tag, inputStream);
		}
	}

	public void load(Observer subscriber){
		if(subscriber == null) return;

		this.subscriber = subscriber;

		// The progress value is taken only from a ProgressSubscriber; other observers leave it
		// unchanged.
		if(this.subscriber instanceof ProgressSubscriber)
			progress = ((ProgressSubscriber)this.subscriber).getProgress();

		ObservableOnSubscribe asyncCopyDatabase = createObservable();

		Observable.create(asyncCopyDatabase)
	        .subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(subscriber);
	}

	public ObservableOnSubscribe<Boolean> createObservable() {
		ObservableOnSubscribe<Boolean> sender = new ObservableOnSubscribe<Boolean>() {
			@Override
			public void subscribe(ObservableEmitter<Boolean> emitter) {

				if(dialog != null)
					dialog.start(true);

				try{
					// A failed copy throws, so true is passed on only when it completed.
					copyDatabase();
					emitter.onNext(true);
				}catch (Exception ex){
					// On failure nothing is emitted, but the overlay is still stopped and
					// completion is still sent below.
					Log.e(tag, ex.getMessage());
				}

				if(dialog != null)
					dialog.stopProgress();

				emitter.onComplete();
			}
		};
		return sender;
	}
}
