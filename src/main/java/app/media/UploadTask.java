/*
 * Sends files and form fields to a URL as a multipart/form-data POST on a background thread and
 * delivers the server's reply text to the observer on the main thread. execute copies url, params
 * and file paths from a RequestData observer and subscribes it to an Observable whose body checks
 * connectivity, shows a spinner, calls upload and ends the stream. upload opens the connection and
 * keeps its stream in the outputStream field, where writeFilePart and writeFormField append parts
 * before upload writes the closing boundary and reads the reply.
 */
package app.media;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.app.Activity;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import kr.go.nema.disasteralert_new.R;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;

import app.util.CommonUtils;
import app.util.StreamUtils;
import app.dialog.ProgressOverlay;
import app.dialog.SpinnerProgressOverlay;

/**
 * 파일 업로드
 */
public class UploadTask extends Observable {

    public ProgressOverlay progressDialog = null;
    /**
     * Set by upload and used by both part writers, so those can only run during an upload; it is
     * reset to null once closed.
     */
    public DataOutputStream outputStream = null;
    public Observer observer = null;

    public String url;
    public String params;
    public ArrayList<String> filePaths;

    public String tag = getClass().getName();
    public Activity activity = null;

    public UploadTask(Activity activity) {
        initActivity(activity);
    }

    private void initActivity(Activity activity) {
        this.url = null;
        this.params = null;
        this.filePaths = null;

        this.activity = activity;
        this.progressDialog = new SpinnerProgressOverlay(this.activity);

        String message = this.activity.getResources().getString(R.string.UPLOAD_FILE_DIALOG_MESSAGE);
        this.progressDialog.setMessageText(message);
    }

    @Override
    protected void subscribeActual(Observer observer) {

    }

