package com.cysadex.contacts

/**
 * Data structure for an item that displays a divider in a ContactList RecyclerView
 */
data class ContactsDivider(val title: String)
