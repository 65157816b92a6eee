/*
 * Models a contact known only by its chat address, which also serves as its nickname and unique
 * id. It is built either from a nickname, which setName splits into given and family name, or from
 * provider data rows read through a cursor. Phone, email, organization and address getters all
 * return null, and the photo is whatever the cursor or setAvatar supplied.
 */
package com.cysadex.contacts;

import android.database.Cursor;

import com.cysadex.log.LogHasher;
import com.cysadex.util.Strings;

/**
 * Contact identified by a chat address. The synchronization counterpart
 * of this class is IMContactSyncOperation
 */
public class IMContact extends Contact {
    /**
     * Tag stored in the sync1 column; IMContactSyncOperation selects rows whose sync1 equals it.
     */
    public static final String SYNC1 = "IMContact";

    private final String mJid;
    private byte[] mAvatar;
    private boolean mAvatarResolved;

    public IMContact(String nickname, String jid) {
        mJid = jid;
        mAvatar = null;
        mAvatarResolved = false;
        // mJid must be assigned before this call, since setName compares the name against it.
        setName(nickname);
    }

    public IMContact(long contactId, String jid, Cursor cursor) {
        mRawContactId = contactId;
        mJid = jid;
        // Read the name components and the photo from the data rows
        mFamilyName = "";
        mGivenName = "";
        // Columns are read by fixed position, so the cursor's projection must have the MIME type
        // at 2, given and family name at 5 and 6, and the photo blob at 12. A later row of the
        // same type overwrites an earlier one, and the cursor is left open for the caller.
        // mAvatarResolved keeps its false value here.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String mimeType = cursor.getString(2);
                if ("vnd.android.cursor.item/name".equals(mimeType)) {
                    mGivenName = cursor.getString(5);
                    mFamilyName = cursor.getString(6);
                } else if ("vnd.android.cursor.item/photo".equals(mimeType)) {
                    mAvatar = cursor.getBlob(12);
                }
            }
        }
    }

    public void setName(String name) {
        mGivenName = "";
        mFamilyName = "";
        if ((name != null) && (!mJid.equals(name))) {
            // Separate the names at spaces, making the last element of
            // the split the mFamilyName and joining the rest into the
            // mGivenName
            String[] localNames = name.split(" ");
            for (int i = 0; i < localNames.length - 1; i++) {
                String thisName = localNames[i].trim();
                if (!Strings.isEmpty(thisName)) {
                    if (mGivenName.length() > 0) {
                        mGivenName += " " + thisName;
                    } else {
                        mGivenName += thisName;
                    }
                }
            }

            // The family name is the untrimmed last piece; a name made only of spaces splits to an
            // empty array, so the family name becomes empty.
            mFamilyName = localNames.length > 0 ? localNames[localNames.length - 1] : "";
        }
    }

    public void setAvatar(byte[] photoImage) {
        mAvatar = photoImage;
        mAvatarResolved = true;
    }

    // Chat address implementation
    @Override
    public String getChatAddress() {
        return mJid;
    }

    // Contact nickname implementation
    @Override
    public String getNickname() {
        // Returns the chat address, not the name set through setName.
        return mJid;
    }

    @Override
    public boolean isDeleted() {
        return false;
    }

    @Override
    public String getSync1() {
        return SYNC1;
    }

    @Override
    public String toFullString() {
        // The name is passed through LogHasher before logging, and the preferred phone here is
        // always null, so the string ends in "prefP:null".
        return "IM contact: " +
                LogHasher.logHasher(mGivenName + " " + mFamilyName) +
                "|" + getUID() + "|" + mRawContactId +
                "|prefP:" + getPreferredPhone();
    }

    @Override
    public String getUID() {
        return mJid;
    }

    @Override
    public byte[] getPhoto() {
        return mAvatar;
    }

    @Override
    public boolean isPhotoResolved() {
        return mAvatarResolved;
    }
    //UNSUPPORTED


    @Override
    public String getOtherPhone() {
        return null;
    }

    @Override
    public String getSms() {
        return null;
    }

    @Override
    public String getCellPhone() {
        return null;
    }

    @Override
    public String getFax() {
        return null;
    }

    @Override
    public String getHomePhone() {
        return null;
    }

    @Override
    public String getWorkPhone() {
        return null;
    }

    @Override
    public String getPreferredPhone() {
        return null;
    }

    @Override
    public String getEmail1() {
        return null;
    }

    @Override
    public String getEmail2() {
        return null;
    }

    @Override
    public String getPreferredEmail() {
        return null;
    }

    @Override
    public String getOrganization() {
        return null;
    }

    @Override
    public String getJobTitle() {
        return null;
    }

    @Override
    public CPContactAddress getWorkAddress() {
        return null;
    }

    @Override
    public CPContactAddress getHomeAddress() {
        return null;
    }
}
