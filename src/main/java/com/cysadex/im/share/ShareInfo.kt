package com.cysadex.im.share

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

/**
 * A class designed for passing around or storing Share-specific information. Holds a file, if share was for a file, else
 * holds text, if share was for text. I.e., it provides single point of storage for all shared objects.
 */
class ShareInfo : Parcelable {
    /**
     * Required by Parcelable; rebuilds instances through the private Parcel constructor.
     */
    companion object {
        @Suppress("UNUSED")
        @JvmField
        val CREATOR : Parcelable.Creator<ShareInfo> = object : Parcelable.Creator<ShareInfo> {
            override fun createFromParcel(source: Parcel): ShareInfo = ShareInfo(source)
            override fun newArray(size: Int): Array<ShareInfo?> = arrayOfNulls(size)
        }
    }

    constructor()

    /**
     * Read order must match writeToParcel exactly: jid, contactId, text, file. Any change must be
     * made in both places.
     */
    private constructor(parcel: Parcel) {
        jid = parcel.readString()
        contactId = parcel.readLong()
        text = parcel.readString()
        // Uri is read with the thread's context class loader.
        file = parcel.readParcelable(Thread.currentThread().contextClassLoader)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(jid)
        dest.writeLong(contactId)
        dest.writeString(text)
        dest.writeParcelable(file, flags)
    }

    var jid: String? = null
    /**
     * Zero when no contact is set.
     */
    var contactId: Long = 0
    var text: String? = null
    var file: Uri? = null
}
