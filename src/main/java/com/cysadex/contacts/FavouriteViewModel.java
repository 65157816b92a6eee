/*
 * Holds the data for one row of the favourites list. The constructor takes every value once and
 * derives the initials from the name. All fields are final, so an instance never changes, and each
 * getter returns what was stored.
 */
package com.cysadex.contacts;

import android.net.Uri;

import com.cysadex.common.Utils;

/**
 * A class to represent all the data required for one item in the favourites list.
 */
public final class FavouriteViewModel
{
    // Privates are final to enforce use of the constructor to instantiate.
    private final Long mContactId;
    private final String mName;
    private final String mPresence;
    private final String mInitials;
    private final Uri mLookupUri;
    private final boolean mIsGroup;
    /**
     * Boxed, so it can carry null; the constructor does no null checks.
     */
    private final Integer mPresenceLevel;
    private final String jid;

    public FavouriteViewModel(Long contactId,
                              String name,
                              String presence,
                              Uri lookupUri,
                              boolean isGroup,
                              Integer presenceLevel,
                              String jid)
    {
        mContactId = contactId;
        mName = name;
        mPresence = presence;
        // Computed once here from the name, so getInitials needs no further work and always
        // matches the name given at construction.
        mInitials = Utils.initialsFromName(name);
        mLookupUri = lookupUri;
        mIsGroup = isGroup;
        mPresenceLevel = presenceLevel;
        this.jid = jid;
    }

    public boolean isGroup()
    {
        return mIsGroup;
    }

    public Long getContactId()
    {
        return mContactId;
    }

    public String getName()
    {
        return mName;
    }

    public String getInitials()
    {
        return mInitials;
    }

    public String getPresence()
    {
        return mPresence;
    }

    public Uri getLookupUri()
    {
        return mLookupUri;
    }

    public Integer getPresenceLevel()
    {
        return mPresenceLevel;
    }

    /**
     * Returns the jid passed to the constructor unchanged, null included.
     */
    public String getJid()
    {
        return jid;
    }
}
