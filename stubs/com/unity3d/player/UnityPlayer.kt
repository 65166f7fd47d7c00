// Stand-in for Unity's player class: only what this library calls. The host (Unity, or the
// example and tests in its place) sets currentActivity; UnitySendMessage logs each message and
// keeps it so that the host can read what the library sent.
package com.unity3d.player

import android.app.Activity
import android.util.Log

class UnityPlayer {
    data class Message(val gameObject: String, val method: String, val message: String)

    companion object {
        lateinit var currentActivity: Activity

        val messages = mutableListOf<Message>()

        @JvmStatic
        fun UnitySendMessage(gameObject: String, method: String, message: String) {
            Log.i("Unity", "$gameObject.$method($message)")
            messages += Message(gameObject, method, message)
        }
    }
}
