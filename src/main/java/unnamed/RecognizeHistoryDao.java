/*
 * Stores recognition history rows in the SQLite table t_recognize_history and reads them back as
 * RecognizeHistoryItem objects or RecognizeHistoryInfo lists. Every method that touches the
 * database builds its own BLSQLHelper and closes the database and the helper before it returns, so
 * no connection is held between calls. List reads go through queryWithArgs. Single-row lookups
 * repeat the same cursor-to-item mapping. Only updateRecord, deleteByIds and moveToCategory then
 * call the optional ChangeListener, always with null; the other writes change rows silently. A
 * process-wide instance is reached through getInstance.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lzy.imagepicker.bean.ImageFolder;
import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.data.BLSQLHelper;
import com.melvivo.baimiao.domain.GeneralResult;
import com.melvivo.baimiao.domain.RecognizeHistoryInfo;
import com.melvivo.baimiao.domain.RecognizeHistoryItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class RecognizeHistoryDao {
    /**
     * Tag passed to Logger for every log line written by this class.
     */
    public static final String TAG = "h31";

    /**
     * Only one listener is held: a new call replaces the old one, and passing null stops
     * notifications.
     */
    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Every call made by this class passes null, so the argument only signals that some rows
     * changed.
     */
    public interface ChangeListener {
        void onChanged(RecognizeHistoryItem recognizeHistoryItem);
    }

    /**
     * Volatile so that a thread reading a non-null reference outside the lock also sees the fields
     * the constructor set.
     */
    public static volatile RecognizeHistoryDao instance;

    /**
     * Kept for the instance's lifetime and handed to each BLSQLHelper that a database call
     * creates.
     */
    public Context context;
    public ChangeListener listener;
    public Gson gson;

    /**
     * Uses double-checked locking. The first null check keeps later calls free of the lock. The
     * second check, made inside the lock, stops two threads that both saw null from each building
     * an instance. The context of the first call is kept, and arguments on later calls are
     * ignored.
     */
    public static RecognizeHistoryDao getInstance(Context context) {
        if (instance == null) {
            synchronized (RecognizeHistoryDao.class) {
                if (instance == null) {
                    instance = new RecognizeHistoryDao(context);
                }
            }
        }
        return instance;
    }

    public RecognizeHistoryDao(Context context) {
        this.context = context;
        gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    }

    /**
     * Returns the id of the inserted or matched row. It returns 0 when an item with imageCount of
     * 0 or less updates rows that already exist.
     */
    public long saveItem(RecognizeHistoryItem recognizeHistoryItem) {
        return upsertItem(recognizeHistoryItem);
    }

    /**
     * Looks for candidate rows first and then decides between insert and update. Items with
     * imageCount above 0 are matched on full_image_key and imageCount, then narrowed by hashing
     * each candidate's image paths. Other items are matched on full_image_key and scan_type alone.
     */
    private long upsertItem(RecognizeHistoryItem recognizeHistoryItem) {
        SQLiteOpenHelper helper = new BLSQLHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = null;
        // These columns feed the hash check below. In the other branch the cursor is used only for
        // its row count.
        if (recognizeHistoryItem.getImageCount() > 0) {
            cursor = db.query("t_recognize_history",
                    new String[]{
                            "id",
                            "json_image_string",
                            "full_image_key",
                            "imageCount"
                    },
                    "full_image_key=? and imageCount=?",
                    new String[]{recognizeHistoryItem.getFull_image_key(), recognizeHistoryItem.getImageCount() + ""}, null, null, null);
        } else {
            cursor = db.query("t_recognize_history",
                    new String[]{
                            "full_image_key",
                            "scan_type"
                    },
                    "full_image_key=? and scan_type=?",
                    new String[]{recognizeHistoryItem.getFull_image_key(), recognizeHistoryItem.getScan_type() + ""}, null, null, null);
        }
        Logger.log(TAG, "cursor.getCount() : " + cursor.getCount());

        // createTime is written only on this path, so updateItem and updateRecord leave a row's
        // creation time unchanged.
        ContentValues values = new ContentValues();
        values.put("task_id", recognizeHistoryItem.getTask_id());
        values.put("json_result_string", recognizeHistoryItem.getJson_result_string());
        values.put("json_image_string", recognizeHistoryItem.getJson_image_string());
        values.put("asset_identifier", recognizeHistoryItem.getAsset_identifier());
        values.put("full_image_key", recognizeHistoryItem.getFull_image_key());
        values.put("from_extension", recognizeHistoryItem.isFrom_extension());
        values.put("isLongImageItem", recognizeHistoryItem.isLongImageItem());
        values.put("imageCount", recognizeHistoryItem.getImageCount());
        // categoryId is left out when it is not positive, so an update keeps a row's existing
        // category rather than clearing it. removeCategory is what resets it to 0.
        if (recognizeHistoryItem.getCategoryId() > 0) {
            values.put("categoryId", recognizeHistoryItem.getCategoryId());
        }
        values.put("status", recognizeHistoryItem.getStatus());
        values.put("scan_type", recognizeHistoryItem.getScan_type());
        values.put("modified_result_string", recognizeHistoryItem.getModified_result_string());
        values.put("createTime", recognizeHistoryItem.getCreateTime());

        // Stays 0 when rows are updated by key and scan type, because no single id applies.
        long id = 0;
        // No candidate rows were found. insertOrThrow returns the new row id and throws
        // SQLException on failure instead of returning -1.
        if (cursor.getCount() == 0) {
            id = db.insertOrThrow("t_recognize_history", null, values);
        } else {
            if (recognizeHistoryItem.getImageCount() > 0) {
                boolean exist = false;
                // Every candidate is checked, and each match overwrites id, so with several
                // matches the last one read wins.
                while (cursor.moveToNext()) {
                    // The id column is read as an int and widened to long.
                    long _id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                    String imageItem = cursor.getString(cursor.getColumnIndexOrThrow("json_image_string"));
                    ImageFolder imageFolder = new Gson().fromJson(imageItem, ImageFolder.class);
                    // Builds the key from each image's originPath, or from path when originPath is
                    // blank, joined in list order with no separator. For example, an image with a
                    // blank originPath and path /a.jpg followed by one with originPath /b.jpg
                    // gives /a.jpg/b.jpg, which is then hashed.
                    StringBuilder sb = new StringBuilder();
                    for (ImageItem image : imageFolder.images) {
                        sb.append(AppUtils.isBlank(image.originPath) ? image.path : image.originPath);
                    }
                    // a stored row matches when the hash of its image paths equals the task id
                    if (HashUtils.hash(sb.toString()).equals(recognizeHistoryItem.getTask_id())) {
                        exist = true;
                        id = _id;
                    }
                }
                // A match updates that one row by id. No match means the same key and image count
                // but different images, so a new row is inserted.
                if (exist) {
                    db.update("t_recognize_history", values, "id=?", new String[]{id + ""});
                } else {
                    id = db.insertOrThrow("t_recognize_history", null, values);
                }
            } else {
                // Updates only the rows with this full_image_key and scan_type, as matched above.
                db.update("t_recognize_history", values, "full_image_key=? and scan_type=?",
                        new String[]{recognizeHistoryItem.getFull_image_key(), recognizeHistoryItem.getScan_type() + ""});
            }
        }
        db.close();
        helper.close();
        cursor.close();
        Logger.log(TAG, "RecognizeHistoryItem Success ...");
        return id;
    }

    /**
     * Overwrites every row that shares the item's task_id and scan_type. It inserts nothing when
     * none match and does not notify the listener.
     */
    public void updateItem(RecognizeHistoryItem recognizeHistoryItem) {
        updateByTaskIdAndScanType(recognizeHistoryItem);
    }

    private void updateByTaskIdAndScanType(RecognizeHistoryItem recognizeHistoryItem) {
        SQLiteOpenHelper helper = new BLSQLHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("task_id", recognizeHistoryItem.getTask_id());
        values.put("json_result_string", recognizeHistoryItem.getJson_result_string());
        values.put("json_image_string", recognizeHistoryItem.getJson_image_string());
        values.put("asset_identifier", recognizeHistoryItem.getAsset_identifier());
        values.put("full_image_key", recognizeHistoryItem.getFull_image_key());
        values.put("from_extension", recognizeHistoryItem.isFrom_extension());
        values.put("isLongImageItem", recognizeHistoryItem.isLongImageItem());
        values.put("imageCount", recognizeHistoryItem.getImageCount());
        if (recognizeHistoryItem.getCategoryId() > 0) {
            values.put("categoryId", recognizeHistoryItem.getCategoryId());
        }
        values.put("status", recognizeHistoryItem.getStatus());
        values.put("scan_type", recognizeHistoryItem.getScan_type());
        values.put("modified_result_string", recognizeHistoryItem.getModified_result_string());
        // Matching uses the task id and scan type carried in the new values, so both must already
        // equal those of the stored row.
        String whereClause = "task_id=? and scan_type=?";
        db.update("t_recognize_history", values, whereClause,
                new String[]{recognizeHistoryItem.getTask_id(), recognizeHistoryItem.getScan_type() + ""});
        db.close();
        helper.close();
    }

    /**
     * Overwrites the row whose id equals item.getId(), then notifies the listener with null. An id
     * that matches no row changes nothing but still triggers the notification.
     */
    public void updateRecord(RecognizeHistoryItem recognizeHistoryItem) {
        updateById(recognizeHistoryItem);
    }

    private void updateById(RecognizeHistoryItem recognizeHistoryItem) {
        SQLiteOpenHelper helper = new BLSQLHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("task_id", recognizeHistoryItem.getTask_id());
        values.put("json_result_string", recognizeHistoryItem.getJson_result_string());
        values.put("json_image_string", recognizeHistoryItem.getJson_image_string());
        values.put("asset_identifier", recognizeHistoryItem.getAsset_identifier());
        values.put("full_image_key", recognizeHistoryItem.getFull_image_key());
        values.put("from_extension", recognizeHistoryItem.isFrom_extension());
        values.put("isLongImageItem", recognizeHistoryItem.isLongImageItem());
        values.put("imageCount", recognizeHistoryItem.getImageCount());
        if (recognizeHistoryItem.getCategoryId() > 0) {
            values.put("categoryId", recognizeHistoryItem.getCategoryId());
        }
        values.put("status", recognizeHistoryItem.getStatus());
        values.put("scan_type", recognizeHistoryItem.getScan_type());
        values.put("modified_result_string", recognizeHistoryItem.getModified_result_string());
        String whereClause = "id=?";
        db.update("t_recognize_history", values, whereClause, new String[]{recognizeHistoryItem.getId() + ""});
        db.close();
        helper.close();
        if (listener != null) {
            listener.onChanged(null);
        }
    }

    /**
     * A null where clause deletes every row in the table. The listener is not called.
     */
    public void deleteAll() {
        SQLiteOpenHelper helper = new BLSQLHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("t_recognize_history", null, null);
        db.close();
        helper.close();
    }

    /**
     * Builds one placeholder per id so the values are bound rather than spliced into SQL. For
     * example, ids {4, 7} give id IN(?,?) with args {"4", "7"}. Ids that match no row are ignored,
     * and the listener is notified afterwards.
     */
    public void deleteByIds(int[] ids) {
        Logger.log(TAG, "ids : " + Arrays.toString(ids));
        String whereClause = "id IN(" + TextUtils.join(",", Collections.nCopies(ids.length, "?")) + ")";
        String[] args = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            args[i] = ids[i] + "";
        }
        SQLiteOpenHelper helper = new BLSQLHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("t_recognize_history", whereClause, args);
        db.close();
        helper.close();

        if (listener != null) {
            listener.onChanged(null);
        }
    }

    /**
     * Removes every row with this key, whatever its scan type or image count, without notifying
     * the listener.
     */
    public void deleteByFullImageKey(String fullImageKey) {
        Logger.log(TAG, "deleteRecognizeHistoryItemWithFullImageKay : " + fullImageKey);
        SQLiteOpenHelper helper = new BLSQLHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("t_recognize_history", "full_image_key=?", new String[]{fullImageKey});
        db.close();
        helper.close();
    }

    /**
     * Unlike deleteByIds, this does not notify the listener.
     */
    public void deleteById(int id) {
        Logger.log(TAG, "deleteRecognizeHistoryItemWithId : " + id);
        SQLiteOpenHelper helper = new BLSQLHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("t_recognize_history", "id=?", new String[]{id + ""});
        db.close();
        helper.close();
    }

    /**
     * The argument is a row offset, not a page index. SQLite reads the limit page,10 as skip page
     * rows and then take 10, so 20 returns the 21st to 30th newest rows. No filter is applied, so
     * long-image rows are included.
     */
    public RecognizeHistoryInfo getRecognizeHistoryItems(int page) {
        return queryWithArgs(null, null, page + ",10");
    }

    /**
     * The offset is passed on as queryPageByKeyword's page, which multiplies it by 12. Category 0
     * is used, so no category filter applies.
     */
    public RecognizeHistoryInfo searchByKeyword(final String keyword, int offset) {
        return queryPageByKeyword(keyword, offset, 0);
    }

    /**
     * Parses json_result_string from the row chosen by queryByFullImageKey. Returns null when no
     * row exists or the stored string is blank.
     */
    public GeneralResult getGeneralResult(String full_image_key) {
        RecognizeHistoryItem recognizeHistoryItem = queryByFullImageKey(full_image_key);
        if (recognizeHistoryItem != null) {
            String general_result_string = recognizeHistoryItem.getJson_result_string();
            if (!AppUtils.isBlank(general_result_string)) {
                return new Gson().fromJson(general_result_string, GeneralResult.class);
            }
        }
        return null;
    }

    /**
     * Reads json_image_string as a single ImageItem. Returns null when no row exists or the string
     * is blank.
     */
    public ImageItem getImageItem(String full_image_key) {
        RecognizeHistoryItem recognizeHistoryItem = queryByFullImageKey(full_image_key);
        if (recognizeHistoryItem != null) {
            String image_item_string = recognizeHistoryItem.getJson_image_string();
            if (!AppUtils.isBlank(image_item_string)) {
                return new Gson().fromJson(image_item_string, ImageItem.class);
            }
        }
        return null;
    }

    /**
     * A blank task id returns null without opening the database.
     */
    public RecognizeHistoryItem getByTaskId(String taskId) {
        if (AppUtils.isBlank(taskId)) {
            return null;
        }
        return queryByTaskId(taskId);
    }

    /**
     * Rows arrive in id DESC order, but each pass of the loop replaces the item. The result is
     * therefore built from the last row read, which has the lowest id: for matching rows 9, 5 and
     * 2, the item with id 2 is returned. Returns null when no row matches.
     */
    private RecognizeHistoryItem queryByTaskId(String taskId) {
        SQLiteOpenHelper helper = new BLSQLHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query("t_recognize_history", null,
                "task_id=?",
                new String[]{taskId}, null, null, "id DESC");
        RecognizeHistoryItem recognizeHistoryItem = null;
        while (cursor.moveToNext()) {
            recognizeHistoryItem = new RecognizeHistoryItem();
            int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            String TASK_ID = cursor.getString(cursor.getColumnIndexOrThrow("task_id"));
            String JSON_RESULT_STRING = cursor.getString(cursor.getColumnIndexOrThrow("json_result_string"));
            String JSON_IMAGE_STRING = cursor.getString(cursor.getColumnIndexOrThrow("json_image_string"));
            String ASSET_IDENTIFIER = cursor.getString(cursor.getColumnIndexOrThrow("asset_identifier"));
            String FULL_IMAGE_KEY = cursor.getString(cursor.getColumnIndexOrThrow("full_image_key"));
            // from_extension is stored as an integer, and only 1 reads as true. isLongImageItem
            // stays an int.
            boolean FROM_EXTENSION = cursor.getInt(cursor.getColumnIndexOrThrow("from_extension")) == 1;
            int IS_LONG_IMAGE = cursor.getInt(cursor.getColumnIndexOrThrow("isLongImageItem"));
            int IMAGE_COUNNT = cursor.getInt(cursor.getColumnIndexOrThrow("imageCount"));
            int STATUS = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            int CATEGORY_ID_STRING = cursor.getInt(cursor.getColumnIndexOrThrow("categoryId"));
            int SCAN_TYPE = cursor.getInt(cursor.getColumnIndexOrThrow("scan_type"));
            String MODIFY_RESULT_STRING = cursor.getString(cursor.getColumnIndexOrThrow("modified_result_string"));
            long CREATE_TIME = cursor.getLong(cursor.getColumnIndexOrThrow("createTime"));
            recognizeHistoryItem.setId(id);
            recognizeHistoryItem.setTask_id(TASK_ID);
            recognizeHistoryItem.setJson_result_string(JSON_RESULT_STRING);
            recognizeHistoryItem.setJson_image_string(JSON_IMAGE_STRING);
            recognizeHistoryItem.setAsset_identifier(ASSET_IDENTIFIER);
            recognizeHistoryItem.setFull_image_key(FULL_IMAGE_KEY);
            recognizeHistoryItem.setFrom_extension(FROM_EXTENSION);
            recognizeHistoryItem.setLongImageItem(IS_LONG_IMAGE);
            recognizeHistoryItem.setImageCount(IMAGE_COUNNT);
            recognizeHistoryItem.setCategoryId(CATEGORY_ID_STRING);
            recognizeHistoryItem.setStatus(STATUS);
            recognizeHistoryItem.setScan_type(SCAN_TYPE);
            recognizeHistoryItem.setModified_result_string(MODIFY_RESULT_STRING);
            recognizeHistoryItem.setCreateTime(CREATE_TIME);
        }
        cursor.close();
        db.close();
        helper.close();
        return recognizeHistoryItem;
    }

    /**
     * Uses the same row mapping and last-row-wins loop as queryByTaskId, matching on
     * full_image_key across all scan types.
     */
    private RecognizeHistoryItem queryByFullImageKey(String full_image_key) {
        SQLiteOpenHelper helper = new BLSQLHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query("t_recognize_history", null,
                "full_image_key=?",
                new String[]{full_image_key}, null, null, "id DESC");
        RecognizeHistoryItem recognizeHistoryItem = null;
        while (cursor.moveToNext()) {
            recognizeHistoryItem = new RecognizeHistoryItem();
            int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            String TASK_ID = cursor.getString(cursor.getColumnIndexOrThrow("task_id"));
            String JSON_RESULT_STRING = cursor.getString(cursor.getColumnIndexOrThrow("json_result_string"));
            String JSON_IMAGE_STRING = cursor.getString(cursor.getColumnIndexOrThrow("json_image_string"));
            String ASSET_IDENTIFIER = cursor.getString(cursor.getColumnIndexOrThrow("asset_identifier"));
            String FULL_IMAGE_KEY = cursor.getString(cursor.getColumnIndexOrThrow("full_image_key"));
            boolean FROM_EXTENSION = cursor.getInt(cursor.getColumnIndexOrThrow("from_extension")) == 1;
            int IS_LONG_IMAGE = cursor.getInt(cursor.getColumnIndexOrThrow("isLongImageItem"));
            int IMAGE_COUNNT = cursor.getInt(cursor.getColumnIndexOrThrow("imageCount"));
            int STATUS = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            int CATEGORY_ID_STRING = cursor.getInt(cursor.getColumnIndexOrThrow("categoryId"));
            int SCAN_TYPE = cursor.getInt(cursor.getColumnIndexOrThrow("scan_type"));
            String MODIFY_RESULT_STRING = cursor.getString(cursor.getColumnIndexOrThrow("modified_result_string"));
            long CREATE_TIME = cursor.getLong(cursor.getColumnIndexOrThrow("createTime"));
            recognizeHistoryItem.setId(id);
            recognizeHistoryItem.setTask_id(TASK_ID);
            recognizeHistoryItem.setJson_result_string(JSON_RESULT_STRING);
            recognizeHistoryItem.setJson_image_string(JSON_IMAGE_STRING);
            recognizeHistoryItem.setAsset_identifier(ASSET_IDENTIFIER);
            recognizeHistoryItem.setFull_image_key(FULL_IMAGE_KEY);
            recognizeHistoryItem.setFrom_extension(FROM_EXTENSION);
            recognizeHistoryItem.setLongImageItem(IS_LONG_IMAGE);
            recognizeHistoryItem.setImageCount(IMAGE_COUNNT);
            recognizeHistoryItem.setCategoryId(CATEGORY_ID_STRING);
            recognizeHistoryItem.setStatus(STATUS);
            recognizeHistoryItem.setScan_type(SCAN_TYPE);
            recognizeHistoryItem.setModified_result_string(MODIFY_RESULT_STRING);
            recognizeHistoryItem.setCreateTime(CREATE_TIME);
        }
        cursor.close();
        db.close();
        helper.close();
        return recognizeHistoryItem;
    }

    /**
     * Matches both key and scan type. As in queryByTaskId, the match with the lowest id is
     * returned, or null when there is none.
     */
    private RecognizeHistoryItem queryByKeyAndType(String full_image_key, int scan_type) {
        SQLiteOpenHelper helper = new BLSQLHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query("t_recognize_history", null,
                "full_image_key=? and scan_type=?",
                new String[]{full_image_key, scan_type + ""},
                null, null, "id DESC");
        RecognizeHistoryItem recognizeHistoryItem = null;
        while (cursor.moveToNext()) {
            recognizeHistoryItem = new RecognizeHistoryItem();
            int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            String TASK_ID = cursor.getString(cursor.getColumnIndexOrThrow("task_id"));
            String JSON_RESULT_STRING = cursor.getString(cursor.getColumnIndexOrThrow("json_result_string"));
            String JSON_IMAGE_STRING = cursor.getString(cursor.getColumnIndexOrThrow("json_image_string"));
            String ASSET_IDENTIFIER = cursor.getString(cursor.getColumnIndexOrThrow("asset_identifier"));
            String FULL_IMAGE_KEY = cursor.getString(cursor.getColumnIndexOrThrow("full_image_key"));
            boolean FROM_EXTENSION = cursor.getInt(cursor.getColumnIndexOrThrow("from_extension")) == 1;
            int IS_LONG_IMAGE = cursor.getInt(cursor.getColumnIndexOrThrow("isLongImageItem"));
            int IMAGE_COUNNT = cursor.getInt(cursor.getColumnIndexOrThrow("imageCount"));
            int STATUS = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            int CATEGORY_ID_STRING = cursor.getInt(cursor.getColumnIndexOrThrow("categoryId"));
            int SCAN_TYPE = cursor.getInt(cursor.getColumnIndexOrThrow("scan_type"));
            String MODIFY_RESULT_STRING = cursor.getString(cursor.getColumnIndexOrThrow("modified_result_string"));
            long CREATE_TIME = cursor.getLong(cursor.getColumnIndexOrThrow("createTime"));
            recognizeHistoryItem.setId(id);
            recognizeHistoryItem.setTask_id(TASK_ID);
            recognizeHistoryItem.setJson_result_string(JSON_RESULT_STRING);
            recognizeHistoryItem.setJson_image_string(JSON_IMAGE_STRING);
            recognizeHistoryItem.setAsset_identifier(ASSET_IDENTIFIER);
            recognizeHistoryItem.setFull_image_key(FULL_IMAGE_KEY);
            recognizeHistoryItem.setFrom_extension(FROM_EXTENSION);
            recognizeHistoryItem.setLongImageItem(IS_LONG_IMAGE);
            recognizeHistoryItem.setImageCount(IMAGE_COUNNT);
            recognizeHistoryItem.setCategoryId(CATEGORY_ID_STRING);
            recognizeHistoryItem.setStatus(STATUS);
            recognizeHistoryItem.setScan_type(SCAN_TYPE);
            recognizeHistoryItem.setModified_result_string(MODIFY_RESULT_STRING);
            recognizeHistoryItem.setCreateTime(CREATE_TIME);
        }
        cursor.close();
        db.close();
        helper.close();
        return recognizeHistoryItem;
    }

    /**
     * A blank key returns null before any query runs.
     */
    public RecognizeHistoryItem getByFullImageKey(String full_image_key) {
        if (AppUtils.isBlank(full_image_key)) {
            return null;
        }
        return queryByFullImageKey(full_image_key);
    }

    /**
     * A blank key short-circuits to null. scan_type is bound as its decimal string.
     */
    public RecognizeHistoryItem getByKeyAndType(String full_image_key, int scan_type) {
        if (AppUtils.isBlank(full_image_key)) {
            return null;
        }
        return queryByKeyAndType(full_image_key, scan_type);
    }


    /**
     * Builds one of four filters. A value of 0 for isLongImageItem is always required. categoryId
     * is added only when it is positive. A non-blank keyword adds a substring match on
     * modified_result_string through LIKE. For example, keyword tax with category 3 binds {"3",
     * "0", "%tax%"}.
     */
    public RecognizeHistoryInfo queryPageByKeyword(final String keyword, int page, int categoryId) {
        String selection = null;
        String[] selectionArgs = null;
        if (!AppUtils.isBlank(keyword)) {
            if (categoryId > 0) {
                selection = "categoryId=? and isLongImageItem=? " +
                        "and modified_result_string LIKE ?";
                selectionArgs = new String[]{categoryId + "", "0", "%" + keyword + "%"};
            } else {
                selection = "isLongImageItem=? and modified_result_string LIKE ?";
                selectionArgs = new String[]{"0", "%" + keyword + "%"};
            }
        } else {
            if (categoryId > 0) {
                selection = "categoryId=? and isLongImageItem=?";
                selectionArgs = new String[]{categoryId + "", "0"};
            } else {
                selection = "isLongImageItem=?";
                selectionArgs = new String[]{"0"};
            }
        }
        Logger.log(TAG, "offset : " + page);
        // page counts pages of 12 rows. For example, page 2 gives the limit 24,12, which skips 24
        // rows and returns the next 12, newest first.
        return queryWithArgs(selection, selectionArgs, page * 12 + ",12");
    }

    /**
     * Binds one placeholder per id and applies no limit. Rows come back newest first, whatever
     * order the list has.
     */
    public RecognizeHistoryInfo queryByIds(ArrayList<Integer> ids) {
        String whereClause = "id IN(" + TextUtils.join(",",
                Collections.nCopies(ids.size(), "?")) + ")";
        String[] selectionArgs = new String[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            selectionArgs[i] = ids.get(i) + "";
        }
        return queryWithArgs(whereClause, selectionArgs, null);
    }

    /**
     * Finds rows with imageCount 0 whose key is one of the selected images' paths. Each path is
     * the image's originPath, or path when originPath is blank, the same rule upsertItem uses.
     */
    public RecognizeHistoryInfo queryByImages(ArrayList<ImageItem> imagesSelected) {
        String selection = "imageCount=? and full_image_key IN(" + TextUtils.join(",", Collections.nCopies(imagesSelected.size(), "?")) + ")";
        // Needs one extra slot because the first placeholder is imageCount. For example, two
        // images give imageCount=? and full_image_key IN(?,?) with args {"0", path1, path2}.
        String[] selectionArgs = new String[imagesSelected.size() + 1];
        selectionArgs[0] = "0";
        for (int i = 0; i < imagesSelected.size(); i++) {
            selectionArgs[i + 1] = (AppUtils.isBlank(imagesSelected.get(i).originPath) ? imagesSelected.get(i).path : imagesSelected.get(i).originPath);
        }
        return queryWithArgs(selection, selectionArgs, null);
    }

    /**
     * This is the shared list query. A null selection returns all rows, and a null limit returns
     * them without a cap. Rows are ordered by id descending and each becomes a new item. When
     * nothing matches, the info still gets an empty list, not null.
     */
    private RecognizeHistoryInfo queryWithArgs(String selection, String[] selectionArgs, String limit) {
        RecognizeHistoryInfo recognizeHistoryInfo = new RecognizeHistoryInfo();
        SQLiteOpenHelper helper = new BLSQLHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query("t_recognize_history", null,
                selection,
                selectionArgs,
                null, null, "id DESC", limit);
        ArrayList<RecognizeHistoryItem> recognizeHistoryItems = new ArrayList<>();
        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            String TASK_ID = cursor.getString(cursor.getColumnIndexOrThrow("task_id"));
            String JSON_RESULT_STRING = cursor.getString(cursor.getColumnIndexOrThrow("json_result_string"));
            String JSON_IMAGE_STRING = cursor.getString(cursor.getColumnIndexOrThrow("json_image_string"));
            String ASSET_IDENTIFIER = cursor.getString(cursor.getColumnIndexOrThrow("asset_identifier"));
            String FULL_IMAGE_KEY = cursor.getString(cursor.getColumnIndexOrThrow("full_image_key"));
            boolean FROM_EXTENSION = cursor.getInt(cursor.getColumnIndexOrThrow("from_extension")) == 1;
            int IS_LONG_IMAGE = cursor.getInt(cursor.getColumnIndexOrThrow("isLongImageItem"));
            int IMAGE_COUNNT = cursor.getInt(cursor.getColumnIndexOrThrow("imageCount"));
            int STATUS = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            int CATEGORY_ID_STRING = cursor.getInt(cursor.getColumnIndexOrThrow("categoryId"));
            int SCAN_TYPE = cursor.getInt(cursor.getColumnIndexOrThrow("scan_type"));
            String MODIFY_RESULT_STRING = cursor.getString(cursor.getColumnIndexOrThrow("modified_result_string"));
            long CREATE_TIME = cursor.getLong(cursor.getColumnIndexOrThrow("createTime"));
            RecognizeHistoryItem recognizeHistoryItem = new RecognizeHistoryItem();
            recognizeHistoryItem.setId(id);
            recognizeHistoryItem.setTask_id(TASK_ID);
            recognizeHistoryItem.setJson_result_string(JSON_RESULT_STRING);
            recognizeHistoryItem.setJson_image_string(JSON_IMAGE_STRING);
            recognizeHistoryItem.setAsset_identifier(ASSET_IDENTIFIER);
            recognizeHistoryItem.setFull_image_key(FULL_IMAGE_KEY);
            recognizeHistoryItem.setFrom_extension(FROM_EXTENSION);
            recognizeHistoryItem.setLongImageItem(IS_LONG_IMAGE);
            recognizeHistoryItem.setImageCount(IMAGE_COUNNT);
            recognizeHistoryItem.setCategoryId(CATEGORY_ID_STRING);
            recognizeHistoryItem.setStatus(STATUS);
            recognizeHistoryItem.setScan_type(SCAN_TYPE);
            recognizeHistoryItem.setModified_result_string(MODIFY_RESULT_STRING);
            recognizeHistoryItem.setCreateTime(CREATE_TIME);
            recognizeHistoryItems.add(recognizeHistoryItem);
        }
        recognizeHistoryInfo.setItems(recognizeHistoryItems);

        cursor.close();
        db.close();
        helper.close();
        return recognizeHistoryInfo;
    }

    /**
     * Moves every row in this category back to categoryId 0. The listener is not called.
     */
    public void removeCategory(final int categoryId) {
        clearCategory(categoryId);
    }

    /**
     * Sets categoryId on the given rows, then notifies the listener with null.
     */
    public void moveToCategory(final int[] ids, final int categoryId) {
        updateCategory(ids, categoryId);
    }

    private void clearCategory(int categoryId) {
        SQLiteOpenHelper helper = new BLSQLHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        String whereClause = "categoryId = ?";
        String[] whereArgs = {categoryId + ""};
        ContentValues values = new ContentValues();
        values.put("categoryId", 0);
        db.update("t_recognize_history", values, whereClause, whereArgs);
        db.close();
        helper.close();
    }

    private void updateCategory(int[] ids, int categoryId) {
        // Placeholders are built as in deleteByIds: ids {1, 2, 3} give id IN(?,?,?) with each id
        // bound as a string.
        String whereClause = "id IN(" + TextUtils.join(",", Collections.nCopies(ids.length, "?")) + ")";
        String[] selectionArgs = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            selectionArgs[i] = ids[i] + "";
        }

        SQLiteOpenHelper helper = new BLSQLHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("categoryId", categoryId);
        db.update("t_recognize_history", values, whereClause, selectionArgs);
        db.close();
        helper.close();
        if (listener != null) {
            listener.onChanged(null);
        }
    }
}
