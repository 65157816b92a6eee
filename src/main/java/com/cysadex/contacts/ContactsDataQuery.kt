package com.cysadex.contacts

import android.provider.ContactsContract

internal object ContactsDataQuery {

    /**
     * Positions in PROJECTION; each value must match that array's order.
     */
    const val COLUMN_ID = 0
    const val COLUMN_RAW_CONTACT_ID = 1
    const val COLUMN_MIMETYPE = 2
    const val COLUMN_IS_PRIMARY = 3

    //Shared data columns

    const val COLUMN_PHONE_NUMBER = 4    /* data1 */
    /**
     * Several names share index 4 because DATA1 means different things per MIMETYPE row.
     */
    const val COLUMN_EMAIL_ADDRESS = 4    /* data1 */
    const val COLUMN_CHAT_ADDRESS = 4    /* data1 */
    const val COLUMN_NOTE_SMS = 4    /* data1 */
    const val COLUMN_PHONE_TYPE = 5    /* data2 */
    const val COLUMN_EMAIL_TYPE = 5    /* data2 */
    const val COLUMN_GIVEN_NAME = 5    /* data2 */
    const val COLUMN_CUSTOM_LABEL = 6    /* data3 */
    const val COLUMN_FAMILY_NAME = 6    /* data3 */
    const val COLUMN_NICKNAME = 4    /* data1 */
    const val COLUMN_ADDRESS_STREET = 7    /* data4 */
    const val COLUMN_JOB_TITLE = 7    /* data4 */
    /**
     * Index 8 maps to DATA7 because PROJECTION skips DATA5 and DATA6.
     */
    const val COLUMN_ADDRESS_CITY = 8    /* data7 */
    const val COLUMN_COMPANY = 4    /* data1 */
    /**
     * Index 12 is DATA15, the last projection entry.
     */
    const val COLUMN_PHOTO_BLOB = 12
    const val COLUMN_ADDRESS_TYPE = 5    /* data2 */
    const val COLUMN_ADDRESS_REGION = 9    /* data8 */
    const val COLUMN_ADDRESS_POSTCODE = 10    /* data9 */
    /**
     * Index 11 is DATA10.
     */
    const val COLUMN_ADDRESS_COUNTRY = 11

    /**
     * Thirteen entries, indexes 0 to 12; the constants above depend on this order.
     */
    @JvmField
    val PROJECTION = arrayOf(
      /* shared columns */
            ContactsContract.Data._ID,
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Data.IS_PRIMARY,
            /* generic columns reuse */
            ContactsContract.Data.DATA1, ContactsContract.Data.DATA2,
            ContactsContract.Data.DATA3, ContactsContract.Data.DATA4,
            /* further generic columns */
            ContactsContract.Data.DATA7, ContactsContract.Data.DATA8,
            ContactsContract.Data.DATA9, ContactsContract.Data.DATA10,
            ContactsContract.Data.DATA15
    )

    //Columns unique to certain mime types
    private const val COLUMN_DATA1 = 4    //Used by phone numbers, emails,
    //chat address details, im chat address,
    //note details, nickname details, organization details

    private const val COLUMN_DATA2 = 5    //Used by phone numbers, emails,
    //name details, address details

    private const val COLUMN_DATA3 = 6    //Used by phone numbers, emails,
    //name details

    private const val COLUMN_DATA4 = 7    //Used by address details,
    //organization details

    private const val COLUMN_DATA7 = 8    //Used by address details
    private const val COLUMN_DATA8 = 9    //Used by address details
    private const val COLUMN_DATA9 = 10   //Used by address details
    private const val COLUMN_DATA10 = 11  //Used by address details
    private const val COLUMN_DATA15 = 12  //Used by photo details
}