    public void execute(Observer observer) {
        if(observer == null) {
            return;
        }

        this.observer = observer;

        // With any other observer type the fields keep their earlier values, initially null, and
        // upload then returns null without connecting.
        if(observer instanceof RequestData) {
            RequestData data = (RequestData)observer;
            this.url = data.getUrl();
            this.params = data.getParams();
            this.filePaths = data.getFiles();
        }

        // The network and file work runs on the RxJava I/O scheduler; results reach the observer
        // on the main thread.
        Observable.create(this.createObservable())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public ObservableOnSubscribe createObservable() {
        return new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter emitter) {
                boolean isConnected = CommonUtils.isNetworkConnected(UploadTask.this.activity.getApplicationContext());
                // Without a network no request is made and no spinner is shown; the emitter
                // finishes at once.
                if(!isConnected) {
                    emitter.onNext(null);
                    emitter.onComplete();
                    return;
                }

                if(UploadTask.this.progressDialog != null) {
                    UploadTask.this.progressDialog.start(true);
                }
                try {
                    String response = upload();
                    // The emitted value is the reply body, or null when inputs were missing or
                    // upload caught an exception.
                    emitter.onNext(response);
                } catch (Exception e) {
                    Log.e(UploadTask.this.tag, e.getMessage());
                }

                if(UploadTask.this.progressDialog != null) {
                    UploadTask.this.progressDialog.stopProgress();
                }
                emitter.onComplete();
            }
        };
    }

    /**
     * Reads the whole reply in 16 KB chunks and decodes it with the platform default charset; an
     * IOException, which HttpURLConnection also throws for error status codes, yields null.
     */
    public final String readResponse(HttpURLConnection connection) {
        try {
            DataInputStream inStream = new DataInputStream(connection.getInputStream() );
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            byte[] buffer = new byte[16384];
            int length = -1;

            while((length = inStream.read(buffer)) != -1) {
                bos.write(buffer,  0,  length);
            }

            bos.flush();
            String response = new String(bos.toByteArray());

            return response;

        } catch (IOException ie) {
            Log.e(tag, "IOException" + ie);
            return null;
        }
    }

    public String upload() {
        // All three inputs are required; RequestData's constructor leaves them null, so they must
        // be set before execute.
        if(this.url == null || this.params == null || this.filePaths == null) {
            return null;
        }

        HttpURLConnection connection = null;
        FileInputStream fileInputStream = null;

        try {
            URL url = new URL(this.url);

            connection = (HttpURLConnection)url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            connection.setRequestMethod("POST");

            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty(
                    "Content-Type",
                    "multipart/form-data; boundary=***b*o*u**n*d*a*r**y***; charset=UTF-8"
            );

            connection.connect();

            String name = null;
            String fileName = null;

            outputStream = new DataOutputStream(connection.getOutputStream());
            File file = null;

            // Each existing path becomes a part named by its list index, so skipped files leave
            // gaps: paths a, missing, c give upload0 and upload2. The filename is the text after
            // the last slash.
            for(int ii = 0; ii < filePaths.size(); ii++) {
                file = new File(filePaths.get(ii));
                if(file.exists()) {
                    fileInputStream = new FileInputStream(file);

                    String[] array = filePaths.get(ii).split("/");
                    name = "upload" + ii;
                    fileName = array[array.length - 1];
                    writeFilePart(name, fileName, "application/octet-stream", fileInputStream);
                }
            }

            // params is read as query-string pairs split on & and =; "id=7&flag" becomes field id
            // with value 7 and field flag with an empty value. Values are written as given,
            // without decoding.
            String[] array = params.split("&");
            String[] paramArray = null;
            String key = null;
            String value = null;

            for(int ii = 0; ii < array.length; ii++) {
                paramArray = array[ii].split("=");
                key = paramArray[0];
                value = "";
                if(paramArray.length > 1) {
                    value = paramArray[1];
                }
                writeFormField(key, value);
            }

            // The closing delimiter repeats the boundary from the Content-Type header with two
            // trailing dashes and must follow every part.
            outputStream.writeBytes("--***b*o*u**n*d*a*r**y***--" + "\r\n");

            outputStream.flush();
            outputStream.close();
            outputStream = null;

            return readResponse(connection);
        } catch (FileNotFoundException fe) {
            Log.e(tag, "FileNotFoundException" + fe);
        } catch (MalformedURLException me) {
            Log.e(tag, "MalformedURLException" + me);
        } catch (IOException ie) {
            Log.e(tag, "IOException" + ie);
        } finally {
            StreamUtils.closeFileInputStream(tag, fileInputStream);
        }

        return null;
    }

    /**
     * Each part opens with the boundary line; the name is percent-encoded with + turned into %20,
     * so the header holds only ASCII, and a blank line separates header from value.
     */
    public final void writeFormField(final String name, final String value) throws IOException {
        outputStream.writeBytes("--***b*o*u**n*d*a*r**y***" + "\r\n");
        outputStream.writeBytes(
                "Content-Disposition: form-data; name=\"" +
                        URLEncoder.encode(name, "UTF-8").replaceAll("\\+", "%20") +
                        "\"" + "\r\n"
        );
        outputStream.writeBytes("\r\n");
        outputStream.writeBytes(value);
        outputStream.writeBytes("\r\n");
    }

    /**
     * Writes one part with the same header rules as writeFormField plus a filename and
     * Content-type, then copies the stream. A 2500-byte file goes out as 1024, 1024 and 452 bytes;
     * then available() reports 0, read asks for 0 bytes and returns 0, and the loop ends.
     */
    public final void writeFilePart(final String fieldName, final String uploadFilePath, final String type, FileInputStream fileInputStream) throws IOException {
        outputStream.writeBytes("--***b*o*u**n*d*a*r**y***" + "\r\n");
        outputStream.writeBytes(
                "Content-Disposition: form-data; name=\"" +
                        URLEncoder.encode(fieldName, "UTF-8").replaceAll("\\+", "%20") +
                        "\"; filename=\"" +
                        URLEncoder.encode( uploadFilePath, "UTF-8").replaceAll("\\+", "%20") +
                        "\"" + "\r\n"
        );
        outputStream.writeBytes("Content-type: " + type + "\r\n");
        outputStream.writeBytes("\r\n");

        int bytesAvailable = fileInputStream.available();
        // A negative estimate is treated as unlimited, so the chunk size falls back to 1024.
        if (bytesAvailable < 0) {
            bytesAvailable = Integer.MAX_VALUE;
        }
        // the buffer is sized by the first chunk, at most 1024 bytes
        int bufferSize = Math.min(bytesAvailable, 1024);
        final byte[] bytes = new byte[bufferSize];
        int bytesRead = fileInputStream.read(bytes, 0, bufferSize);
        int totalRead = bytesRead;

        while(totalRead > 0) {
            outputStream.write(bytes, 0, bytesRead);

            bytesAvailable = fileInputStream.available();
            if (bytesAvailable < 0) {
                bytesAvailable = Integer.MAX_VALUE;
            }
            bufferSize = Math.min(bytesAvailable, 1024);

            bytesRead = fileInputStream.read(bytes, 0, bufferSize);
            totalRead = bytesRead;
        }

        // The CRLF ends the part's data before the next boundary line.
        outputStream.writeBytes("\r\n");
    }




}
