package com.melvivo.baimiao.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database: the recognition history (t_recognize_history) and the history
 * categories (t_recognize_category). The DAOs open a helper per call and close it again.
 */
public class BLSQLHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "recognize_history.db";
    public static final int DATABASE_VERSION = 1;

    public static final String TABLE_RECOGNIZE_HISTORY = "t_recognize_history";
    public static final String TABLE_RECOGNIZE_CATEGORY = "t_recognize_category";

    /**
     * status: 1 saved, 2 recognised, 3 failed. scan_type: 0 image, 1 form, 2 PDF, 3 album save.
     * categoryId 0 means no category. createTime is in seconds.
     */
    private static final String CREATE_RECOGNIZE_HISTORY = "CREATE TABLE IF NOT EXISTS " + TABLE_RECOGNIZE_HISTORY + " ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "task_id TEXT, "
            + "json_result_string TEXT, "
            + "json_image_string TEXT, "
            + "asset_identifier TEXT, "
            + "full_image_key TEXT, "
            + "from_extension INTEGER NOT NULL DEFAULT 0, "
            + "isLongImageItem INTEGER NOT NULL DEFAULT 0, "
            + "imageCount INTEGER NOT NULL DEFAULT 0, "
            + "categoryId INTEGER NOT NULL DEFAULT 0, "
            + "status INTEGER NOT NULL DEFAULT 0, "
            + "scan_type INTEGER NOT NULL DEFAULT 0, "
            + "modified_result_string TEXT, "
            + "createTime INTEGER NOT NULL DEFAULT 0)";

    /** weight gives the display order; createTime is in seconds. */
    private static final String CREATE_RECOGNIZE_CATEGORY = "CREATE TABLE IF NOT EXISTS " + TABLE_RECOGNIZE_CATEGORY + " ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "name TEXT NOT NULL, "
            + "weight INTEGER NOT NULL DEFAULT 0, "
            + "parentId INTEGER NOT NULL DEFAULT 0, "
            + "createTime INTEGER NOT NULL DEFAULT 0)";

    public BLSQLHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_RECOGNIZE_HISTORY);
        db.execSQL(CREATE_RECOGNIZE_CATEGORY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
