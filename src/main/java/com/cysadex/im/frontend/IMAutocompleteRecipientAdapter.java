/*
 * Combines the roster and SMS recipient searches into one dropdown. runQueryOnBackgroundThread
 * runs each enabled sub-adapter's query, merges the sorted results row by row into a MatrixCursor,
 * tags each row with its source type in the last column, and closes the source cursors. swapCursor
 * hands that same merged cursor to the sub-adapters. This lets bindView and
 * getRecipientForPosition pass each row to the adapter for its type. Group contact rows are never
 * produced, since mGrp is always null.
 */
package com.cysadex.im.frontend;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;

import com.cysadex.util.CloseableUtils;

public class IMAutocompleteRecipientAdapter extends IMAutocompleteBaseRecipientAdapter {
    /**
     * IM rows put user at index 1 and name at index 2, matching the IM adapter's COL_USER and
     * COL_NAME. Index 5 holds the source type.
     */
    private static final String[] PROJECTION = new String[]{
            "_id",
            "data1",
            "data2",
            "data3",
            "data4",
            "isSms" // is it sms?
    };

    /**
     * Source type values, stored in the last column and compared during the merge.
     */
    private static final int SMS = 0;
    private static final int IM = 1;
    private static final int GRP = 2;

    private final IMAutocompleteIMRecipientAdapter mIm;
    private final IMAutocompleteSMSRecipientAdapter mSms;
    private final IMAutocompleteGroupContactRecipientAdapter mGrp;

    public IMAutocompleteRecipientAdapter(Context context, boolean im, boolean sms, boolean grp, boolean onlineOnly) {
        // Passing 0 resolves no text color for this wrapper; each sub-adapter resolves its own.
        super(context, 0);
        if (im) {
            mIm = new IMAutocompleteIMRecipientAdapter(context, onlineOnly);
        } else {
            mIm = null;
        }
        if (sms) {
            mSms = new IMAutocompleteSMSRecipientAdapter(context);
        } else {
            mSms = null;
        }
        mGrp = null; // Group contacts are never merged into these results.
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // 0 -> SMS
        // 1 -> IM
        // 2 -> GRP (avoid)
        if (cursor.getInt(5) == SMS) {
            // SMS rows are bound by the SMS adapter, other rows except GRP by the IM adapter, and
            // GRP rows are left unbound.
            mSms.bindView(view, context, cursor);
        } else if (cursor.getInt(5) != GRP) {
            mIm.bindView(view, context, cursor);
        }
    }

