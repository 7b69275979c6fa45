/*
 * Contract each live feed activity kind fulfils for display: three optional picture URL strings,
 * an icon, its color and Context-built text.
 */
package com.teltador.app.apis.model.livefeed

import android.content.Context

import kotlin.Triple

abstract class BaseLiveFeedActivity {

    abstract val pictureUrlData: Triple<String?, String?, String?>

    abstract val icon: Int

    abstract val iconColor: Int

    abstract fun buildText(context: Context): String
}
