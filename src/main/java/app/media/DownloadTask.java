/*
 * Downloads one URL into a local file on a background thread and reports a numeric result to the
 * caller's observer on the Android main thread. execute fills the public request fields and
 * subscribes the observer to an Observable built by createObservable. Its subscribe body checks
 * connectivity, shows a bar overlay, runs downloadFile and ends the stream. downloadFile reads the
 * shared fields at run time and pushes percent updates into that same overlay while copying bytes.
 */
package app.media;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;

import app.util.CommonUtils;
import app.util.StreamUtils;
import app.dialog.BarProgressOverlay;
import app.dialog.ProgressOverlay;

/**
 * 파일 다운로드
 */
public class DownloadTask extends Observable {

    public String tag = this.getClass().getName();
    public Activity activity = null;
    /**
     * Created in the constructor as a bar overlay; createObservable starts and stops it around the
     * download, and downloadFile sets its percent value.
     */
    public ProgressOverlay progressDialog = null;
    public Observer observer = null;

    public String url = "";
    public String dirPath = "";
    public String name = "";
    public String filePath = "";

    public DownloadTask(Activity activity) {
        this.initActivity(activity);
    }

    private void initActivity(Activity activity) {
        this.activity = activity;
        this.progressDialog = new BarProgressOverlay(this.activity);
    }

    @Override
    protected void subscribeActual(Observer observer) {
    }

    /**
     * A null observer starts nothing. Fields are copied only from a DownloadRequest, so other
     * observers download with the previous values, initially empty strings.
     */
    public void execute(Observer observer) {
        if(observer == null) {
            return;
        }

        this.observer = observer;

        if(observer instanceof DownloadRequest) {
            DownloadRequest data = (DownloadRequest)observer;
            this.url = data.getUrl();
            this.dirPath = data.getDirPath();
            this.name = data.getName();
            this.filePath = data.getFilePath();
        }

        // subscribeOn moves the subscribe body, and with it the network and file work, onto the
        // RxJava I/O scheduler; observeOn hands onNext and onComplete to the observer on the main
        // thread.
        Observable.create(this.createObservable())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public ObservableOnSubscribe createObservable() {
        return new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter emitter) {
                boolean isConnected = CommonUtils.isNetworkConnected(DownloadTask.this.activity.getApplicationContext());
                // Without a network nothing is fetched and no overlay is shown; the emitter is
                // finished at once.
                if(!isConnected) {
                    emitter.onNext(null);
                    emitter.onComplete();
                    return;
                }

                if(DownloadTask.this.progressDialog != null) {
                    DownloadTask.this.progressDialog.start(false);
                }

                try {
                    // The emitted value comes from downloadFile: 1 when the target file already
                    // exists, 0 after a full copy, -1 when an exception was caught there.
                    Integer count = downloadFile(emitter);
                    emitter.onNext(count);
                } catch (Exception e) {
                    Log.e(DownloadTask.this.tag, e.getMessage());
                }
                // The overlay is stopped on every path that started it, before onComplete reaches
                // the observer.
                if(DownloadTask.this.progressDialog != null) {
                    DownloadTask.this.progressDialog.stopProgress();
                }
                emitter.onComplete();
            }
        };
    }

    public Integer downloadFile(ObservableEmitter emitter) {
        InputStream input = null;
        FileOutputStream output = null;

        try {
            int count = 0;

            URL url = new URL(this.url);
            // This connection serves only to read the content length; URL.openStream below opens
            // its own connection for the body.
            URLConnection connection = url.openConnection();
            connection.connect();

            // this will be useful so that you can show a tipical 0-100% progress bar
            int lenghtOfFile = connection.getContentLength();
            // download the file
            input = url.openStream();

            File dir = new File(this.dirPath);
            if(!dir.exists()) {
                // File.mkdir creates only the last path level, so the parent of dirPath must
                // already exist for the directory to be made.
                dir.mkdir();
            }

            File file = new File(this.filePath);
            // An existing file is never overwritten; the method returns 1 without reading the
            // body, and the finally block still closes the opened input stream.
            if(file.exists()) {
                return 1;
            }
            output = new FileOutputStream(this.filePath);

            byte data[] = new byte[1024];

            long total = 0;
            int percent = 0;
            int currentPercent = 0;

            while ((count = input.read(data)) != -1) {
                total += count;
                // With a content length of 2048 and 1024-byte reads, percent goes 50 then 100; the
                // overlay is updated only when the whole percent changes.
                percent = (int)(total * 100 / lenghtOfFile);

                if(currentPercent != percent) {
                    progressDialog.setProgressValue(percent);

                    Log.i(tag, "setProgressValue ::" + percent);
                    currentPercent = percent;
                }

                output.write(data, 0, count);
            }

            return 0;

        } catch (NullPointerException ne) {
            Log.e(tag, "NullPointerException " + ne);
        } catch (SecurityException se) {
            Log.e(tag, "SecurityException " + se);
        } catch (Exception e) {
            Log.e(tag, "Exception " + e);
        } finally {
            StreamUtils.closeInputStream(tag, input);
            StreamUtils.closeFileOutputStream(tag, output);
        }
        // A file cut short is not kept, so a later run fetches it again.
        if (output != null) {
            new File(this.filePath).delete();
        }

        return -1;
    }




}
