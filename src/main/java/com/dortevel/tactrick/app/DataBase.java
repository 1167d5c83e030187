/*
 * Keeps photos and their conversation data in a local SQLite database with two tables, user_photo
 * and albom_photo. Reads go through parameterized raw queries that return Cursors, and writes use
 * replace or update calls keyed by server_photo_id. A caller builds DataBase with a Context and
 * must call open() before any other method, because db stays null until then; close() releases the
 * helper. The nested DatabaseHelper creates both tables the first time the file is opened. Rows
 * that share a reply_photo_id form one conversation, and the grouped queries work on that column.
 */
package com.dortevel.tactrick.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DataBase {

    protected static final String DATABASE_NAME = "photoData";
    /**
     * Passed to DatabaseHelper; raising it makes SQLiteOpenHelper call onUpgrade on the next open.
     */
    protected static final Integer DATABASE_VERSION = 1;

    /**
     * Both halves read non-own rows and group them by conversation, taking the largest _id,
     * new_photo and albom of each group. The first half keeps conversations where any row is new,
     * the second those where none is, and UNION ALL lists the first set before the second.
     * Example: rows _id 3 (new 0) and _id 7 (new 1) in conversation 5 collapse to _id 7 with
     * new_photo 1, so it lands in the first half.
     */
    private static final String SELECT_USER_PHOTO = "SELECT * FROM (SELECT max(_id) as _id, reply_photo_id, server_photo_id, max(new_photo) as new_photo, max(albom) as albom FROM (SELECT _id, reply_photo_id, server_photo_id, new_photo, own_photo, albom FROM user_photo WHERE own_photo <> 1 ORDER BY reply_photo_id DESC, new_photo DESC, _id DESC) GROUP BY reply_photo_id  HAVING new_photo == 1 ORDER BY  _id DESC) T1  UNION ALL SELECT * FROM (SELECT max(_id) as _id, reply_photo_id, server_photo_id, max(new_photo) as new_photo, max(albom) as albom FROM (SELECT _id, reply_photo_id, server_photo_id, new_photo, own_photo, albom FROM user_photo WHERE own_photo <> 1 ORDER BY reply_photo_id DESC, new_photo DESC, _id DESC) GROUP BY reply_photo_id  HAVING new_photo == 0 ORDER BY _id DESC) T2";
    /**
     * One row per unread photo received in the conversation, so the cursor's row count is the
     * number of unread photos.
     */
    private static final String SELECT_ALBOM_NEW_PHOTO = "SELECT server_photo_id FROM user_photo WHERE reply_photo_id = ? AND own_photo <> 1 AND new_photo <> 0";
    /**
     * Nothing stops one server_photo_id from appearing in several rows, so LIMIT 1 after _id DESC
     * picks the most recently stored copy.
     */
    private static final String SELECT_ALBOM_PHOTO = "SELECT _id, photo_img FROM user_photo WHERE server_photo_id=? ORDER BY _id DESC LIMIT 1 ";
    /**
     * Unlike most conversation queries, this one has no own_photo filter, so the newest row may be
     * one of the user's own photos.
     */
    private static final String SELECT_ALBOM_PHOTO_FROM_ALBOM_PHOTO_LIST = "SELECT _id, photo_img FROM user_photo WHERE reply_photo_id=? ORDER BY _id DESC LIMIT 1 ";
    private static final String SELECT_FOR_EXIST_CHECK = "SELECT server_photo_id FROM user_photo WHERE server_photo_id=?";
    private static final String SELECT_MINI_REPLY_PHOTO = "SELECT _id, new_photo, photo_img, server_photo_id, new_photo FROM user_photo WHERE reply_photo_id=? AND own_photo <> 1 ORDER BY _id DESC";
    private static final String SELECT_REPLY_PHOTO = "SELECT _id, photo_img, map_img, reply_photo_id, server_photo_id, city, lat, lon, like, send, ban, claim FROM user_photo WHERE server_photo_id = ?";
    private static final String SELECT_PHOTO_IDS = "SELECT reply_photo_id, server_photo_id FROM user_photo WHERE server_photo_id = ?";
    /**
     * Callers get the count from the cursor's row count, not from a COUNT column.
     */
    private static final String SELECT_ALBOM_PHOTO_COUNT = "SELECT server_photo_id FROM user_photo WHERE reply_photo_id = ? AND own_photo <> 1";
    private static final String SELECT_REPLY_PHOTO_ID = "SELECT reply_photo_id FROM user_photo WHERE server_photo_id = ?";
    private static final String SELECT_ALBOM_ID = "SELECT albom_photo_id FROM albom_photo WHERE server_photo_id = ?";


    private static final String CREATE_TABLE_USER_PHOTO = "CREATE TABLE IF NOT EXISTS user_photo (_id                INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "server_photo_id    INTEGER, reply_photo_id     INTEGER, lat                DOUBLE, lon                DOUBLE, city               STRING, " +
            "country            STRING, like               int, send               int, own_photo\t\t\tint, new_photo\t\t\tint, ban\t\t\t\tint, claim\t\t\t\tint, albom\t\t\t    int, map_img     \t\tBLOB, photo_img         \tBLOB);";

    /**
     * Links a server photo to an album id; only _id is unique, so one server photo can have
     * several links.
     */
    private static final String CREATE_TABLE_ALBOM_PHOTO = "CREATE TABLE IF NOT EXISTS albom_photo (_id                INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "albom_photo_id    INTEGER, server_photo_id     INTEGER );";

    private static final String DROP_TABLE_USER_PHOTO = "DROP TABLE IF EXISTS user_photo ";

    protected DatabaseHelper dbHelper;
    protected Context context;
    public SQLiteDatabase db;



    public DataBase(Context context) {
        this.context = context;
    }


    /**
     * Each call builds a fresh helper, and getWritableDatabase runs onCreate when the database
     * file does not exist yet.
     */
    public void open() throws SQLException {
        dbHelper = new DatabaseHelper(context);
        db = dbHelper.getWritableDatabase();
    }


    /**
     * Requires a prior open(), since dbHelper is only assigned there.
     */
    public void close() {
        dbHelper.close();
    }


    // Запрос картинки по её id на сервере
    public Cursor getReplyPhoto(int serverPhotoId) {
        String params[] = new String[]{String.valueOf(serverPhotoId)};
        return db.rawQuery(SELECT_REPLY_PHOTO, params);
    }


    // Миниатюры в разговоре, новые сверху
    public Cursor getMiniReplyPhoto(int replyPhotoId) {
        String params[] = new String[]{String.valueOf(replyPhotoId)};
        return db.rawQuery(SELECT_MINI_REPLY_PHOTO, params);
    }


    /**
     * Serves as an existence test: an empty cursor means no row has this server id.
     */
    public Cursor getServerPhotoId(int serverPhotoId) {
        String params[] = new String[]{String.valueOf(serverPhotoId)};
        return db.rawQuery(SELECT_FOR_EXIST_CHECK, params);
    }


    // Последняя картинка каждого разговора: сначала разговоры с новыми картинками
    public Cursor getUserPhoto() {
        return db.rawQuery(SELECT_USER_PHOTO, null);
    }


    public Cursor getAlbomPhotoCount(int reply_photo_id) {
        String params[] = new String[]{String.valueOf(reply_photo_id)};
        return db.rawQuery(SELECT_ALBOM_PHOTO_COUNT, params);
    }


    public Cursor getAlbomPhoto(int serverPhotoId) {
        String params[] = new String[]{String.valueOf(serverPhotoId)};
        return db.rawQuery(SELECT_ALBOM_PHOTO, params);
    }


    public Cursor getAlbomPhotoFromAlbomPhotoList(int reply_photo_id) {
        String params[] = new String[]{String.valueOf(reply_photo_id)};
        return db.rawQuery(SELECT_ALBOM_PHOTO_FROM_ALBOM_PHOTO_LIST, params);
    }


    public Cursor getAlbomNewPhoto(int reply_photo_id) {
        String params[] = new String[]{String.valueOf(reply_photo_id)};
        return db.rawQuery(SELECT_ALBOM_NEW_PHOTO, params);
    }


    public Cursor getAlbomId(int server_photo_id) {
        String params[] = new String[]{String.valueOf(server_photo_id)};
        return db.rawQuery(SELECT_ALBOM_ID, params);
    }


    //  Delete
    public void deletePhoto(int serverPhotoId) {
        String[] args = {String.valueOf(serverPhotoId)};
        db.delete("user_photo", " server_photo_id = ?", args);
    }


    // Insert1
    public long addAlbomPhoto(int albom_photo_id, int server_photo_id) {
        ContentValues values = new ContentValues();
        values.put("albom_photo_id", albom_photo_id);
        values.put("server_photo_id", server_photo_id);
        // albom_photo has no unique column besides _id, which is not supplied, so replace never
        // meets a conflict and always adds a row.
        return db.replace("albom_photo", null, values);
    }


    // Insert2
    public long addUserPhoto(int server_photo_id, int replyId, final byte[] img, double lat, double lon, String
            city, String country, int like, int send, int own_photo, int new_photo, final byte[] map_img, int ban, int claim, int albom) {
        ContentValues values = new ContentValues();
        values.put("server_photo_id", server_photo_id);
        values.put("reply_photo_id", replyId);
        values.put("photo_img", img);
        values.put("lat", lat);
        values.put("lon", lon);
        values.put("city", city);
        values.put("country", country);
        values.put("like", like);
        values.put("send", send);
        values.put("own_photo", own_photo);
        values.put("new_photo", new_photo);
        values.put("map_img", map_img);
        values.put("ban", ban);
        values.put("claim", claim);
        values.put("albom", albom);
        // The same holds here: with _id left out and no other unique column, replace always
        // inserts, which is how duplicate server ids arise. The return value is the new rowid, or
        // -1 on failure.
        return db.replace("user_photo", null, values);
    }


    // UPDATE BD
    public void updateLike(int server_photo_id) {
        ContentValues values = new ContentValues();
        values.put("like", 1);
        db.update("user_photo", values, "server_photo_id = ?", new String[]{String.valueOf(server_photo_id)});
    }

    /**
     * The extra new_photo = 1 condition makes the return value useful: 1 or more means the photo
     * was unread until now, and 0 means it was already read or is absent.
     */
    public int updateNew(int server_photo_id) {
        ContentValues values = new ContentValues();
        values.put("new_photo", 0);
        return db.update("user_photo", values, "server_photo_id = ? AND new_photo = 1", new String[]{String.valueOf(server_photo_id)});
    }

    /**
     * Writes the caller's status as given, with no range check.
     */
    public void updateSend(int server_photo_id, int status) {
        ContentValues values = new ContentValues();
        values.put("send", status);
        db.update("user_photo", values, "server_photo_id = ?", new String[]{String.valueOf(server_photo_id)});
    }

    public void updateAlbomFlag(int server_photo_id) {
        ContentValues values = new ContentValues();
        values.put("albom", 1);
        db.update("user_photo", values, "server_photo_id = ?", new String[]{String.valueOf(server_photo_id)});
    }

    public void updateBan(int server_photo_id) {
        ContentValues values = new ContentValues();
        values.put("ban", 1);
        db.update("user_photo", values, "server_photo_id = ?", new String[]{String.valueOf(server_photo_id)});
    }

    public void updateClaim(int server_photo_id) {
        ContentValues values = new ContentValues();
        values.put("claim", 1);
        db.update("user_photo", values, "server_photo_id = ?", new String[]{String.valueOf(server_photo_id)});
    }

    public void test() {}


    // CREATE BASE
    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // Both CREATE statements run in one transaction, so the tables are committed together
            // only after setTransactionSuccessful.
            try {
                db.beginTransaction();

                db.execSQL(CREATE_TABLE_USER_PHOTO);

                db.execSQL(CREATE_TABLE_ALBOM_PHOTO);

                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e("ERROR_WHILE_TRANSACTION", "categoryDbAdapter.db");
                db.endTransaction();
            }
            db.endTransaction();
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            String.format("Upgrading database from version %d to %d, which will destroy all old data!",
                    oldVersion, newVersion);
            // Re-running onCreate only executes CREATE TABLE IF NOT EXISTS, so existing tables and
            // their rows stay unchanged and only missing tables are added.
            onCreate(db);
        }
    }
}
