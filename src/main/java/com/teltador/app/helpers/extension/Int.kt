/*
 * Extension shorthands that pass an Int and a Context to Helper's dp and pixel conversions.
 */
package com.teltador.app.helpers.extension

import android.content.Context
import com.teltador.app.helpers.Helper

fun Int.toDp(context: Context): Int {
    return Helper.intToDp(this, context)
}

fun Int.toPx(context: Context): Float {
    return Helper.dpToPx(this, context)
}
