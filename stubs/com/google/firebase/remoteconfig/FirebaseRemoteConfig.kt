// Stand-in for Firebase Remote Config (firebase-config), which is not served here and whose
// server can't be had. Its server is the map that setServerValues fills, a call that only tests
// and tries make; with nothing put there, a fetch succeeds and the defaults stand. Fetches are
// not throttled.
package com.google.firebase.remoteconfig

import android.app.ActivityThread
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor() {
    private var defaults: Map<String, String> = emptyMap()
    private var fetched: Map<String, String>? = null
    private var active: Map<String, String> = emptyMap()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> = Tasks.forResult(null)

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void?> {
        this.defaults = defaults.mapValues { it.value.toString() }
        return Tasks.forResult(null)
    }

    /** Reads a defaults file: <defaultsMap><entry><key/><value/></entry>...</defaultsMap>. */
    fun setDefaultsAsync(resourceId: Int): Task<Void?> {
        val parser = ActivityThread.currentApplication().resources.getXml(resourceId)
        val map = HashMap<String, Any>()
        var tag = ""
        var key = ""
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.END_TAG -> tag = ""
                XmlPullParser.TEXT -> if (tag == "key") key = parser.text else if (tag == "value") map[key] = parser.text
            }
        }
        return setDefaultsAsync(map)
    }

    fun fetchAndActivate(): Task<Boolean> {
        fetched = HashMap(server)
        return activate()
    }

    fun activate(): Task<Boolean> {
        val values = fetched ?: return Tasks.forResult(false)
        active = values
        fetched = null
        return Tasks.forResult(true)
    }

    fun getString(key: String): String = active[key] ?: defaults[key] ?: ""

    fun getDouble(key: String): Double = getString(key).toDoubleOrNull() ?: 0.0

    companion object {
        private val shared = FirebaseRemoteConfig()
        private val server = HashMap<String, String>()

        @JvmStatic
        fun getInstance() = shared

        /** Puts these values, and only these, on the stand-in server. */
        @JvmStatic
        fun setServerValues(values: Map<String, String>) {
            server.clear()
            server.putAll(values)
        }
    }
}
