package com.zensadex.beaconstac.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zensadex.beaconstac.R;
import com.zensadex.beaconstac.models.MSEvent;
import com.zensadex.beaconstac.models.MSHeader;
import com.zensadex.beaconstac.models.MSSQLiteOpenHelper;

/**
 * Analytics storage over MSSQLiteOpenHelper's database, at content://<authority>/ with
 * header/ and event/ (insert, query, delete) and maxheader/ (query: one row, "max" the newest
 * header's _id, or null when there is none, and its "created"). Deleting a header deletes its
 * events.
 */
public class MSContentProvider extends ContentProvider {
    private static final int HEADER = 1;
    private static final int EVENT = 2;
    private static final int MAX_HEADER = 3;

    private static final String MAX_HEADER_QUERY = "SELECT MAX(_id) AS max, created FROM "
            + MSHeader.getTableName();

    private UriMatcher mUriMatcher;

    public static Uri getContentUri(String authority) {
        return Uri.parse("content://" + authority);
    }

    @Override
    public boolean onCreate() {
        String authority = getContext().getString(R.string.provider);
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(authority, "header", HEADER);
        mUriMatcher.addURI(authority, "event", EVENT);
        mUriMatcher.addURI(authority, "maxheader", MAX_HEADER);
        return true;
    }

    private SQLiteDatabase getDatabase() {
        return MSSQLiteOpenHelper.getInstance(getContext()).getWritableDatabase();
    }

    /**
     * The table of a header/ or event/ uri. Any other uri is refused.
     */
    private String getTable(Uri uri) {
        switch (mUriMatcher.match(uri)) {
            case HEADER:
                return MSHeader.getTableName();
            case EVENT:
                return MSEvent.getTableName();
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (mUriMatcher.match(uri) == MAX_HEADER) {
            return getDatabase().rawQuery(MAX_HEADER_QUERY, null);
        }
        return getDatabase().query(getTable(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Returns the new row's uri, or null when the row could not be written.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = getDatabase().insert(getTable(uri), null, values);
        return (id == -1) ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return getDatabase().delete(getTable(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return getDatabase().update(getTable(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        if (mUriMatcher.match(uri) == MAX_HEADER) {
            return "vnd.android.cursor.item/vnd.beaconstac." + MSHeader.getTableName();
        }
        return "vnd.android.cursor.dir/vnd.beaconstac." + getTable(uri);
    }
}
