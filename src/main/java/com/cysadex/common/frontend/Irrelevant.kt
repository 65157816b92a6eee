package com.cysadex.common.frontend

/**
 * A single-valued enum to be used where an enum is required but its value is irrelevant.
 */
enum class Irrelevant {
    /**
     * The only value; pass it wherever a value of this type is required.
     */
    INSTANCE
}
