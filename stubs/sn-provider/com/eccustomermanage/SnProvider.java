/* Stand-in for the serial-number provider of the device's other app (authority
   com.eccustomermanage.snprovider), which is not part of this build: it serves the device's serial
   in column "sn" of content://com.eccustomermanage.snprovider/sn. The host registers it where a run
   needs that app and stores the serial with insert, as the other app would. */
package com.eccustomermanage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class SnProvider extends ContentProvider {
    private volatile String sn;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** One row holding the serial, or no row before one is stored. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"sn"});
        if (sn != null) cursor.addRow(new Object[] {sn});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        sn = values.getAsString("sn");
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
