/*
 * Stores chunked media uploads in one SQLite table keyed by file name, and maps each MediaItem to
 * and from a row. Static methods supply the create and drop scripts. A further static method
 * upgrades an existing table by adding three later columns, after a zero-row query checks whether
 * each one is already present. Every instance method opens a database from the DatabaseHandler and
 * closes it when the call ends, so no connection is held between calls. Rows split into pending
 * and failed sets by lastChunk and by failedAttempts measured against MAX_FAILED_ATTEMPTS, and
 * deleteExpiredMediaItems removes rows older than MEDIA_ITEM_EXPIRY_DAYS together with their
 * files.
 */
package uk.co.wellelor.aftersalesv2.Common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MediaUploadsTable {
    /**
     * Supplies a readable or writable database for each call; it is never kept open by this class.
     */
    private DatabaseHandler databaseHandler;
    private static final String TABLE_MEDIA_UPLOADS = "mediaUploads";
    private static final String COLUMN_FILE_NAME = "fileName";
    private static final String COLUMN_ITEM_ID = "itemId";
    private static final String COLUMN_SITE_NAME = "siteName";
    private static final String COLUMN_INSPECTION_ID = "inspectionId";
    private static final String COLUMN_UNIQUE_BOOKING_ID = "uniqueBookingId";
    private static final String COLUMN_DEALER_CODE = "dealerCode";
    private static final String COLUMN_DEALER_NAME = "dealerName";
    private static final String COLUMN_DEALER_MARQUE = "dealerMarque";
    private static final String COLUMN_DEALER_UID = "dealerUid";
    private static final String COLUMN_SECURITY_KEY = "securityKey";
    private static final String COLUMN_LAST_CHUNK = "lastChunk";
    private static final String COLUMN_MEDIA_ID = "mediaId";
    private static final String COLUMN_ERROR_MESSAGE = "errorMessage";
    private static final String COLUMN_FAILED_ATTEMPTS = "failedAttempts";
    private static final String COLUMN_BOOKING = "booking";
    private static final String COLUMN_REGNO = "regNo";
    private static final String COLUMN_CUSTOMER_NAME = "customerName";
    private static final String COLUMN_DETAILS = "details";
    private static final String COLUMN_CREATED_DATE = "createdDate";
    private static final String COLUMN_AGENT_NUMBER = "agentNumber";
    private static final String COLUMN_CHUNK_SIZE = "chunkSize";

    private static final String TAG = "MediaUploadsTable";

    /**
     * Failure count at which an item stops being pending and becomes failed: with 3, an item with
     * 2 failures is still listed by getPendingMediaItems, and at 3 it appears only in
     * getFailedMediaItems.
     */
    public static final int MAX_FAILED_ATTEMPTS = 3;
    /**
     * Age in days after which deleteExpiredMediaItems removes a row and its file.
     */
    public static final int MEDIA_ITEM_EXPIRY_DAYS = 2;

    public MediaUploadsTable(DatabaseHandler handler) {
        databaseHandler = handler;
    }

    /**
     * The column order here fixes the indices 0 to 20 that cursorToMediaItem reads, so a new
     * column must go at the end and be read at the next index. createdDate, agentNumber and
     * chunkSize become 0 when an insert leaves them out.
     */
    public static String getCreateMediaUploadsTableScript() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(TABLE_MEDIA_UPLOADS).append("(")
                .append(COLUMN_FILE_NAME).append(" TEXT PRIMARY KEY,")
                .append(COLUMN_ITEM_ID).append(" INTEGER,")
                .append(COLUMN_SITE_NAME).append(" TEXT,")
                .append(COLUMN_INSPECTION_ID).append(" INTEGER,")
                .append(COLUMN_UNIQUE_BOOKING_ID).append(" INTEGER,")
                .append(COLUMN_DEALER_CODE).append(" TEXT,")
                .append(COLUMN_DEALER_NAME).append(" TEXT,")
                .append(COLUMN_DEALER_MARQUE).append(" TEXT,")
                .append(COLUMN_DEALER_UID).append(" TEXT,")
                .append(COLUMN_SECURITY_KEY).append(" TEXT,")
                .append(COLUMN_LAST_CHUNK).append(" INTEGER,")
                .append(COLUMN_MEDIA_ID).append(" INTEGER,")
                .append(COLUMN_ERROR_MESSAGE).append(" TEXT,")
                .append(COLUMN_FAILED_ATTEMPTS).append(" INTEGER,")
                .append(COLUMN_BOOKING).append(" INTEGER,")
                .append(COLUMN_REGNO).append(" TEXT,")
                .append(COLUMN_CUSTOMER_NAME).append(" TEXT,")
                .append(COLUMN_DETAILS).append(" TEXT,")
                .append(COLUMN_CREATED_DATE).append(" INTEGER DEFAULT (0),")
                .append(COLUMN_AGENT_NUMBER).append(" INTEGER DEFAULT (0),")
                .append(COLUMN_CHUNK_SIZE).append(" INTEGER DEFAULT (0)")
                .append(")");
        return sb.toString();
    }

    public static String getDropTableIfExistsScript() {
        StringBuilder sb = new StringBuilder();
        sb.append("DROP TABLE IF EXISTS ").append(TABLE_MEDIA_UPLOADS);
        return sb.toString();
    }

    /**
     * Each of createdDate, agentNumber and chunkSize is added only when columnExistsInTable
     * reports it missing. ALTER TABLE appends each one after the older columns, in the same order
     * as the create script, so cursor indices 18 to 20 stay valid. The version arguments are not
     * read.
     */
    public static boolean exitOnUpdate(SQLiteDatabase db, int oldVersion, int newVersion) {
        boolean success = true;
        if (!columnExistsInTable(db, COLUMN_CREATED_DATE)) {
            try {
                StringBuilder createdDateAlterSb = new StringBuilder();
                createdDateAlterSb.append("ALTER TABLE ").append(TABLE_MEDIA_UPLOADS)
                        .append(" ADD COLUMN ").append(COLUMN_CREATED_DATE).append(" INTEGER DEFAULT (0);");
                db.execSQL(createdDateAlterSb.toString());
                // ADD COLUMN with DEFAULT (0) gives existing rows 0, so this stamps them with the
                // current time in seconds instead, e.g. 1234567890123 ms becomes 1234567890.
                StringBuilder createdDateUpdateSb = new StringBuilder();
                createdDateUpdateSb.append("UPDATE ").append(TABLE_MEDIA_UPLOADS).append(" SET ")
                        .append(COLUMN_CREATED_DATE).append(" = ").append(System.currentTimeMillis()/1000)
                        .append(" WHERE ").append(COLUMN_CREATED_DATE).append(" IS NULL OR ")
                        .append(COLUMN_CREATED_DATE).append(" = 0;");
                db.execSQL(createdDateUpdateSb.toString());
            } catch (Exception e) {
                // A "duplicate column name" error means the column is already there, which still
                // counts as success; any other error makes success false. Each catch reassigns the
                // flag, so the returned value reflects the last step that threw.
                success = (e.getMessage() != null && e.getMessage().contains("duplicate column name"));
                Log.d(TAG, "Altering " + TABLE_MEDIA_UPLOADS + ": " + e.getMessage());
            }
        }
        if (!columnExistsInTable(db, COLUMN_AGENT_NUMBER)) {
            try {
                StringBuilder agentNumAlterSb = new StringBuilder();
                agentNumAlterSb.append("ALTER TABLE ").append(TABLE_MEDIA_UPLOADS)
                        .append(" ADD COLUMN ").append(COLUMN_AGENT_NUMBER).append(" INTEGER DEFAULT (0);");
                db.execSQL(agentNumAlterSb.toString());
            } catch (Exception e) {
                success = (e.getMessage() != null && e.getMessage().contains("duplicate column name"));
                Log.d(TAG, "Altering " + TABLE_MEDIA_UPLOADS + ": " + e.getMessage());
            }
        }
        if (!columnExistsInTable(db, COLUMN_CHUNK_SIZE)) {
            try {
                StringBuilder chunkSizeAlterSb = new StringBuilder();
                chunkSizeAlterSb.append("ALTER TABLE ").append(TABLE_MEDIA_UPLOADS)
                        .append(" ADD COLUMN ").append(COLUMN_CHUNK_SIZE).append(" INTEGER DEFAULT (0);");
                db.execSQL(chunkSizeAlterSb.toString());
            } catch (Exception e) {
                success = (e.getMessage() != null && e.getMessage().contains("duplicate column name"));
                Log.d(TAG, "Altering " + TABLE_MEDIA_UPLOADS + ": " + e.getMessage());
            }
        }

        return success;
    }

    /**
     * Reads only the column names from a query that returns no rows; getColumnIndex gives -1 for
     * an unknown name. Any query error, such as a missing table, is logged and reported as false.
     */
    private static boolean columnExistsInTable(SQLiteDatabase db, String columnName) {
        boolean columnExists = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM " + TABLE_MEDIA_UPLOADS + " LIMIT 0", null);
            if (cursor.getColumnIndex(columnName) != -1) {
                columnExists = true;
            }
        } catch (Exception e) {
            Log.d(TAG, "When checking whether a column exists in the table, an error occurred: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return columnExists;
    }

    public void addMediaItem(MediaItem mediaItem) {
        ContentValues values = mediaItemToContentValues(mediaItem);
        // insertOrThrow raises an SQLException rather than returning -1, for example when a row
        // with the same fileName primary key already exists.
        try (SQLiteDatabase db = databaseHandler.getWritableDatabase()) {
            db.insertOrThrow(TABLE_MEDIA_UPLOADS, null, values);
        }
    }

    /**
     * fileName is bound as a parameter rather than joined into the SQL; returns null when no row
     * matches.
     */
    public MediaItem getMediaItem(String fileName) {
        String query = "SELECT * FROM " + TABLE_MEDIA_UPLOADS + " WHERE " + COLUMN_FILE_NAME + "=?";
        try (SQLiteDatabase db = databaseHandler.getReadableDatabase();
             Cursor cursor = db.rawQuery(query, new String[]{ fileName })) {

            if (cursor.moveToFirst()) {
                return cursorToMediaItem(cursor);
            }

        }
        return null;
    }

    public List<MediaItem> getAllMediaItems() {
        List<MediaItem> mediaItems = new ArrayList<>();
        // Newest first by createdDate; an empty table gives an empty list, not null.
        String query = "SELECT * FROM " + TABLE_MEDIA_UPLOADS + " ORDER BY " + COLUMN_CREATED_DATE + " DESC;";
        try (SQLiteDatabase db = databaseHandler.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null)) {

            // moveToFirst returns false on an empty result, which skips the do-while so no row is
            // read from an empty cursor.
            if (cursor.moveToFirst()) {
                do {
                    MediaItem item = cursorToMediaItem(cursor);
                    mediaItems.add(item);
                } while (cursor.moveToNext());
            }
        }
        return mediaItems;
    }

    public List<MediaItem> getPendingMediaItems() {
        List<MediaItem> mediaItems = new ArrayList<>();
        // Pending means lastChunk above -1 and fewer than MAX_FAILED_ATTEMPTS failures, oldest
        // first. For example, lastChunk 4 with 2 failures is pending, while lastChunk 4 with 3
        // failures is failed. A row with lastChunk -1 and fewer than 3 failures falls in neither
        // list.
        String query = "SELECT * FROM " + TABLE_MEDIA_UPLOADS + " WHERE " + COLUMN_LAST_CHUNK + " > -1 AND "
                + COLUMN_FAILED_ATTEMPTS + " < " + MAX_FAILED_ATTEMPTS + " ORDER BY " + COLUMN_CREATED_DATE + " ASC";

        try (SQLiteDatabase db = databaseHandler.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null)) {

            if (cursor.moveToFirst()) {
                do {
                    MediaItem item = cursorToMediaItem(cursor);
                    mediaItems.add(item);
                } while (cursor.moveToNext());
            }
        }
        return mediaItems;
    }

    public List<MediaItem> getFailedMediaItems() {
        List<MediaItem> mediaItems = new ArrayList<>();
        // Failed is judged only by failedAttempts, whatever lastChunk holds, and no order is set.
        String query = "SELECT * FROM " + TABLE_MEDIA_UPLOADS + " WHERE "
                + COLUMN_FAILED_ATTEMPTS + " >= " + MAX_FAILED_ATTEMPTS;

        try (SQLiteDatabase db = databaseHandler.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null)) {

            if (cursor.moveToFirst()) {
                do {
                    MediaItem item = cursorToMediaItem(cursor);
                    mediaItems.add(item);
                } while (cursor.moveToNext());
            }
        }
        return mediaItems;
    }

    public long getMediaItemsCount() {
        try (SQLiteDatabase db = databaseHandler.getReadableDatabase()) {
            // Counts every row, pending, failed or neither.
            return DatabaseUtils.queryNumEntries(db, TABLE_MEDIA_UPLOADS);
        }
    }

    public long getPendingMediaItemsCount() {
        try (SQLiteDatabase db = databaseHandler.getReadableDatabase()) {
            // Uses the same condition as getPendingMediaItems, so it matches that list's size at
            // the moment of the query.
            return DatabaseUtils.queryNumEntries(db, TABLE_MEDIA_UPLOADS,
                    COLUMN_LAST_CHUNK + " > -1 AND " + COLUMN_FAILED_ATTEMPTS + " < " + MAX_FAILED_ATTEMPTS);
        }
    }

    public long getFailedMediaItemsCount() {
        try (SQLiteDatabase db = databaseHandler.getReadableDatabase()) {
            // Uses the same condition as getFailedMediaItems.
            return DatabaseUtils.queryNumEntries(db, TABLE_MEDIA_UPLOADS,
                    COLUMN_FAILED_ATTEMPTS + " >= " + MAX_FAILED_ATTEMPTS);
        }
    }

    public boolean mediaItemExists(String fileName) {
        // EXISTS yields a single row holding 1 or 0, so only the first column of the first row is
        // read.
        String query = "SELECT EXISTS(SELECT 1 FROM " + TABLE_MEDIA_UPLOADS + " WHERE " + COLUMN_FILE_NAME + "=? LIMIT 1);";
        boolean itemExists = false;

        try (SQLiteDatabase db = databaseHandler.getReadableDatabase();
                Cursor cursor = db.rawQuery(query, new String[] { fileName })) {

            if (cursor.moveToFirst()) {
                if (cursor.getInt(0) > 0) {
                    itemExists = true;
                }
            }
        }
        return itemExists;
    }

    /**
     * Overwrites every column of the row whose fileName matches, rewriting fileName with the same
     * value. Returns the count of changed rows: 1 on a match, 0 when no row has that name.
     */
    public int updateMediaItem(MediaItem mediaItem) {
        ContentValues values;
        values = mediaItemToContentValues(mediaItem);
        try (SQLiteDatabase db = databaseHandler.getWritableDatabase()) {
            return db.update(TABLE_MEDIA_UPLOADS, values, COLUMN_FILE_NAME + " = ?",
                    new String[]{ mediaItem.getFileName() });
        }
    }

    /**
     * Writes only the four upload-progress columns and leaves dealer, booking, createdDate and the
     * other details as stored; returns 0 when the file name has no row.
     */
    public int updateMediaItemUploadState(MediaItem mediaItem) {
        ContentValues values;
        values = new ContentValues();
        values.put(COLUMN_LAST_CHUNK, mediaItem.getLastChunk());
        values.put(COLUMN_MEDIA_ID, mediaItem.getMediaId());
        values.put(COLUMN_ERROR_MESSAGE, mediaItem.getErrorMessage());
        values.put(COLUMN_FAILED_ATTEMPTS, mediaItem.getFailedAttempts());
        try (SQLiteDatabase db = databaseHandler.getWritableDatabase()) {
            return db.update(TABLE_MEDIA_UPLOADS, values, COLUMN_FILE_NAME + " = ?",
                    new String[]{ mediaItem.getFileName() });
        }
    }

    /**
     * Removes only the row and leaves the file on disk; returns 0 or 1 for a given name.
     */
    public int deleteMediaItem(MediaItem mediaItem) {
        try (SQLiteDatabase db = databaseHandler.getWritableDatabase()) {
            return db.delete(TABLE_MEDIA_UPLOADS, COLUMN_FILE_NAME + " = ?",
                    new String[]{ mediaItem.getFileName() });
        }
    }

    /**
     * Performs the same delete, keyed by the bare file name.
     */
    public int deleteMediaItem(String mediaItemFileName) {
        try (SQLiteDatabase db = databaseHandler.getWritableDatabase()) {
            return db.delete(TABLE_MEDIA_UPLOADS, COLUMN_FILE_NAME + " = ?",
                    new String[]{ mediaItemFileName });
        }
    }

    /**
     * "= ?" can never match NULL in SQL, so rows without a file name need this IS NULL delete;
     * returns how many were removed.
     */
    public int deleteMediaItemsWithMissingFilenames() {
        int numItemsDeleted = 0;
        try (SQLiteDatabase db = databaseHandler.getWritableDatabase()) {
            numItemsDeleted = db.delete(TABLE_MEDIA_UPLOADS, COLUMN_FILE_NAME + " IS NULL",
                    null);
        }
        return numItemsDeleted;
    }

    /**
     * Runs the null-name cleanup first, then compares each remaining row's creation time with now
     * minus MEDIA_ITEM_EXPIRY_DAYS. Errors are logged and never passed to the caller.
     */
    public void deleteExpiredMediaItems() {
        try {
            deleteMediaItemsWithMissingFilenames();
            Calendar calendar = Calendar.getInstance();
            // Example: a run at noon on the 10th sets the cutoff to noon on the 8th, so an item
            // created at 11:00 on the 8th is removed and one created at 13:00 is kept.
            calendar.add(Calendar.DAY_OF_YEAR, -(MEDIA_ITEM_EXPIRY_DAYS));
            Date expiredDate = calendar.getTime();
            List<MediaItem> items = getAllMediaItems();
            for (MediaItem item : items) {
                String fileName = null;
                fileName = item.getFileName();
                if (item.getCreatedDate().before(expiredDate)) {
                    try {
                        // The row is deleted first, then the file; when File.delete fails,
                        // deleteOnExit asks the JVM to remove it when the process exits. A failure
                        // on one item is caught here, so the loop goes on to the rest.
                        deleteMediaItem(item);
                        File file = new File(fileName);
                        if (file.exists()) {
                            if (!file.delete()) {
                                file.deleteOnExit();
                            }
                        }
                    } catch (Exception e) {
                        Log.d(TAG, e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Reads columns by position, not by name, so it depends on SELECT * returning them in the
     * create script's order; index 18 holds createdDate in seconds.
     */
    private MediaItem cursorToMediaItem(Cursor cursor) {
        MediaItem item = new MediaItem();
        item.setFileName(cursor.getString(0));
        item.setItemId(cursor.getInt(1));
        item.setSiteName(cursor.getString(2));
        item.setInspectionId(cursor.getInt(3));
        item.setUniqueBookingId(cursor.getInt(4));
        item.setDealerCode(cursor.getString(5));
        item.setDealerName(cursor.getString(6));
        item.setDealerMarque(cursor.getString(7));
        item.setDealerUid(cursor.getString(8));
        item.setSecurityKey(cursor.getString(9));
        item.setLastChunk(cursor.getInt(10));
        item.setMediaId(cursor.getInt(11));
        item.setErrorMessage(cursor.getString(12));
        item.setFailedAttempts(cursor.getInt(13));
        item.setBooking(cursor.getInt(14));
        item.setRegNo(cursor.getString(15));
        item.setCustomerName(cursor.getString(16));
        item.setDetails(cursor.getString(17));
        item.setCreatedDateSecs(cursor.getLong(18));
        item.setAgentNumber(cursor.getInt(19));
        item.setChunkSize(cursor.getInt(20));
        return item;
    }

    /**
     * Maps each field to its named column, so an insert or a full update writes all 21 columns;
     * createdDate is stored in seconds.
     */
    private ContentValues mediaItemToContentValues(MediaItem mediaItem) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_FILE_NAME, mediaItem.getFileName());
        values.put(COLUMN_ITEM_ID, mediaItem.getItemId());
        values.put(COLUMN_SITE_NAME, mediaItem.getSiteName());
        values.put(COLUMN_INSPECTION_ID, mediaItem.getInspectionId());
        values.put(COLUMN_UNIQUE_BOOKING_ID, mediaItem.getUniqueBookingId());
        values.put(COLUMN_DEALER_CODE, mediaItem.getDealerCode());
        values.put(COLUMN_DEALER_NAME, mediaItem.getDealerName());
        values.put(COLUMN_DEALER_MARQUE, mediaItem.getDealerMarque());
        values.put(COLUMN_DEALER_UID, mediaItem.getDealerUid());
        values.put(COLUMN_SECURITY_KEY, mediaItem.getSecurityKey());
        values.put(COLUMN_LAST_CHUNK, mediaItem.getLastChunk());
        values.put(COLUMN_MEDIA_ID, mediaItem.getMediaId());
        values.put(COLUMN_ERROR_MESSAGE, mediaItem.getErrorMessage());
        values.put(COLUMN_FAILED_ATTEMPTS, mediaItem.getFailedAttempts());
        values.put(COLUMN_BOOKING, mediaItem.getBooking());
        values.put(COLUMN_REGNO, mediaItem.getRegNo());
        values.put(COLUMN_CUSTOMER_NAME, mediaItem.getCustomerName());
        values.put(COLUMN_DETAILS, mediaItem.getDetails());
        values.put(COLUMN_CREATED_DATE, mediaItem.getCreatedDateSecs());
        values.put(COLUMN_AGENT_NUMBER, mediaItem.getAgentNumber());
        values.put(COLUMN_CHUNK_SIZE, mediaItem.getChunkSize());
        return values;
    }
}
