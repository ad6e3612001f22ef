/*
 * Close helpers meant for finally blocks. Each accepts null, closes the stream and logs any
 * checked or runtime exception under the caller's tag instead of throwing it, so cleanup code need
 * not catch anything itself.
 */
package app.util;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamUtils
{
    public static void closeFileInputStream(String tag, FileInputStream fis)
    {
        try
        {
            if (fis != null)
            {
                fis.close();
            }
        }
        catch (IOException e)
        {
            Log.e(tag, "closeFileInputStream IOException" + e);
        }
        catch (Exception e)
        {
            // Reached for runtime exceptions from close, so the helper still returns normally.
            Log.e(tag, "closeFileInputStream Exception : " + e);
        }
    }

    /**
     * Same contract as the input variant, though its IOException log line omits the exception
     * text.
     */
    public static void closeFileOutputStream(String tag, FileOutputStream fos)
    {
        try
        {
            if (fos != null)
            {
                fos.close();
            }
        }
        catch (IOException e)
        {
            Log.e(tag, "fileOutputStream close IOException");
        }
        catch (Exception e)
        {
            Log.e(tag, "fileOutputStream Exception : " + e);
        }
    }

    public static void closeInputStream(String tag, InputStream is)
    {
        try
        {
            if (is != null)
            {
                is.close();
            }
        }
        catch (IOException e)
        {
            Log.e(tag, "closeInputStream IOException" + e);
        }
        catch (Exception e)
        {
            Log.e(tag, "closeInputStream Exception : " + e);
        }
    }

    public static void closeOutputStream(String tag, OutputStream os)
    {
        try
        {
            if (os != null)
            {
                // Flushing before close pushes out any buffered bytes, and both steps run inside
                // the same try.
                os.flush();
                os.close();
            }
        }
        catch (IOException e)
        {
            Log.e(tag, "closeOutputStreamIOException" + e);
        }
        catch (Exception e)
        {
            Log.e(tag, "closeOutputStream Exception : " + e);
        }

    }
}
