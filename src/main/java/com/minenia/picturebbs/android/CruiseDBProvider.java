/*
 * Exposes three tables through one content authority: cruise_tbl and suteki_tbl go through the
 * helper in mDBMemoryHelper, and shared_tbl goes through mDBHelper. The static UriMatcher turns
 * each incoming URI into a code. Every CRUD method switches on that code to choose the table, the
 * helper, and whether the call covers the whole table or one row by id. Each table has a plain
 * path and a _silent path that run the same SQL, but the silent writes skip notifyChange, so
 * observers are not told about them. A URI with no matching case makes the method throw
 * IllegalArgumentException.
 */
package com.minenia.picturebbs.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public class CruiseDBProvider extends ContentProvider {
    /**
     * The matcher starts from NO_MATCH, so match() returns NO_MATCH (-1) for any path not
     * registered below, and every switch then falls into its default branch.
     */
    private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Content URIs reach this provider only if their authority equals the one it is registered
     * under. CruiseData builds its URIs from this constant, so changing it moves those URIs along
     * with it.
     */
    static final String AUTHORITY = "com.minenia.picturebbs.android.CruiseDBProvider";
    // Uri
    //Shared and SharedSilent
    private static final int SHAREDS = 3;
    /**
     * The codes only need to differ from each other and from NO_MATCH. Each table owns four of
     * them: the list, one row by id, and the silent forms of both.
     */
    private static final int SHARED_ID = 4;
    private static final int SHAREDS_SILENT = 5;
    private static final int SHARED_SILENT_ID = 6;
    //CruiseDatas
    private static final int CRUISES = 7;
    private static final int CRUISE_ID = 8;
    private static final int CRUISES_SILENT = 9;
    private static final int CRUISE_SILENT_ID = 10;
    //SutekiDatas
    private static final int SUTEKIS = 11;
    private static final int SUTEKI_ID = 12;
    private static final int SUTEKIS_SILENT = 13;
    private static final int SUTEKI_SILENT_ID = 14;

    static {
        //Shared
        mUriMatcher.addURI(AUTHORITY, "shared", SHAREDS);
        // '#' matches only a numeric segment, so 'shared/12' gives SHARED_ID while 'shared/abc'
        // gives NO_MATCH. This is why ContentUris.parseId on the id codes below always finds a
        // number.
        mUriMatcher.addURI(AUTHORITY, "shared/#", SHARED_ID);
        mUriMatcher.addURI(AUTHORITY, "shared_silent", SHAREDS_SILENT);
        mUriMatcher.addURI(AUTHORITY, "shared_silent/#", SHARED_SILENT_ID);
        // Cruise
        mUriMatcher.addURI(AUTHORITY, CruiseData.CONTENT_PATH, CRUISES);
        // The cruise paths come from CruiseData, so the URIs that class builds match here. The
        // shared and suteki paths are written out here as literals.
        mUriMatcher.addURI(AUTHORITY, CruiseData.CONTENT_PATH + "/#", CRUISE_ID);
        mUriMatcher.addURI(AUTHORITY, CruiseData.CONTENT_SILENT_PATH, CRUISES_SILENT);
        mUriMatcher.addURI(AUTHORITY, CruiseData.CONTENT_SILENT_PATH + "/#", CRUISE_SILENT_ID);
        //Suteki
        mUriMatcher.addURI(AUTHORITY, "suteki", SUTEKIS);
        mUriMatcher.addURI(AUTHORITY, "suteki/#", SUTEKI_ID);
        mUriMatcher.addURI(AUTHORITY, "suteki_silent", SUTEKIS_SILENT);
        mUriMatcher.addURI(AUTHORITY, "suteki_silent/#", SUTEKI_SILENT_ID);
    }

    /**
     * Cruise and suteki rows live in this helper's database, and shared rows live in the database
     * from mDBHelper. The table named by a URI decides which helper a call uses.
     */
    private DBMemoryHelper mDBMemoryHelper;
    private DBHelper mDBHelper;

    /**
     * Only fetches the two helper instances and returns true. No database is requested until a
     * query or write calls getReadableDatabase or getWritableDatabase.
     */
    public boolean onCreate() {
        mDBHelper = DBHelper.getInstance(getContext());
        mDBMemoryHelper = DBMemoryHelper.getInstance(getContext());
        return true;
    }

    /**
     * For list URIs the caller's selection, arguments and sort order go straight to SQLite. For id
     * URIs all three are ignored and the clause is only the id match. Silent and normal URIs
     * behave the same here.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        // Each call builds its clause in its own builder, so calls on other binder threads cannot
        // mix into it.
        StringBuilder sb = new StringBuilder();
        switch (mUriMatcher.match(uri)) {
            case CRUISES:
            case CRUISES_SILENT:
                cursor = mDBMemoryHelper.getReadableDatabase().query("cruise_tbl", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CRUISE_ID:
            case CRUISE_SILENT_ID:
                // Builds the clause from the id alone, e.g. "_id=7" for ".../cruise/7".
                sb.setLength(0);
                sb.append(CruiseData._ID).append("=").append(ContentUris.parseId(uri));
                cursor = mDBMemoryHelper.getReadableDatabase().query("cruise_tbl", projection, sb.toString(), null, null, null, null);
                break;
            case SHAREDS:
            case SHAREDS_SILENT:
                cursor = mDBHelper.getReadableDatabase().query("shared_tbl", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case SHARED_ID:
            case SHARED_SILENT_ID:
                sb.setLength(0);
                // Shared and suteki rows are matched by the same _ID column name from BaseColumns,
                // so each of the three tables is looked up by its _id column.
                sb.append(CruiseData._ID).append("=").append(ContentUris.parseId(uri));
                cursor = mDBHelper.getReadableDatabase().query("shared_tbl", projection, sb.toString(), null, null, null, null);
                break;
            case SUTEKIS:
            case SUTEKIS_SILENT:
                cursor = mDBMemoryHelper.getReadableDatabase().query("suteki_tbl", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case SUTEKI_ID:
            case SUTEKI_SILENT_ID:
                sb.setLength(0);
                sb.append(CruiseData._ID).append("=").append(ContentUris.parseId(uri));
                cursor = mDBMemoryHelper.getReadableDatabase().query("suteki_tbl", projection, sb.toString(), null, null, null, null);
                break;
            // NO_MATCH lands here, so a mistyped path fails with an exception rather than
            // returning an empty cursor.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Registering the request URI on the cursor lets a later notifyChange from insert, update
        // or delete prompt the cursor's observers to reload. Silent URIs register too, but writes
        // made through silent URIs never notify.
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    /**
     * Returns a dir MIME type for list URIs and an item type for id URIs. Silent URIs share the
     * types of their normal forms, and only the cruise types are taken from CruiseData.
     */
    @Override
    public String getType(Uri uri) {
        String resultValue;
        switch (mUriMatcher.match(uri)) {
            case CRUISES:
            case CRUISES_SILENT:
                resultValue = CruiseData.CONTENT_TYPE;
                break;
            case CRUISE_ID:
            case CRUISE_SILENT_ID:
                resultValue = CruiseData.CONTENT_ITEM_TYPE;
                break;
            case SHAREDS:
            case SHAREDS_SILENT:
                resultValue = "vnd.android.cursor.dir/vnd.minenia.cruise.shared";
                break;
            case SHARED_ID:
            case SHARED_SILENT_ID:
                resultValue = "vnd.android.cursor.item/vnd.minenia.cruise.shared";
                break;
            case SUTEKIS:
            case SUTEKIS_SILENT:
                resultValue = "vnd.android.cursor.dir/vnd.minenia.cruise.suteki";
                break;
            case SUTEKI_ID:
            case SUTEKI_SILENT_ID:
                resultValue = "vnd.android.cursor.item/vnd.minenia.cruise.suteki";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return resultValue;
    }


    /**
     * Only the six list URIs, plain and silent, can insert; an id URI such as '.../cruise/3' has
     * no case and throws. The new row's URI is returned, or null when the insert fails.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Uri resultUri = null;
        long rowId;
        switch (mUriMatcher.match(uri)) {
            case CRUISES:
                rowId = mDBMemoryHelper.getWritableDatabase().insert("cruise_tbl", null, initialValues);
                // SQLiteDatabase.insert returns -1 on failure, so rowId > 0 marks success. For
                // example, rowId 15 gives the cruise CONTENT_URI with '/15' appended, and
                // observers of that row URI are notified.
                if (rowId > 0) {
                    resultUri = ContentUris.withAppendedId(CruiseData.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(resultUri, null);
                }
                break;
            case CRUISES_SILENT:
                rowId = mDBMemoryHelper.getWritableDatabase().insert("cruise_tbl", null, initialValues);
                if (rowId > 0) {
                    // A silent insert still returns the normal, non-silent row URI, so a later
                    // update or delete made through it does notify observers.
                    resultUri = ContentUris.withAppendedId(CruiseData.CONTENT_URI, rowId);
                }
                break;
            case SUTEKIS:
                rowId = mDBMemoryHelper.getWritableDatabase().insert("suteki_tbl", null, initialValues);
                if (rowId > 0) {
                    resultUri = ContentUris.withAppendedId(SutekiData.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(resultUri, null);
                }
                break;
            case SUTEKIS_SILENT:
                rowId = mDBMemoryHelper.getWritableDatabase().insert("suteki_tbl", null, initialValues);
                if (rowId > 0) {
                    resultUri = ContentUris.withAppendedId(SutekiData.CONTENT_URI, rowId);
                }
                break;
            case SHAREDS:
                rowId = mDBHelper.getWritableDatabase().insert("shared_tbl", null, initialValues);
                if (rowId > 0) {
                    resultUri = ContentUris.withAppendedId(SharedData.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(resultUri, null);
                }
                break;
            case SHAREDS_SILENT:
                rowId = mDBHelper.getWritableDatabase().insert("shared_tbl", null, initialValues);
                if (rowId > 0) {
                    resultUri = ContentUris.withAppendedId(SharedData.CONTENT_URI, rowId);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return resultUri;
    }

    /**
     * List URIs delete using the caller's where exactly as given, so a null where removes every
     * row of the table. Id URIs put the id test first and AND it with the caller's where, and
     * whereArgs are kept for the caller's placeholders. Returns the number of rows removed.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count;
        long id;
        StringBuilder sb = new StringBuilder();
        switch (mUriMatcher.match(uri)) {
            case CRUISES:
                count = mDBMemoryHelper.getWritableDatabase().delete("cruise_tbl", where, whereArgs);
                // Observers hear about the delete only when at least one row was removed, and they
                // are notified on the request URI itself.
                if (count > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;
            case CRUISES_SILENT:
                // Performs the same deletion as the plain list case but sends no notification.
                count = mDBMemoryHelper.getWritableDatabase().delete("cruise_tbl", where, whereArgs);
                break;
            case CRUISE_ID:
                id = ContentUris.parseId(uri);
                sb.setLength(0);
                // For example, id 7 with where 'title=?' builds '_id=7 AND (title=?)'. The
                // parentheses stop an OR inside the caller's clause from bypassing the id test. An
                // empty or null where leaves just '_id=7'.
                sb.append(CruiseData._ID).append("=").append(id).append(!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                count = mDBMemoryHelper.getWritableDatabase().delete("cruise_tbl", sb.toString(), whereArgs);
                if (count > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;
            case CRUISE_SILENT_ID:
                id = ContentUris.parseId(uri);
                sb.setLength(0);
                sb.append(CruiseData._ID).append("=").append(id).append(!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                count = mDBMemoryHelper.getWritableDatabase().delete("cruise_tbl", sb.toString(), whereArgs);
                break;
            case SUTEKIS:
                count = mDBMemoryHelper.getWritableDatabase().delete("suteki_tbl", where, whereArgs);
                if (count > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;
            case SUTEKIS_SILENT:
                count = mDBMemoryHelper.getWritableDatabase().delete("suteki_tbl", where, whereArgs);
                break;
            case SUTEKI_ID:
                id = ContentUris.parseId(uri);
                sb.setLength(0);
                sb.append(CruiseData._ID).append("=").append(id).append(!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                count = mDBMemoryHelper.getWritableDatabase().delete("suteki_tbl", sb.toString(), whereArgs);
                if (count > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;
            case SUTEKI_SILENT_ID:
                id = ContentUris.parseId(uri);
                sb.setLength(0);
                sb.append(CruiseData._ID).append("=").append(id).append(!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                count = mDBMemoryHelper.getWritableDatabase().delete("suteki_tbl", sb.toString(), whereArgs);
                break;
            // The shared branches are the only ones in this method that use mDBHelper; every other
            // branch here writes through mDBMemoryHelper.
            case SHAREDS:
                count = mDBHelper.getWritableDatabase().delete("shared_tbl", where, whereArgs);
                if (count > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;
            case SHARED_ID:
                id = ContentUris.parseId(uri);
                sb.setLength(0);
                sb.append(CruiseData._ID).append("=").append(id).append(!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                count = mDBHelper.getWritableDatabase().delete("shared_tbl", sb.toString(), whereArgs);
                if (count > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;
            case SHAREDS_SILENT:
                count = mDBHelper.getWritableDatabase().delete("shared_tbl", where, whereArgs);
                break;
            case SHARED_SILENT_ID:
                id = ContentUris.parseId(uri);
                sb.setLength(0);
                sb.append(CruiseData._ID).append("=").append(id).append(!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                count = mDBHelper.getWritableDatabase().delete("shared_tbl", sb.toString(), whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return count;
    }

    /**
     * Works like delete: list URIs use the caller's where, id URIs prefix '_id=<id> AND (...)',
     * and silent URIs skip notification. Returns the number of rows changed.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count;
        StringBuilder sb = new StringBuilder();
        switch (mUriMatcher.match(uri)) {
            case CRUISES:
                count = mDBMemoryHelper.getWritableDatabase().update("cruise_tbl", values, where, whereArgs);
                if (count > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;
            case CRUISES_SILENT:
                count = mDBMemoryHelper.getWritableDatabase().update("cruise_tbl", values, where, whereArgs);
                break;
            case CRUISE_ID:
                // This declares the local id for the rest of the switch, so the later cases
                // assign it too.
                long id = ContentUris.parseId(uri);
                sb.setLength(0);
                sb.append(CruiseData._ID).append("=").append(id).append(!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                count = mDBMemoryHelper.getWritableDatabase().update("cruise_tbl", values, sb.toString(), whereArgs);
                if (count > 0) {
                    // Unlike delete, an id update notifies the table's CONTENT_URI rather than the
                    // row URI, so cursors registered on the list URI are told. The suteki and
                    // shared id cases below do the same.
                    getContext().getContentResolver().notifyChange(CruiseData.CONTENT_URI, null);
                }
                break;
            case CRUISE_SILENT_ID:
                id = ContentUris.parseId(uri);
                sb.setLength(0);
                sb.append(CruiseData._ID).append("=").append(id).append(!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                count = mDBMemoryHelper.getWritableDatabase().update("cruise_tbl", values, sb.toString(), whereArgs);
                break;
            case SUTEKIS:
                count = mDBMemoryHelper.getWritableDatabase().update("suteki_tbl", values, where, whereArgs);
                if (count > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;
            case SUTEKIS_SILENT:
                count = mDBMemoryHelper.getWritableDatabase().update("suteki_tbl", values, where, whereArgs);
                break;
            case SUTEKI_ID:
                id = ContentUris.parseId(uri);
                sb.setLength(0);
                sb.append(CruiseData._ID).append("=").append(id).append(!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                count = mDBMemoryHelper.getWritableDatabase().update("suteki_tbl", values, sb.toString(), whereArgs);
                if (count > 0) {
                    getContext().getContentResolver().notifyChange(SutekiData.CONTENT_URI, null);
                }
                break;
            case SUTEKI_SILENT_ID:
                id = ContentUris.parseId(uri);
                sb.setLength(0);
                sb.append(CruiseData._ID).append("=").append(id).append(!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                count = mDBMemoryHelper.getWritableDatabase().update("suteki_tbl", values, sb.toString(), whereArgs);
                break;
            //Shared
            case SHAREDS:
                count = mDBHelper.getWritableDatabase().update("shared_tbl", values, where, whereArgs);
                if (count > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;
            case SHAREDS_SILENT:
                count = mDBHelper.getWritableDatabase().update("shared_tbl", values, where, whereArgs);
                break;
            case SHARED_ID:
                id = ContentUris.parseId(uri);
                sb.setLength(0);
                sb.append(CruiseData._ID).append("=").append(id).append(!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                count = mDBHelper.getWritableDatabase().update("shared_tbl", values, sb.toString(), whereArgs);
                if (count > 0) {
                    getContext().getContentResolver().notifyChange(SharedData.CONTENT_URI, null);
                }
                break;
            case SHARED_SILENT_ID:
                id = ContentUris.parseId(uri);
                sb.setLength(0);
                sb.append(CruiseData._ID).append("=").append(id).append(!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                count = mDBHelper.getWritableDatabase().update("shared_tbl", values, sb.toString(), whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return count;
    }
}
