// Stand-in for the MSP ad SDK (see README): its logger, over android.util.Log with the tag "MSP".
package com.almevia.msp.util

import android.util.Log

object Logger {
    @JvmStatic
    fun info(message: String) {
        Log.i("MSP", message)
    }
}
