/*
 * Searches the chat roster content provider for entries matching the typed text and binds them as
 * dropdown rows with name, address and initials. Rows are dimmed when the adapter is limited to
 * online contacts and the contact is not online. Results are sorted by name without regard to
 * case. A chosen row becomes a recipient built from its user address.
 */
package com.cysadex.im.frontend;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.cysadex.common.ManagedCursor;
import com.cysadex.common.Utils;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.im.IMProvider;
import com.cysadex.im.IMUtils;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import java.util.ArrayList;
import java.util.List;

public class IMAutocompleteIMRecipientAdapter extends IMAutocompleteBaseRecipientAdapter {
    private static final Logger log = new Logger(IMAutocompleteIMRecipientAdapter.class);
    private static final String[] PROJECTION = new String[] {
            "_id",
            "user",
            "name",
            "type",
            "entry_type"
    };
    /**
     * These indexes follow PROJECTION order. The merged cursor in IMAutocompleteRecipientAdapter
     * puts user and name at the same indexes, so this bindView can read its rows too.
     */
    static final int COL_ID = 0;
    static final int COL_USER = 1;
    static final int COL_NAME = 2;

    private final boolean onlineOnly;

    public IMAutocompleteIMRecipientAdapter(Context context) {
        this(context, false);
    }

    public IMAutocompleteIMRecipientAdapter(Context context, boolean onlineOnly) {
        super(context, R.color.text_integrated_chat_im_address);
        this.onlineOnly = onlineOnly;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String name = cursor.getString(COL_NAME);
        String addr = cursor.getString(COL_USER);

        Holder holder = (Holder) view.getTag();
        TextView big = holder.mBig;
        TextView small = holder.mSmall;
        TextView initials = holder.mInitials;
        holder.mType.setVisibility(View.GONE);

        // Rows without a name show only the address in the large line. The small line and initials
        // are cleared.
        if (Strings.isEmpty(name)) {
            big.setText(addr);
            small.setText("");
            initials.setText("");
        } else {
            big.setText(name);
            initials.setText(Utils.initialsFromName(name));
            if (IMHelper.isIntegratedSmsEnabled()) {
                String smallText = context.getString(R.string.integrated_chat_im_prefix, addr);
                small.setText(smallText);
            } else {
                small.setText(addr);
            }
        }

        // Presence is looked up by the user column, index 1.
        LocalizedPresence presence = IMUtils.getPresence(context, cursor.getString(1));

        // Only online-only mode dims rows. A missing or offline presence gives 0.2 alpha; every
        // other case gets full opacity.
        float alpha = (onlineOnly && (presence == null || !presence.isOnline)) ? 0.2f : 1.0f;
        big.setAlpha(alpha);
        small.setAlpha(alpha);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence search) {
        List<String> selectionArgs = new ArrayList<>();

        // Entry types to include in the results
        selectionArgs.add(String.valueOf(0));
        selectionArgs.add(String.valueOf(2));

        Uri uri = IMProvider.ROSTER_CONTENT_URI;
        String selection = "type IS NOT NULL AND entry_type IN (?,?)";

        // A search adds a substring match on name or user: typing "ann" binds "%ann%" to both
        // placeholders. A null search keeps every entry that passes the base selection.
        if (search != null) {
            selection += " AND ((name LIKE ? ) OR (user LIKE ? ) )";

            String match = "%" + search.toString() + "%";
            selectionArgs.add(match);
            selectionArgs.add(match);
        }

        String[] astrings = selectionArgs.toArray(new String[selectionArgs.size()]);
        log.d("Querying for ", IMAutocompleteIMRecipientAdapter.PROJECTION, " from ", uri, " with ", selection, " and arguments ", astrings);

        long t = SystemClock.elapsedRealtime();

        // Ordering by UPPER(name) gives a name order that ignores case, and the merge in
        // IMAutocompleteRecipientAdapter depends on that order.
        Cursor cursor = ManagedCursor.query(context.getContentResolver(),
                uri,
                IMAutocompleteIMRecipientAdapter.PROJECTION,
                selection,
                astrings,
                "UPPER(name) ASC");

        log.i("Returning ", cursor == null? 0 : cursor.getCount(), " results found in ", SystemClock.elapsedRealtime() - t);

        return cursor;
    }

    @Override
    public IMRecipient getRecipientForPosition(int position) {
        Cursor cursor = (Cursor) getItem(position);
        // The recipient is built from the user address alone, with null as the first argument.
        return IMRecipient.fromJid(null, cursor.getString(COL_USER));
    }
}
