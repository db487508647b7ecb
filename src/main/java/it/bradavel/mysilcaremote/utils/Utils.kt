/*
 * Holds shared buffer-size and source constants, plus Window extensions that block or restore
 * touch input through FLAG_NOT_TOUCHABLE.
 */
package it.bradavel.mysilcaremote.utils

import android.view.Window
import android.view.WindowManager

const val FILE_BUFFER_SIZE = 4096
const val FILE_BUFFER_SIZE_1M = 1024 * 1024
const val KD_FIREBASE_SOURCE = "SERVERSILCA"


/**
 * Touches stay blocked until enableTouchScreen clears the same flag.
 */
fun Window.blockTouchScreen() {
    setFlags(
        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
    )
}

fun Window.enableTouchScreen() {
    clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
}
