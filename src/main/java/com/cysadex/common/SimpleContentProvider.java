/*
 * Base ContentProvider that sends query, insert, update, delete and batch calls to a table picked
 * by the subclass's getTableName, on a database from the subclass's LockableDBHelper. Each
 * operation gets a database from the helper and calls helper.release() in a finally block, so
 * every get is paired with a release even when the work throws. Errors caught in each method are
 * logged and turned into default results, a null cursor or a zero count. applyBatch wraps the
 * superclass's per-operation dispatch in one transaction.
 */
package com.cysadex.common;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;

import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A content provider wrapper which handled the shared bits of boilerplate for
 * other content providers in CPC.
 */
public abstract class SimpleContentProvider extends ContentProvider
{
    private static final Logger log = new Logger(SimpleContentProvider.class);
    protected LockableDBHelper helper;

    @Override
    public boolean onCreate()
    {
        // The helper is created once here; every other method dereferences it without a null
        // check.
        helper = createHelper();
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras)
    {
        // Every call clears the database, whatever the method name, argument or extras, and always
        // returns null.
        helper.clearDatabase();
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder)
    {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = null;
        try
        {
            // Passing true tells the subclass this lookup is for a read, so it may map the URI
            // differently than for writes.
            String tableName = getTableName(uri, true);

            log.d("query ", tableName, " ", selection, (selectionArgs == null) ? ""
                    : " args:" + Arrays.toString(selectionArgs));
            cursor = ManagedCursor.query(db, tableName, projection,
                    selection, selectionArgs, null, null, sortOrder);

            if (cursor != null)
            {
                log.d("Cursor count ", cursor.getCount());
                // Ties the cursor to the request URI so observers are told when a change is
                // notified on that URI.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
            }
        }
        catch (SQLiteException e)
        {
            log.exception("Error accessing DB: ", e);
        }
        catch (IllegalArgumentException | IllegalStateException e)
        {
            log.exception("Error using DB: ", e);
        }
        finally
        {
            helper.release();
        }

        // Null when the table lookup or the query failed.
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        long rowId = 0;
        SQLiteDatabase db = helper.getWritableDatabase();
        try
        {
            String tableName = getTableName(uri, false);
            // If getTableName throws, rowId stays 0.
            rowId = db.insert(tableName, null, values);
        }
        catch (IllegalArgumentException e)
        {
            log.d("Error using DB: " + e.getMessage());
        }
        finally
        {
            helper.release();
        }

        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        int count = 0;
        SQLiteDatabase db = helper.getWritableDatabase();
        try
        {
            String tableName = getTableName(uri, false);

            log.d("Update ", tableName, " ", selection, (selectionArgs == null) ? ""
                    : " args:" + Arrays.toString(selectionArgs));
            // Number of rows changed; stays 0 on any caught error.
            count = db.update(tableName, values, selection, selectionArgs);
        }
        catch (SQLiteException e)
        {
            log.exception("Error accessing DB: ", e);
        }
        catch (IllegalArgumentException e)
        {
            log.exception("Error using DB: ", e);
        }
        finally
        {
            helper.release();
        }

        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        log.d("delete ", selection, ((selectionArgs == null) ? ""
                : " args:" + Arrays.toString(selectionArgs)));

        int count = 0;
        SQLiteDatabase db = helper.getWritableDatabase();
        try
        {
            String tableName = getTableName(uri, false);
            count = db.delete(tableName, selection, selectionArgs);
        }
        catch (SQLiteException e)
        {
            log.exception("Error accessing DB: ", e);
        }
        catch (IllegalArgumentException e)
        {
            log.exception("Error using DB: ", e);
        }
        finally
        {
            helper.release();
        }

        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations) throws
            OperationApplicationException
    {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try
        {
            // The superclass runs each operation through this provider's insert, update and
            // delete, which get and release the helper again inside this outer hold.
            ContentProviderResult[] results = super.applyBatch(operations);
            // Reached only if every operation succeeded; if one throws, endTransaction rolls back
            // the whole batch.
            db.setTransactionSuccessful();
            return results;
        }
        finally
        {
            db.endTransaction();
            helper.release();
        }
    }

    protected abstract LockableDBHelper createHelper();
    /**
     * forQuery is true only when called from query.
     */
    protected abstract String getTableName(Uri uri, boolean forQuery);
}
