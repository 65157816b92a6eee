package com.cysadex.engine

/**
 * A CommPortal API version such as "9.1.10.06": dot-separated numbers compared one by one, where a
 * missing trailing number counts as 0 (so "9.2" equals "9.2.0"). Usable as a map key. toString()
 * gives back the text it was made from.
 *
 * @param version the version text; null stands for an unknown version, which is older than any
 * other. Text that is not dot-separated numbers (including "") throws NumberFormatException.
 */
class CommPortalVersion(private val version: String?) : Comparable<CommPortalVersion> {
    private val parts: List<Int> = version?.split('.')?.map { it.trim().toInt() }?.dropLastWhile { it == 0 }
        ?: emptyList()

    override fun compareTo(other: CommPortalVersion): Int {
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            val result = parts.getOrElse(i) { 0 }.compareTo(other.parts.getOrElse(i) { 0 })
            if (result != 0) {
                return result
            }
        }
        return 0
    }

    override fun equals(other: Any?): Boolean {
        return other is CommPortalVersion && parts == other.parts
    }

    override fun hashCode(): Int {
        return parts.hashCode()
    }

    override fun toString(): String {
        return version ?: ""
    }
}
