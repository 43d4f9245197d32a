package com.fenvotro.quickcalend

import android.os.Bundle
import android.preference.PreferenceActivity

/**
 * Stores "background" and "update_switch" in the default shared preferences, which MainActivity
 * reads.
 */
@Suppress("DEPRECATION")
class SettingsActivity : PreferenceActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.preferences)
    }
}
