package com.velvidor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * Holds the logged-in user in a one-row login table.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "velvidor_login";

    private static final String TABLE_LOGIN = "login";

    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_UID = "uid";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_BUSINESS = "business";
    private static final String KEY_ISADMIN = "isadmin";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_LOGIN + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_NAME + " TEXT,"
                + KEY_UID + " TEXT,"
                + KEY_PASSWORD + " TEXT,"
                + KEY_BUSINESS + " TEXT,"
                + KEY_ISADMIN + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGIN);
        onCreate(db);
    }

    public void addUser(String name, String uid, String password, String business, String isAdmin) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_NAME, name);
        values.put(KEY_UID, uid);
        values.put(KEY_PASSWORD, password);
        values.put(KEY_BUSINESS, business);
        values.put(KEY_ISADMIN, isAdmin);

        db.insert(TABLE_LOGIN, null, values);
        db.close();
    }

    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_LOGIN, new String[] { KEY_NAME, KEY_UID, KEY_PASSWORD, KEY_BUSINESS, KEY_ISADMIN },
                null, null, null, null, KEY_ID, "1");
        if (cursor.moveToFirst()) {
            user.put(KEY_NAME, cursor.getString(0));
            user.put(KEY_UID, cursor.getString(1));
            user.put(KEY_PASSWORD, cursor.getString(2));
            user.put(KEY_BUSINESS, cursor.getString(3));
            user.put(KEY_ISADMIN, cursor.getString(4));
        }
        cursor.close();
        db.close();
        return user;
    }

    public int getRowCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + KEY_ID + " FROM " + TABLE_LOGIN, null);
        int rowCount = cursor.getCount();
        cursor.close();
        db.close();
        return rowCount;
    }

    public void resetUserTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_LOGIN, null, null);
        db.close();
    }
}
