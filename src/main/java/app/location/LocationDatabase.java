/*
 * Keeps a list of locations in a single SQLite table and maps its rows to LocationInfo objects.
 * One shared instance, built by getInstance, opens the database writable in its constructor
 * through the inner helper. The helper creates the table and, on a version change, drops and
 * recreates it. Every read passes the columns array, so the fixed index fields match the cursor
 * positions. saveLocations syncs the table against a given list. The update methods change either
 * the descriptive columns or only the INTEREST flag, so a sync keeps stored flags.
 */
package app.location;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocationDatabase {

    /**
     * Opened writable once in the constructor and shared by every query; close() closes it.
     */
    public SQLiteDatabase database;
    public DatabaseHelper dbHelper;

    public final String dbName = "Location.db";
    /**
     * Passed to the helper as the schema version; opening a file stored under a lower number runs
     * onUpgrade, which drops the table and every row with it, INTEREST flags included.
     */
    public final int version = 5;
    public final String tableName = "LOCATION_TABLE";
    /**
     * Lazily set by getInstance and cleared by close(), so the first call after a close builds a
     * new instance and reopens the file.
     */
    public static LocationDatabase instance = null;

    public final String idColumn = "LOCATION_ID";
    public final int idIndex = 0;
    public final String nameColumn = "LOCATION_NM";
    public final int nameIndex = 1;
    public final String sidoColumn = "SIDO";
    public final int sidoIndex = 2;
    public final String gugunColumn = "GUGUN";
    public final int gugunIndex = 3;
    public final String dongColumn = "DONG";
    public final int dongIndex = 4;
    public final String interestColumn = "INTEREST";
    public final int interestIndex = 5;
    /**
     * The order of this array fixes the cursor positions read through idIndex to interestIndex, so
     * the two must change together; moving SIDO to the front, for example, would require sidoIndex
     * to become 0.
     */
    public final String[] columns = new String[] {idColumn,nameColumn,sidoColumn,gugunColumn,dongColumn,interestColumn};

    /**
     * LOCATION_ID has no primary key or unique constraint, so the table itself allows duplicate
     * ids; saveLocations avoids them by checking findById before each insert.
     */
    public final String createSql = "create table LOCATION_TABLE ( LOCATION_ID TEXT not null , LOCATION_NM TEXT , SIDO TEXT , GUGUN TEXT , DONG TEXT , INTEREST Integer ); ";

    /**
     * Returns the shared instance, creating it on the first call or after close().
     */
    public static LocationDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new LocationDatabase(context);
        }
        return instance;
    }


    public LocationDatabase(Context context) {
        // The application context is passed so the helper does not hold on to the caller's
        // context; getWritableDatabase runs onCreate or onUpgrade when the file is first opened.
        this.dbHelper = new DatabaseHelper(context.getApplicationContext(),dbName,null, version);
        this.database = dbHelper.getWritableDatabase();
    }



    public void deleteLocation(LocationInfo location) {
        // Removes every row carrying this id; an id with no row deletes nothing.
        this.database.delete(this.tableName,"LOCATION_ID = ?",  new String[]{location.getId()});
    }

    /**
     * Syncs the table to the given list in one transaction. New ids are inserted, existing ones
     * get name, sido, gugun and dong updated with INTEREST left alone. Only a full list (asked for
     * without lastUpdated) deletes the ids absent from it; a reply of the changes since lastUpdated
     * holds only those.
     */
    public void saveLocations(List<LocationInfo> locations, boolean full) {

        int locationsSize = locations.size();
        LocationInfo location = null;
        ContentValues cv = null;
        this.database.beginTransaction();
        // Snapshot of all rows, read inside the transaction; each incoming id is removed from it
        // below, so afterwards it holds only ids absent from the list. Example: a table with A, B
        // and C and a list of A and D, with full true, inserts D, updates A and deletes B and C;
        // with full false, B and C stay.
        Map<String, LocationInfo> dbCache = getAllAsMap();
        for (int i =0 ; i < locationsSize; i++) {

            location = locations.get(i);

            dbCache.remove(location.getId());

            // A missing id is inserted with the list's INTEREST value; an existing one goes
            // through updateInfo, which leaves its stored INTEREST as is.
            if (findById(location.getId()) == null) {
                cv = new ContentValues();
                cv.put(this.idColumn,location.getId());
                cv.put(this.nameColumn, location.getName());
                cv.put(this.sidoColumn,location.getSido());
                cv.put(this.gugunColumn,location.getGugun());
                cv.put(this.dongColumn,location.getDong());
                cv.put(this.interestColumn, location.isInterest() ? 1 : 0);

                this.database.insert(this.tableName,null, cv);
            }else {
                updateInfo(location);
            }
        }


        // Runs while the transaction is still open, so the deletions commit together with the
        // inserts and updates.
        if (full) {
            for (String key : dbCache.keySet()) {
                LocationInfo info = dbCache.get(key);
                deleteLocation(info);
            }
        }

        // Marking success before endTransaction is what commits; without it endTransaction would
        // roll the whole sync back.
        this.database.setTransactionSuccessful();
        this.database.endTransaction();

        Log.d("LocationDB", "insertLocations: done!");
        // Logs the size of the given list, not the number of rows in the table.
        Log.d("LocationDB", "locationDB count: " + locationsSize);

    }

    public void close() {
        // The singleton is cleared first, so the next getInstance opens a new connection instead
        // of returning this closed one.
        LocationDatabase.instance = null;
        this.database.close();
    }

    /**
     * Returns rows whose INTEREST is 1; with exceptionCurrent true, the row with id "0000000000"
     * is left out.
     */
    public List<LocationInfo> getInterestLocations(boolean exceptionCurrent) {
        List<LocationInfo> list = new ArrayList<LocationInfo>();
        Cursor cursor = null;
        if (exceptionCurrent) {
            cursor = this.database.query(this.tableName,this.columns,"INTEREST = ? AND LOCATION_ID <> ?",new String[] {"1","0000000000"},null, null,null);
        }else {
            cursor = this.database.query(this.tableName,this.columns,"INTEREST = ? ", new String[] {"1"},null,null,null);
        }

        LocationInfo locationInfo = null;

        while (cursor.moveToNext()) {
            locationInfo = new LocationInfo();
            locationInfo.setId(cursor.getString(idIndex));
            locationInfo.setName(cursor.getString(nameIndex));
            locationInfo.setSido(cursor.getString(sidoIndex));
            locationInfo.setGugun(cursor.getString(gugunIndex));
            locationInfo.setDong(cursor.getString(dongIndex));
            locationInfo.setInterest(cursor.getInt(interestIndex) == 1);
            list.add(locationInfo);
        }

        cursor.close();

        return list;
    }

    /**
     * A null id returns null without a query; if several rows share the id, the first one the
     * cursor yields is used.
     */
    public LocationInfo findById(String locationId) {
        LocationInfo locationInfo = null;

        if (locationId != null) {
            Cursor cursor = this.database.query(this.tableName, this.columns, "LOCATION_ID = ?", new String[] {locationId}, null,null,null);
            if (cursor.moveToFirst()){
                locationInfo = new LocationInfo();
                locationInfo.setId(cursor.getString(idIndex));
                locationInfo.setName(cursor.getString(nameIndex));
                locationInfo.setSido(cursor.getString(sidoIndex));
                locationInfo.setGugun(cursor.getString(gugunIndex));
                locationInfo.setDong(cursor.getString(dongIndex));
                locationInfo.setInterest(cursor.getInt(interestIndex) == 1);
            }
            cursor.close();
        }

        return locationInfo;
    }

    /**
     * Reads every row into a map keyed by id; with duplicate ids, the row read last wins.
     */
    public Map<String, LocationInfo> getAllAsMap() {
        Map<String, LocationInfo> locationDBCache = new HashMap<String, LocationInfo>();
        LocationInfo locationInfo = null;
        Cursor cursor = this.database.query(this.tableName,this.columns,null,null,null, null,null);
        while (cursor.moveToNext()) {
            locationInfo = new LocationInfo();
            locationInfo.setId(cursor.getString(idIndex));
            locationInfo.setName(cursor.getString(nameIndex));
            locationInfo.setSido(cursor.getString(sidoIndex));
            locationInfo.setGugun(cursor.getString(gugunIndex));
            locationInfo.setDong(cursor.getString(dongIndex));
            locationInfo.setInterest(cursor.getInt(interestIndex) == 1);
            locationDBCache.put(locationInfo.getId(), locationInfo);
        }

        cursor.close();

        return locationDBCache;
    }


    /**
     * Matches SIDO and GUGUN exactly; it returns an empty list without querying only when both
     * arguments are null.
     */
    public List<LocationInfo> getLocationsBySidoGugun(String sido, String gugun) {
        List<LocationInfo> list = new ArrayList<LocationInfo>();
        LocationInfo locationInfo = null;
        if (sido == null && gugun == null) {
            return list;
        }

        Cursor cursor = this.database.query(this.tableName,this.columns,"SIDO = ? AND GUGUN = ?",new String[] {sido,gugun},null,null,null);
        while (cursor.moveToNext()) {
            locationInfo = new LocationInfo();
            locationInfo.setId(cursor.getString(idIndex));
            locationInfo.setName(cursor.getString(nameIndex));
            locationInfo.setSido(cursor.getString(sidoIndex));
            locationInfo.setGugun(cursor.getString(gugunIndex));
            locationInfo.setDong(cursor.getString(dongIndex));
            locationInfo.setInterest(cursor.getInt(interestIndex) == 1);
            list.add(locationInfo);
        }
        cursor.close();
        return list;
    }


    /**
     * Returns only rows of the given SIDO whose DONG is "전체"; a null sido gives an empty list.
     */
    public List<LocationInfo> getLocationsBySido(String sido) {
        List<LocationInfo> list = new ArrayList<LocationInfo>();
        if (sido != null) {
            Cursor cursor = this.database.query(this.tableName,this.columns,"SIDO = ? AND DONG= ?",new String[] {sido, "전체"},null,null,null);
            LocationInfo locationInfo = null;
            if (sido.equals("세종특별자치시")) {
                cursor.close();
                cursor = this.database.query(this.tableName,this.columns,"SIDO = ? AND DONG= ?",new String[] {sido, "전체"},null,null,null);
            }



            while (cursor.moveToNext()) {
                locationInfo = new LocationInfo();
                locationInfo.setId(cursor.getString(idIndex));
                locationInfo.setName(cursor.getString(nameIndex));
                locationInfo.setSido(cursor.getString(sidoIndex));
                locationInfo.setGugun(cursor.getString(gugunIndex));
                locationInfo.setDong(cursor.getString(dongIndex));
                locationInfo.setInterest(cursor.getInt(interestIndex) == 1);
                list.add(locationInfo);
            }
            cursor.close();
        }

        return list;
    }


    /**
     * GUGUN is matched as a substring through LIKE with % on both sides, so an argument ab matches
     * a stored xaby, and % or _ inside the argument act as wildcards. Only the first matching row
     * is returned, and a null argument gives null.
     */
    public LocationInfo findBySidoGugunLike(String sido, String gugun) {
        LocationInfo locationInfo = null;
       if (sido!=null && gugun != null) {
           Cursor cursor = this.database.query(this.tableName,this.columns,"SIDO = ? AND GUGUN like ?",new String[] {sido,"%" + gugun + "%"},null, null,null );

           if (cursor.moveToFirst()) {
               locationInfo = new LocationInfo();
               locationInfo.setId(cursor.getString(idIndex));
               locationInfo.setName(cursor.getString(nameIndex));
               locationInfo.setSido(cursor.getString(sidoIndex));
               locationInfo.setGugun(cursor.getString(gugunIndex));
               locationInfo.setDong(cursor.getString(dongIndex));
               locationInfo.setInterest(cursor.getInt(interestIndex) == 1 ? true: false);
           }

           cursor.close();

       }
        return locationInfo;
    }


    /**
     * The LinkedHashSet drops repeats while keeping first-seen cursor order, so rows with SIDO A,
     * B, A give [A, B]. With exception true, the row with id "0000000000" is skipped, so a SIDO
     * found only there does not appear.
     */
    public List<String> getSidoNames(boolean exception) {
        Set<String> set = new LinkedHashSet<String>();
        Cursor cursor = null;
        if (exception) {
            cursor = this.database.query(this.tableName,this.columns,"LOCATION_ID <> ?", new String[] {"0000000000"}, null, null,  null);
        }else {
            cursor = this.database.query(this.tableName,this.columns,null,null,null,null,null);
        }

        while (cursor.moveToNext()) {
            set.add(cursor.getString(sidoIndex));
        }

        cursor.close();

        return new ArrayList<String>(set);
    }

    /**
     * Writes only INTEREST, as 1 or 0, for every row with the location's id; other columns are
     * untouched.
     */
    public void updateInterest(LocationInfo location) {
        ContentValues cv = new ContentValues();

        cv.put(this.interestColumn, location.isInterest() ? 1 : 0);

        this.database.update(this.tableName, cv, "LOCATION_ID = ?", new String[] {location.getId()});

    }



    /**
     * Wraps the per-row updates in one transaction so they commit together.
     */
    public void updateInterestAll(List<LocationInfo> locations) {
        int locationsSize = locations.size();
        this.database.beginTransaction();
        LocationInfo location = null;
        for (int i = 0; i < locationsSize; i++) {
            location = locations.get(i);
            updateInterest(location);
        }
        this.database.setTransactionSuccessful();
        this.database.endTransaction();
    }


    /**
     * Writes name, sido, gugun and dong but not INTEREST, which is how saveLocations keeps stored
     * INTEREST values.
     */
    public synchronized void updateInfo(LocationInfo location) {


        ContentValues cv = new ContentValues();


        cv.put(this.nameColumn,location.getName());
        cv.put(this.sidoColumn,location.getSido());
        cv.put(this.gugunColumn,location.getGugun());
        cv.put(this.dongColumn,location.getDong());

        this.database.update(this.tableName,cv,"LOCATION_ID = ?",new String[] {location.getId()});

    }


    /**
     * With no where clause, this sets INTEREST to 0 on every row.
     */
    public void resetInterest() {
        ContentValues cv = new ContentValues();


        cv.put(this.interestColumn,0);

        this.database.update(this.tableName,cv,null,null);

    }

    /**
     * Declared as an inner class so it can read createSql and tableName from the enclosing
     * instance.
     */
    public class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context,name,factory,version);

        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(createSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A version change discards the table and all its rows, then recreates it empty.
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            onCreate(db);
        }

    }

}
