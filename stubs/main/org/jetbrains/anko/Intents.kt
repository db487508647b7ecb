// Stand-in for Anko Commons' intent helpers: startActivity<T>() starts the activity class T.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent

inline fun <reified T : Activity> Context.startActivity() = startActivity(Intent(this, T::class.java))
