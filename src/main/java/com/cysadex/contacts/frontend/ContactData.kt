/*
 * Holds one contact data row: a MIME type, a raw contact id, a default flag, a type code, an
 * optional custom label, the isCommPortal flag and an array of string values. What each slot in
 * the array means depends on the kind of data, as the index constants describe. Accessors read and
 * write individual slots, and the type label is resolved through ContactUtils.
 */
package com.cysadex.contacts.frontend

import android.provider.ContactsContract

import com.cysadex.contacts.ContactUtils
import com.cysadex.log.LogHasher

data class ContactData(
    var mimetype: String?,
    val rawContactId: Long?,
    var isDefault: Boolean,
    var type: Int,
    private val customLabel: String?,
    val isCommPortal: Boolean,
    private val values: Array<String?>
) {
  /**
   * Puts the single value in slot 0 and pads the array to five slots, so address indices 0 to 4
   * stay in range.
   */
  constructor(mimetype: String, rawContactId: Long?, isDefault: Boolean, typeInt: Int, isCommPortal: Boolean, value: String) :
      this(mimetype, rawContactId, isDefault, typeInt, isCommPortal, arrayOf(value, null, null, null, null))

  /**
   * Both convenience constructors leave customLabel null.
   */
  constructor(mimetype: String, rawContactId: Long?, isDefault: Boolean, typeInt: Int, isCommPortal: Boolean, values: Array<String?>) :
      this(mimetype, rawContactId, isDefault, typeInt, null, isCommPortal, values)

  companion object {
    // Value index for structured names.
    const val GIVEN_NAME_INDEX     = 0
    const val FAMILY_NAME_INDEX    = 1

    // Address slots: with five of them, an address values array needs at least five entries.
    const val STREET_INDEX = 0
    const val REGION_INDEX = 1
    const val CITY_INDEX = 2
    const val COUNTRY_INDEX = 3
    const val POSTCODE_INDEX = 4

    // Value index for IMPP value.
    const val CHAT_ADDRESS_INDEX   = 0

    // Value index for work data.
    const val JOB_TITLE_INDEX      = 0 // Companies details have a title.
    const val ORGANIZATION_INDEX   = 1 // Companies details have a company name.
  }

  /**
   * getValue, getGivenName and getChatAddress all read slot 0, so its meaning depends on mimetype.
   */
  fun getValue(): String? = values[0]
  fun setValue(value: String?) {
    values[0] = value
  }

  fun getGivenName(): String? = values[0]
  fun setGivenName(givenName: String?) {
    values[0] = givenName
  }

  fun getFamilyName(): String? = values[1]
  fun setFamilyName(familyName: String?) {
    values[1] = familyName
  }

  fun getChatAddress(): String? = values[0]

  /**
   * The phone MIME type gets phone labels, and every other mimetype, null included, gets email
   * labels.
   */
  fun getTypeAsString(contactUtils: ContactUtils): String =
    if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE == mimetype) {
      contactUtils.getPhoneTypeAsString(type, customLabel)
    } else {
      contactUtils.getEmailTypeAsString(type, customLabel)
    }

  /**
   * No bounds check is made, so an index past the array length throws.
   */
  fun getValue(which: Int): String? = values[which]

  /**
   * Only the first value is logged, and it is hashed through LogHasher first.
   */
  override fun toString(): String =
    "ContactData($mimetype,$type,${LogHasher.logHasher(values[0])},$isDefault)"
}
