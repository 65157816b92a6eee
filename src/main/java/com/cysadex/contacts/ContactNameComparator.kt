/*
 * Orders ContactName values for sorting in three tiers: a null ContactName sorts before a non-null
 * one, then entries with isCommPortal set sort before those without, then entries are ordered by
 * name ignoring case. compare handles the null tier itself and delegates the other two tiers to
 * compareCPness and compareNames in that order, so a name comparison only happens between entries
 * whose isCommPortal flags are equal.
 */
package com.cysadex.contacts

import com.cysadex.log.Logger

class ContactNameComparator : Comparator<ContactName> {

    override fun compare(contactName1: ContactName?, contactName2: ContactName?): Int {
        // Two nulls compare equal (0), so a sort keeps their relative order as it is.
        val compareResult = when {

            contactName1 == null && contactName2 == null -> {
                log.d("Both names null")
                0
            }
            contactName1 == null -> {
                log.d("First name null")
                -1
            }
            contactName2 == null -> {
                log.d("Second name null")
                1
            }
            else -> {
                // Example: an isCommPortal entry named "Zed" still sorts before a non-isCommPortal
                // entry named "Adam", because a non-zero result here is returned without comparing
                // names.
                val cpnessResult = compareCPness(contactName1, contactName2)

                if (cpnessResult == 0) {
                    // Same types of CP-ness.   Compare names
                    compareNames(contactName1, contactName2)
                } else {
                    // Different CP-ness.  CommPortal contacts always come first
                    cpnessResult
                }
            }
        }

        return compareResult
    }

    private fun compareCPness(contactName1: ContactName, contactName2: ContactName): Int {
        // Returns -1 when only the first has isCommPortal set, 1 when only the second has it, and
        // 0 when the flags match.
        val compareResult = if (contactName1.isCommPortal != contactName2.isCommPortal) {
            if (contactName1.isCommPortal) {
                log.d("First contact name CommPortal contact")
                -1
            } else {
                log.d("Second contact name CommPortal contact")
                1
            }
        } else {
            0 // Both CommPortal/ both not CommPortal
        }

        return compareResult
    }

    private fun compareNames(contactName1: ContactName, contactName2: ContactName): Int {
        val compareResult = when {

            // A null name sorts before any non-null name, the same rule compare applies to null
            // ContactName objects.
            contactName1.name == null && contactName2.name == null -> {
                log.d("Both names null")
                0
            }
            contactName1.name == null -> {
                log.d("First name null")
                -1
            }
            contactName2.name == null -> {
                log.d("Second name null")
                1
            }
            else -> {
                log.d("Different names - order alphabetically")
                // The null checks above make both !! assertions hold here; "alice" against "Bob"
                // gives a negative result, so "alice" sorts first.
                contactName1.name!!.compareTo(contactName2.name!!, ignoreCase = true)
            }
        }

        return compareResult
    }

    companion object {
        private val log = Logger(ContactNameComparator::class.java)
    }
}
