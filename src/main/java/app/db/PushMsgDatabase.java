/*
 * Stores the text of received push messages with a timestamp in an SQLite table and answers
 * whether a given text is already stored or removes rows older than a day. The constructor points
 * the static databasePath at the context's database directory, and open() builds the OpenHelper on
 * that path and puts the writable handle into the static database field that every query method
 * reads. open() has to run before insertPushMsg or isReceivedMessage; only deletePushMsgByDay
 * reopens by itself. Every failure is logged and turned into a fallback return value instead of
 * being thrown.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class PushMsgDatabase
{

    /**
     * Default location, used only until a constructor replaces it with the context's database
     * path.
     */
    public static String databasePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "cbsapp1.db";
    /**
     * Static, so opening a second instance replaces the handle that all instances use.
     */
    public static SQLiteDatabase database;
    public OpenHelper helper;
    public Context context;

    public PushMsgDatabase(Context context)
    {
        this.context = context;
        try
        {
            // Must run before open(), because the helper is built on whatever path this leaves
            // behind.
            PushMsgDatabase.databasePath = context.getDatabasePath("cbsapp1.db").getPath();
        }
        catch (NullPointerException e)
        {
            Log.e("DatabaseHelper", "" + e);
        }
        catch (SecurityException e)
        {
            Log.e("DatabaseHelper", "" + e);
        }
        catch (Exception e)
        {
            Log.e("DatabaseHelper", "" + e);
        }
    }

    /**
     * Opens DB
     *
     * @return this
     */
    public PushMsgDatabase open()
    {
        try
        {
            // Version 1 is compared with the stored version to decide whether onCreate or
            // onUpgrade runs.
            helper = new OpenHelper(context, PushMsgDatabase.databasePath, null, 1);
            // If this throws, database keeps its earlier value, which is null on first use, and
            // later calls fall into their fallback returns.
            PushMsgDatabase.database = helper.getWritableDatabase();
        }
        catch (NullPointerException e)
        {
            Log.e("DatabaseHelper", "" + e);
        }
        catch (SecurityException e)
        {
            Log.e("DatabaseHelper", "" + e);
        }
        catch (Exception e)
        {
            Log.e("DatabaseHelper", "" + e);
        }

        return this;
    }

    /**
     * Inserts push msg
     *
     * @param msg message received
     * @return row id of the inserted message, or -99 on failure
     */
    public long insertPushMsg(String msg)
    {


        try
        {
            ContentValues values = new ContentValues();
            values.put("msg", msg);
            // Local time in "yyyy-MM-dd HH:mm:ss" form, which SQLite's julianday() can parse in
            // deletePushMsgByDay.
            values.put("date", DbUtils.currentTimestamp());
            // SQLiteDatabase.insert returns -1 on an SQLite error without throwing, so -1 and -99
            // are separate failure signals.
            return PushMsgDatabase.database.insert("push_msg", null, values);
        }
        catch (NullPointerException e)
        {
            Log.e("DatabaseHelper", "" + e);
        }
        catch (SecurityException e)
        {
            Log.e("DatabaseHelper", "" + e);
        }
        catch (Exception e)
        {
            Log.e("DatabaseHelper", "" + e);
        }
        // Reached only after an exception, for example a null database when open() was never
        // called or failed.
        return -99;

    }


    public class OpenHelper extends SQLiteOpenHelper
    {

        public OpenHelper(Context context, String name,
                          SQLiteDatabase.CursorFactory factory, int version)
        {
            super(context, name, factory, version);
            try
            {
                // Repeats the path setup from the constructor, but super has already received the
                // name passed in.
                PushMsgDatabase.databasePath = context.getDatabasePath("cbsapp1.db").getPath();
            }
            catch (NullPointerException e)
            {
                Log.e("DatabaseHelper", "" + e);
            }
            catch (SecurityException e)
            {
                Log.e("DatabaseHelper", "" + e);
            }
            catch (Exception e)
            {
                Log.e("DatabaseHelper", "" + e);
            }
        }


        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // The date column has no declared type, and the timestamp is stored as text.
            db.execSQL("CREATE TABLE push_msg("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "msg TEXT  NOT NULL , date);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion)
        {
            // An upgrade drops every stored message instead of migrating the rows.
            db.execSQL("DROP TABLE IF EXISTS push_msg");
            onCreate(db);
        }
    }

    /**
     * Find whether the message is already received earlier.
     *
     * @param push_msg Push Message
     */
    public boolean isReceivedMessage(String push_msg)
    {
        Log.d("CURSOR", "isReceivedMessage: ");
        boolean isReceivedMessage = false;
        // Doubles single quotes so the text can sit inside a quoted SQL literal, for example it's
        // becomes it''s.
        push_msg = push_msg.replace("'", "''");

        try (Cursor c = PushMsgDatabase.database.query("push_msg", null, "msg" + " = '" + push_msg + "'", null, null, null, null))
        {

            // Any number of matching rows counts as already received.
            if (c != null && c.getCount() != 0)
            {
                isReceivedMessage = true;
                Log.e("test", "==============================================");
            }

            if (c != null)
            {
                c.close();
            }

            return isReceivedMessage;
        }
        catch (NullPointerException e)
        {
            Log.e("DatabaseHelper", "" + e);
        }
        catch (SecurityException e)
        {
            Log.e("DatabaseHelper", "" + e);
        }
        catch (Exception e)
        {
            Log.e("DatabaseHelper", "" + e);
        }

        // Also returned when the query throws, so a failed lookup looks the same as a new message.
        return false;
    }

    /**
     * Deletes push messages that are more than one day old
     */
    public int deletePushMsgByDay()
    {
        Log.d("CURSOR", "deletePushMSGByDay: ");
        try
        {
            // Lets cleanup work even if open() was never called or failed earlier.
            if (PushMsgDatabase.database == null || helper == null)
            {
                open();
            }
            // julianday() subtraction gives an age in days. A row stored 36 hours ago gives 1.5
            // and is deleted, and one stored 20 hours ago gives about 0.83 and is kept.
            // 'localtime' matches the local-time timestamps written by insertPushMsg.
            return PushMsgDatabase.database.delete("push_msg", "(julianday('now', 'localtime') - julianday(date))>1;", null);

        }
        catch (SQLException e)
        {
            Log.e("DbOpenHelper", "deletePushMSGByDay - SQLException " + e);
        }
        catch (NullPointerException e)
        {
            Log.e("DbOpenHelper", "deletePushMSGByDay - NullPointerException " + e);
        }
        // -1 means the delete failed, and a success returns the number of rows removed, which may
        // be 0.
        return -1;
    }
}
