/*
 * Builds a callback that writes each received label-id list to mLabelAs.
 */
package com.teltador.app.ui.activity.compose

fun ComposeActivity.labelIdsSetter(): (List<String>) -> Unit =  { labelIds -> mLabelAs = labelIds }
