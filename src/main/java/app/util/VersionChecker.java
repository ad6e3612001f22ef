/*
 * A thread that fetches the store details page for a package and cuts the text between the marker
 * softwareVersion"> and the next closing tag. It passes the result to the listener, which runs on
 * the thread executing run(): the new thread when started with start(). The listener receives ""
 * when the marker is absent or the download fails with an IOException.
 */
package app.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class VersionChecker extends Thread
{
    public interface VersionListener
    {
        void onVersionFound(String version);
    }

    public VersionListener listener;
    public String packageName;

    public VersionChecker(String packageName, VersionListener listener)
    {
        this.listener = listener;
        this.packageName = packageName;
    }

    /**
     * Returns the page with each line ending in \n. A non-200 response, a null connection or a
     * malformed URL gives "", while other I/O errors propagate. Only the connect timeout is set,
     * at 30 seconds.
     */
    public final String downloadPage(String url) throws IOException
    {
        StringBuilder pageBuilder = new StringBuilder();

        try
        {
            URL apiUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) apiUrl.openConnection();

            if (conn != null)
            {
                conn.setConnectTimeout(30000);
                conn.setUseCaches(false);

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader brd = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    String line;

                    while ((line = brd.readLine()) != null)
                    {
                        pageBuilder.append(line + '\n');
                    }
                    brd.close();
                }
                conn.disconnect();
            }
        }
        catch (MalformedURLException e)
        {
            return "";
        }

        return pageBuilder.toString();
    }

    @Override
    public void run()
    {
        String newVersion = "";

        try
        {
            String page = downloadPage(String.format("https://play.google.com/store/apps/details?id=%s", packageName));

            int start = page.toString().indexOf("softwareVersion\">");

            if (start != -1)
            {
                // 17 is the length of the marker, so start lands just past its closing >. For
                // softwareVersion">  1.2 </div> the cut is "  1.2 ", and trim gives 1.2.
                final int NEW_VERSION_OFFSET = 17;
                start += NEW_VERSION_OFFSET;

                // Cut at the closing tag after the marker
                int end = page.indexOf("</", start);

                newVersion = page.substring(start, end).trim();
            }
        }
        catch (IOException e)
        {

        }

        if (listener != null)
        {
            listener.onVersionFound(newVersion);
        }
    }
}
