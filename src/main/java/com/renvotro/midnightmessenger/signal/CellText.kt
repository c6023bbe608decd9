package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes

/** The cell's copy in the app's language: resolved from [id] on the context and
 *  formatted with [args]. [english] is returned when there is no [Context]. */
fun Context?.cellText(
    @StringRes id: Int,
    english: String,
    vararg args: Any?,
): String = this?.getString(id, *args) ?: english

/** A plural cell string for [count], formatted with [args]. [english] is returned
 *  when there is no [Context] or no resources. */
fun Context?.cellPlural(
    @PluralsRes id: Int,
    count: Int,
    english: String,
    vararg args: Any?,
): String = this?.resources?.getQuantityString(id, count, *args) ?: english

/** [cellText] with the context passed first (its own JVM name: the receiver form has the same signature). */
@JvmName("cellTextOf")
fun cellText(context: Context?, @StringRes id: Int, english: String, vararg args: Any?): String =
    context.cellText(id, english, *args)

/** [cellPlural] with the context passed first (its own JVM name, as above). */
@JvmName("cellPluralOf")
fun cellPlural(context: Context?, @PluralsRes id: Int, count: Int, english: String, vararg args: Any?): String =
    context.cellPlural(id, count, english, *args)
