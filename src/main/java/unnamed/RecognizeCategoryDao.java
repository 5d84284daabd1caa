package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvivo.baimiao.data.BLSQLHelper;
import com.melvivo.baimiao.domain.RecognizeCategoryInfo;
import com.melvivo.baimiao.domain.RecognizeCategoryItem;

import java.util.ArrayList;

/**
 * Data access for the t_recognize_category table: the user's history categories, ordered by
 * weight. Like RecognizeHistoryDao, every method opens its own BLSQLHelper and closes it again.
 */
public class RecognizeCategoryDao {

    public static final String TABLE = "t_recognize_category";

    public static volatile RecognizeCategoryDao instance;

    public Context context;

    /**
     * Only the first caller's context is kept, as its application context.
     */
    public static RecognizeCategoryDao getInstance(Context context) {
        if (instance == null) {
            synchronized (RecognizeCategoryDao.class) {
                if (instance == null) {
                    instance = new RecognizeCategoryDao(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public RecognizeCategoryDao(Context context) {
        this.context = context;
    }

    /**
     * All categories, lowest weight first (ties by id). Never null; the list is a fresh one.
     */
    public RecognizeCategoryInfo loadCategoryInfo() {
        ArrayList<RecognizeCategoryItem> items = new ArrayList<>();
        SQLiteOpenHelper helper = new BLSQLHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query(TABLE, null, null, null, null, null, "weight ASC, id ASC");
        while (cursor.moveToNext()) {
            items.add(readItem(cursor));
        }
        cursor.close();
        db.close();
        helper.close();
        return new RecognizeCategoryInfo(items);
    }

    /**
     * The category with exactly this name, or null.
     */
    public RecognizeCategoryItem findByName(String name) {
        if (name == null) {
            return null;
        }
        SQLiteOpenHelper helper = new BLSQLHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query(TABLE, null, "name=?", new String[]{name}, null, null, "id ASC", "1");
        RecognizeCategoryItem item = null;
        if (cursor.moveToFirst()) {
            item = readItem(cursor);
        }
        cursor.close();
        db.close();
        helper.close();
        return item;
    }

    /**
     * Inserts the category and gives it the new row id, which is also returned.
     */
    public long insertItem(RecognizeCategoryItem item) {
        SQLiteOpenHelper helper = new BLSQLHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        long id = db.insertOrThrow(TABLE, null, toValues(item));
        db.close();
        helper.close();
        item.setId((int) id);
        return id;
    }

    /**
     * Writes name, weight, parent and creation time of the row with the item's id.
     */
    public void updateItem(RecognizeCategoryItem item) {
        SQLiteOpenHelper helper = new BLSQLHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.update(TABLE, toValues(item), "id=?", new String[]{String.valueOf(item.getId())});
        db.close();
        helper.close();
    }

    public void deleteItem(int id) {
        SQLiteOpenHelper helper = new BLSQLHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(TABLE, "id=?", new String[]{String.valueOf(id)});
        db.close();
        helper.close();
    }

    /**
     * Stores the list's order: each category's weight becomes its position plus one, in one
     * transaction. The items' weights are updated to match.
     */
    public void saveCategoryInfo(RecognizeCategoryInfo info) {
        if (info == null || info.getItems() == null) {
            return;
        }
        SQLiteOpenHelper helper = new BLSQLHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ArrayList<RecognizeCategoryItem> items = info.getItems();
            for (int i = 0; i < items.size(); i++) {
                RecognizeCategoryItem item = items.get(i);
                item.setWeight(i + 1);
                ContentValues values = new ContentValues();
                values.put("weight", item.getWeight());
                db.update(TABLE, values, "id=?", new String[]{String.valueOf(item.getId())});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
        helper.close();
    }

    private static ContentValues toValues(RecognizeCategoryItem item) {
        ContentValues values = new ContentValues();
        values.put("name", item.getName());
        values.put("weight", item.getWeight());
        values.put("parentId", item.getParentId());
        values.put("createTime", item.getCreateTime());
        return values;
    }

    private static RecognizeCategoryItem readItem(Cursor cursor) {
        RecognizeCategoryItem item = new RecognizeCategoryItem();
        item.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        item.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        item.setWeight(cursor.getInt(cursor.getColumnIndexOrThrow("weight")));
        item.setParentId(cursor.getInt(cursor.getColumnIndexOrThrow("parentId")));
        item.setCreateTime(cursor.getLong(cursor.getColumnIndexOrThrow("createTime")));
        return item;
    }
}
