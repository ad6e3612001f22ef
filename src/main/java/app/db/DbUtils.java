package app.db;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Handles database operations
 */
public abstract class DbUtils
{
    public static PushMsgDatabase instance;

    /**
     * Gets an instace of {@link PushMsgDatabase} class.
     * {@link PushMsgDatabase} class Handles with database operations
     */
    public static PushMsgDatabase getInstance(Context context)
    {
        // Created and opened only on the first call; later calls return the same instance and
        // ignore the passed context.
        if (instance == null)
        {
            instance = new PushMsgDatabase(context);
            instance.open();
        }

        return instance;
    }

    /**
     * Gets current timestamp
     *
     * @return formatted timestamp
     */
    public static String currentTimestamp()
    {
        Calendar calendar = Calendar.getInstance();
        // Local time on a 24-hour clock; deletePushMsgByDay compares this text against
        // julianday('now', 'localtime').
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(calendar.getTime());
    }
}
