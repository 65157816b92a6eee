/*
 * Pairs a contact id with an optional display name and an optional phone number.
 */
package com.cysadex.contacts.frontend

data class ContactListNumberEntry(
  val contactId: Long,
  val displayName: String?,
  val number: String?
)
