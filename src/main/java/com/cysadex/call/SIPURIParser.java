package com.cysadex.call;

import android.content.Context;
import android.net.Uri;

import com.cysadex.common.NameOrNumber;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.log.Logger;

/**
 * The SIP URI can have a display name embedded e.g.
 *     "Jane Doe" <sip:+15550100000@sip.example:2190>;user=phone
 * Be prepared to handle the different formats that apps perversely decide to
 * provide...
 */
public class SIPURIParser
{
    /**
     * Null when no dial character survives filtering. Set to the unknown-contact text when the URI
     * itself is null.
     */
    private String mNumber;
    private final String mDisplayName;

    private static final Logger log = new Logger(SIPURIParser.class);

    public SIPURIParser(Context context, String uri)
    {
        if (uri == null)
        {
            // With a null URI the number is the localized unknown-contact string, not digits, and
            // there is no display name.
            mNumber = context.getString(R.string.unknown_contact);
            mDisplayName = null;
            return;
        }

        if (uri.startsWith("\""))
        {
            // The URI has a display name too, which we will prefer
            int lastQuote = uri.lastIndexOf('"');
            int lastOpenAngle = uri.lastIndexOf('<');
            // The display name runs from after the leading quote to the last quote. A backslash
            // before \, | or " is dropped, so "Jane \"JD\" Doe" gives Jane "JD" Doe.
            String displayName = uri.substring(1, lastQuote).replaceAll("\\\\([\\\\|\"])", "$1"); // Strip backslashes before escaped quotes or backslashes
            mDisplayName = displayName.length() == 0 ? null : displayName;
            // This keeps the '<' and drops the '>' and any parameters after it. The '<' falls
            // before the first ':' and is cut off with the scheme.
            uri = uri.substring(lastOpenAngle, uri.lastIndexOf('>'));
        }
        else
        {
            mDisplayName = null;
        }

        // Without '@' the number runs to the end, as in "tel:+15550100".
        int end = uri.indexOf('@');
        if (end == -1)
        {
            end = uri.length();
        }

        // To parse the number: extract the segment between the first ':'
        // and the first '@'
        mNumber = Uri.decode(uri.substring(uri.indexOf(':') + 1, end));

        // If the number contains something other than numbers, '#', '*' or '+',
        // strip everything leaving those chars alone.
        mNumber = mNumber.replaceAll("[^0-9#*+]+", "");

        // After filtering, "+1 (555) 0100" becomes "+15550100". A result with no characters left
        // becomes null, so getNameOrNumber can fall back.
        if (mNumber.length() == 0)
        {
            // The number has no valid chars in it anymore, so log it as null
            mNumber = null;
        }

        log.d("Uri ", uri);
        log.d("Display name ", mDisplayName);
        log.d("Number ", mNumber);
    }

    /**
     * Returns the display name if one was provided,
     * otherwise returns null
     */
    public String getDisplayName()
    {
        return mDisplayName;
    }

    /**
     * Returns the number from the URI, as a String
     */
    public String getNumber()
    {
        return mNumber;
    }

    /**
     * Returns the Display name or number, as a NameOrNumber object.
     * If no display name or number could be extracted, returns null.
     */
    public NameOrNumber getNameOrNumber()
    {
        String name = getDisplayName();
        String number = getNumber();

        NameOrNumber retval = null;
        // A display name wins even when a number was also found.
        if (name != null)
        {
            log.i("Found a display name in the SIP URI, prefer that");
            retval = new NameOrNumber.Name(name);
        }
        else if (number != null)
        {
            log.i("Fallback to the number in the SIP URI");
            retval = new NameOrNumber.Number(number);
        }
        else
        {
            log.i("SIP URI had no display name or number");
        }

        return retval;
    }
}