    /**
     * is lower is for sorting search results.
     *
     * @return true if lower <= higher (ignoring case) OR if (lower != null && higher == null)
     * return false if (lower > higher) OR if (lower == null)
     */
    private boolean isLower(String lower, String higher) {
        // A null value sorts after any string, so an exhausted source never wins. For "alice" and
        // "Bob", compareToIgnoreCase is negative, so "alice" is lower.
        return (lower != null && higher != null && lower.compareToIgnoreCase(higher) <= 0) ||
                (lower != null && higher == null);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence search) {
        Cursor cursorSMS = null;
        String currentSMS = null;
        if (mSms != null) {
            cursorSMS = mSms.runQueryOnBackgroundThread(search);
            if (cursorSMS != null) {
                cursorSMS.moveToPosition(-1);
                if (cursorSMS.moveToNext()) {
                    // A null name becomes "", so the source stays active and sorts first; only
                    // running out of rows sets the current value to null.
                    currentSMS = cursorSMS.isNull(2) ? "" : cursorSMS.getString(2);
                }
            }
        }

        Cursor cursorIM = null;
        String currentIM = null;

        if (mIm != null) {
            cursorIM = mIm.runQueryOnBackgroundThread(search);
            cursorIM.moveToPosition(-1);

            if (cursorIM.moveToNext()) {
                currentIM = cursorIM.isNull(IMAutocompleteIMRecipientAdapter.COL_NAME) ? "" : cursorIM.getString(IMAutocompleteIMRecipientAdapter.COL_NAME);
            }
        }

        Cursor cursorGRP = null;
        String currentGRP = null;

        if (mGrp != null) {
            cursorGRP = mGrp.runQueryOnBackgroundThread(search);
            cursorGRP.moveToPosition(-1);

            if (cursorGRP.moveToNext()) {
                currentGRP = cursorGRP.getString(IMAutocompleteGroupContactRecipientAdapter.COL_NAME);
            }
        }

        MatrixCursor currentCursor = new MatrixCursor(PROJECTION);

        // Merge the sorted result sets by name
        while (currentIM != null || currentSMS != null || currentGRP != null) {
            int next = SMS;

            if (isLower(currentSMS, currentIM)) {
                if (isLower(currentSMS, currentGRP))
                    next = SMS;
                else
                    next = GRP;
            } else if (isLower(currentIM, currentGRP))
                next = IM;
            else
                next = GRP;

            if (next == SMS) {
                currentCursor.addRow(new Object[]{
                        cursorSMS.getInt(0), // _id
                        cursorSMS.getString(1),
                        cursorSMS.getString(2),
                        cursorSMS.getInt(3),
                        cursorSMS.getString(4),
                        SMS
                });

                if (cursorSMS.moveToNext()) {
                    currentSMS = cursorSMS.isNull(2) ? "" : cursorSMS.getString(2);
                } else {
                    currentSMS = null;
                }
            } else if (next == IM) {
                currentCursor.addRow(new Object[]{
                        cursorIM.getInt(IMAutocompleteIMRecipientAdapter.COL_ID) + 100000, // _id
                        cursorIM.getString(IMAutocompleteIMRecipientAdapter.COL_USER), // user
                        cursorIM.getString(IMAutocompleteIMRecipientAdapter.COL_NAME),
                        null,
                        null,
                        IM
                });
                if (cursorIM.moveToNext()) {
                    currentIM = cursorIM.isNull(IMAutocompleteIMRecipientAdapter.COL_NAME) ? "" : cursorIM.getString(IMAutocompleteIMRecipientAdapter.COL_NAME);
                } else {
                    currentIM = null;
                }
            } else { //GRP
                currentCursor.addRow(new Object[]{
                        cursorGRP.getInt(IMAutocompleteGroupContactRecipientAdapter.COL_ID),
                        null,
                        currentGRP,
                        null,
                        null,
                        GRP
                });

                if (cursorGRP.moveToNext()) {
                    currentGRP = cursorGRP.getString(IMAutocompleteGroupContactRecipientAdapter.COL_NAME);
                } else {
                    currentGRP = null;
                }
            }
        }
        // The source cursors are closed once their rows are copied, because the MatrixCursor keeps
        // its own copies of the values.
        CloseableUtils.safeClose(cursorIM);
        CloseableUtils.safeClose(cursorSMS);
        CloseableUtils.safeClose(cursorGRP);

        return currentCursor;
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // The sub-adapters receive the merged cursor, not their own query results, so their
        // getItem and bindView read merged rows at the same positions.
        Cursor original = super.swapCursor(cursor);
        if (mIm != null) {
            mIm.swapCursor(cursor);
        }
        if (mSms != null) {
            mSms.swapCursor(cursor);
        }
        if (mGrp != null) {
            mGrp.swapCursor(cursor);
        }

        return original;
    }

    @Override
    public IMRecipient getRecipientForPosition(int position) {
        Cursor cursor = (Cursor) getItem(position);
        // A position means the same row in the wrapper and the sub-adapters because they share the
        // merged cursor. GRP rows yield no recipient.
        if (cursor.getInt(5) == SMS) {
            return mSms.getRecipientForPosition(position);
        } else if (cursor.getInt(5) == GRP) {
            return null;
        } else {
            return mIm.getRecipientForPosition(position);
        }
    }
}
