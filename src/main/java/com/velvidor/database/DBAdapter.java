package com.velvidor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Favourite sellers in table tbl_velvidor_fav. The database is opened by open(), not by the
 * constructor.
 */
public class DBAdapter {
    private static final String DATABASE_NAME = "velvidor_fav";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_FAV = "tbl_velvidor_fav";

    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_WEBSITE = "website";
    private static final String KEY_CALLNUMBER = "callnumber";
    private static final String KEY_LAT = "lat";
    private static final String KEY_LNG = "lng";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_ADDRESS2 = "address2";
    private static final String KEY_IMAGE = "image";

    private static SQLiteDatabase db;

    private final Context context;
    private DatabaseHelper dbHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_FAV + " ("
                    + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_TITLE + " TEXT, "
                    + KEY_DESCRIPTION + " TEXT, "
                    + KEY_WEBSITE + " TEXT, "
                    + KEY_CALLNUMBER + " TEXT, "
                    + KEY_LAT + " TEXT, "
                    + KEY_LNG + " TEXT, "
                    + KEY_ADDRESS + " TEXT, "
                    + KEY_EMAIL + " TEXT, "
                    + KEY_ADDRESS2 + " TEXT, "
                    + KEY_IMAGE + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAV);
            onCreate(db);
        }
    }

    public DBAdapter(Context context) {
        this.context = context;
    }

    public DBAdapter open() {
        dbHelper = new DatabaseHelper(context);
        db = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * Uses the database opened by the last open() call.
     */
    public static long insert_table_velvidor_fav(String table, String title, String description, String website,
            String callnumber, String lat, String lng, String address, String email, String address2, String image) {
        ContentValues values = new ContentValues();
        values.put(KEY_TITLE, title);
        values.put(KEY_DESCRIPTION, description);
        values.put(KEY_WEBSITE, website);
        values.put(KEY_CALLNUMBER, callnumber);
        values.put(KEY_LAT, lat);
        values.put(KEY_LNG, lng);
        values.put(KEY_ADDRESS, address);
        values.put(KEY_EMAIL, email);
        values.put(KEY_ADDRESS2, address2);
        values.put(KEY_IMAGE, image);
        return db.insert(table, null, values);
    }

    public void delete_fav(String title) {
        db.delete(TABLE_FAV, KEY_TITLE + " = ?", new String[] { title });
    }
}
