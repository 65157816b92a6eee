/*
 * Key names under which AppDataRepository stores the overlay flag and handle coordinates.
 */
@file:JvmName("AppDataRepositoryKt")

package com.cysadex.common

internal const val OVERLAY_ENABLED_KEY = "OVERLAY_ENABLED"
internal const val OVERLAY_X_KEY = "OVERLAY_HANDLE_X"
internal const val OVERLAY_Y_KEY = "OVERLAY_HANDLE_Y"
