/*
 * Shows the holidays and dated events for one chosen day, read from a bundled SQLite database, and
 * lets the user pick another day with a date picker. onCreate applies the stored light or dark
 * preference, fills the date header and calls updateDB. updateDB turns the month and day into a
 * four-digit key, queries the Holidays and Events tables and hands the rows to an expandable list.
 * Picking a date writes yearX, monthX and dayX, redraws the header and calls updateDB again.
 * Remote config fetches decide whether banner ads load and whether an update prompt appears, and
 * user actions are logged as analytics events.
 */
package com.fenvotro.quickcalend

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CursorAdapter
import android.widget.DatePicker
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Suppresses deprecation warnings for the whole class, which uses showDialog(int), the default
 * PreferenceManager preferences and Resources.getColor(int).
 */
@Suppress("DEPRECATION")
class MainActivity : AppCompatActivity() {
    companion object {

        /**
         * The only id that onCreateDialog turns into a date picker; both the header tap and the
         * floating button pass it.
         */
        const val DIALOG_ID = 0

        /**
         * Preference key for the database version number that updateDB last recorded.
         */
        const val VERSION = "version"
    }


    /**
     * Set once in onCreate to the current moment and used only for the first header text and
     * starting date.
     */
    private lateinit var calendar: Calendar
    private lateinit var tvDate: TextView

    /**
     * The selected day; monthX runs from 1 to 12, unlike Calendar.MONTH and DatePicker, which
     * count from 0.
     */
    private var yearX: Int = 0
    private var monthX: Int = 0
    private var dayX: Int = 0

    /**
     * Four-character month-day key that updateDB builds and puts into both SQL selections.
     */
    private lateinit var date: String

    /**
     * Kept open between updates; updateDB closes the previous connection before it opens a new
     * one.
     */
    private var db: SQLiteDatabase? = null
    private var cursor: Cursor? = null

    private var adapter: ExpandableListAdapter? = null

    /**
     * Fixed at true, so onCreate always goes through remote config and the update check, and
     * firebaseLogEvent always sends its events.
     */
    private val forGooglePlay = true
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Kept in a field because SharedPreferences holds only a weak reference to registered
     * listeners; a lambda stored nowhere else could be collected and stop receiving background
     * changes.
     */
    private lateinit var sharedPrefListener: SharedPreferences.OnSharedPreferenceChangeListener

    /**
     * Returns -1 when the package lookup fails, and checkUpdate then uses -1 as the default remote
     * version too.
     */
    private fun getCurrentVersionCode(): Int {
        return try {
            packageManager.getPackageInfo(packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            -1
        }
    }

    /**
     * Sets up preferences and theme, the date header and the event list, then remote config.
     * setBackground runs before setContentView, so the night mode is already chosen when the
     * layout inflates. The update check runs only while update_switch is true, which is its
     * default.
     */
    @SuppressLint("SimpleDateFormat")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        sharedPrefListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
            if (key == "background") {
                setBackground(sharedPreferences)
            }
        }
        sharedPref.registerOnSharedPreferenceChangeListener(sharedPrefListener)

        setBackground(sharedPref)

        setContentView(R.layout.activity_main)

        calendar = Calendar.getInstance()

        yearX = calendar.get(Calendar.YEAR)
        monthX = calendar.get(Calendar.MONTH) + 1
        dayX = calendar.get(Calendar.DAY_OF_MONTH)

        tvDate = findViewById(R.id.tvDate)

        showDialog()

        val fab: FloatingActionButton = findViewById(R.id.fab)
        fab.setOnClickListener {
            showDialog(DIALOG_ID)
        }

        val fullDateFormat = SimpleDateFormat("d MMMM yyyy, EEEE")
        tvDate.text = fullDateFormat.format(calendar.time)

        updateDB()

        when (forGooglePlay) {
            true -> {
                loadFirebase()
                if (sharedPref.getBoolean("update_switch", true))
                    checkUpdate(sharedPref)
            }
            else -> displayAds()
        }
    }

    /**
     * Creates the analytics instance on first use, then logs the named event with its parameters;
     * a null bundle is passed on unchanged.
     */
    fun firebaseLogEvent(eventName: String, bundle: Bundle?) {
        if (forGooglePlay) {
            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics?.logEvent(eventName, bundle)
            }
            else {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
                mFirebaseAnalytics?.logEvent(eventName, bundle)
            }
        }
    }

    /**
     * Maps the background preference to an AppCompat night mode. On Android 10 and later a missing
     * value reads as the system-default label. Below that it reads as the sentinel "getString",
     * which stores the light label and reads it back, so older devices start in light mode.
     */
    private fun setBackground(sharedPref: SharedPreferences) {
        val background: String? = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                sharedPref.getString("background", getString(R.string.system_default))
            else ->
                sharedPref.getString("background", "getString")
        }

        val currentBackground = when (background) {
            "getString" -> {
                val editor= sharedPref.edit()
                editor.putString("background", getString(R.string.light))
                editor.apply()
                sharedPref.getString("background", getString(R.string.light))
            }
            else -> background
        }

        // Compared against the localized resource strings, so any value that matches neither the
        // light nor the dark label falls through to follow-system.
        when (currentBackground) {
            getString(R.string.light) ->
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            getString(R.string.dark) ->
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            else ->{
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
        }
    }

    /**
     * Fetches remote config at most once a week (7 × 24 × 3600 = 604800 seconds). The
     * latest_app_version default equals the installed version code, so without a fetched value
     * checkForUpdate finds nothing newer.
     */
    private fun checkUpdate(sharedPref: SharedPreferences){
        val mFirebaseRemoteConfig = Firebase.remoteConfig

        val configSettings = remoteConfigSettings {
            minimumFetchIntervalInSeconds = 604800  // 60*60*24*7 (once a week)
        }
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)

        val defaults = HashMap<String,Any>()
        defaults["latest_app_version"] = getCurrentVersionCode()
        mFirebaseRemoteConfig.setDefaultsAsync(defaults)

        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        // fetchAndActivate has already activated the values, so this second
                        // activate only repeats that step before the comparison.
                        mFirebaseRemoteConfig.activate()
                        checkForUpdate(mFirebaseRemoteConfig, sharedPref)
                    }
                }
    }

    private fun checkForUpdate(mFirebaseRemoteConfig: FirebaseRemoteConfig, sharedPref: SharedPreferences){
        // Remote config numbers are read as doubles and truncated, so 12.0 becomes 12 before it is
        // compared with the version code.
        val latestAppVersion = mFirebaseRemoteConfig.getDouble("latest_app_version").toInt()

        if (latestAppVersion > getCurrentVersionCode()) {
            val builder = AlertDialog.Builder(this)
            builder
                    .setTitle(R.string.update_title)
                    .setMessage(R.string.update_message)
                    .setPositiveButton(R.string.update) { dialog, id ->
                        /* Send to the Play Market */
                        try {
                            // Tries the store app's market scheme first and falls back to the web
                            // listing when no activity handles it; the event is logged after
                            // either path.
                            startActivity(
                                    Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=com.fenvotro.quickcalend")
                                    )
                            )
                        } catch (ignored: ActivityNotFoundException) {
                            startActivity(
                                    Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=com.fenvotro.quickcalend")
                                    )
                            )
                        }
                        val bundle = Bundle()
                        bundle.putInt("old_version", getCurrentVersionCode())
                        bundle.putInt("new_version", latestAppVersion)
                        firebaseLogEvent("update_yes", bundle)
                    }
                    .setNegativeButton(R.string.later) { dialog, id ->

                    }
                    .setNeutralButton(R.string.ignore) { dialog, id ->
                        val editor= sharedPref.edit()
                        // Turning off update_switch stops onCreate from calling checkUpdate on
                        // later launches.
                        editor.putBoolean("update_switch", false)
                        editor.apply()
                        val bundle = Bundle()
                        bundle.putInt("old_version", getCurrentVersionCode())
                        bundle.putInt("new_version", latestAppVersion)
                        bundle.putBoolean("update_switch", false)
                        firebaseLogEvent("update_ignore", bundle)
                    }
            val alert = builder.create()
            alert.show()
        }
    }

    /**
     * Fetches remote config at most once a day (86400 seconds), with defaults from the bundled
     * XML. Ads are shown and the display_ads event logged only after a successful fetch; a failed
     * fetch shows no ads and logs nothing.
     */
    private fun loadFirebase() {
        val mFirebaseRemoteConfig = Firebase.remoteConfig

        val configSettings = remoteConfigSettings {
            minimumFetchIntervalInSeconds = 86400  // 60*60*24 (once a day)
        }
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)

        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        mFirebaseRemoteConfig.activate()
                        // Kotlin's toBoolean returns true only for "true" in any letter case; any
                        // other text, including an empty value, keeps ads off.
                        val adsEnabled = mFirebaseRemoteConfig.getString("admob_banner_ads_enabled").toBoolean()
                        if (adsEnabled) {
                            displayAds()
                        }
                        val bundle = Bundle()
                        bundle.putBoolean("display_ads", adsEnabled)
                        firebaseLogEvent("display_ads", bundle)
                    }
                }
    }


    /**
     * Initializes the ads SDK, then requests a banner for the adView in the layout.
     */
    private fun displayAds() {
        MobileAds.initialize(this) {}
        val adView: AdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    @SuppressLint("SimpleDateFormat")
    private fun updateDB() {

        // Pads month and day to two digits each, so month 3 and day 7 give "0307" and month 12 and
        // day 25 give "1225".
        date = "${if (monthX < 10) '0' else ""}$monthX${if (dayX < 10) '0' else ""}$dayX"

        val lsEvents = this.findViewById<ExpandableListView>(R.id.list_events)

        lsEvents.setDivider(null)
        lsEvents.dividerHeight = 0

        val myDBHelper = DatabaseHelper(this)

        try {
            myDBHelper.createDataBase()
        } catch (ioe: IOException) {
            Toast.makeText(this, "Database IO Exception", Toast.LENGTH_LONG).show()
        }

        try {
            val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

            // A missing version (0) is treated as 6. A stored value from 1 to 5 deletes the
            // database file and copies it again, after which 6 is saved; the first run only writes
            // 6 to preferences.
            var version = sharedPref.getInt(VERSION, 0)

            if (version == 0)
                version = 6

            // Older database versions are replaced by a fresh copy
            if (version < 6) {
                this.deleteDatabase(DatabaseHelper.DB_NAME)
                myDBHelper.createDataBase()
                version = 6
            }

            // Writes only when the value has changed, so a date change does not cause a
            // preferences write.
            if (version != sharedPref.getInt(VERSION, 0)) {
                val editor= sharedPref.edit()
                editor.putInt(VERSION, version)
                editor.apply()
            }

            db?.close()
            db = myDBHelper.readableDatabase

            // Keeps events from years up to the selected one, oldest first; the date key and year
            // are placed directly into the selection text.
            val cursor = db!!.query(
                    "Events",
                    arrayOf("_id", "Name", "Year"),
                    "Date = $date AND Year <= $yearX",
                    null,
                    null,
                    null,
                    "Year ASC"
            )

            val curHoliday = db!!.query(
                    "Holidays",
                    arrayOf("_id", "Name"),
                    "Date = $date",
                    null,
                    null,
                    null,
                    null
            )

            val listHolidays: ArrayList<String> = ArrayList()
            val listEvents: ArrayList<String> = ArrayList()

            // Both cursors are read into plain string lists and closed, so the adapter holds no
            // database resources.
            while (curHoliday.moveToNext()) {
                listHolidays.add(curHoliday.getString(curHoliday.getColumnIndexOrThrow("Name")))
            }
            curHoliday.close()

            // Each event line puts its year in brackets before the name, as in "[1900] Name".
            while (cursor.moveToNext()) {
                listEvents.add(
                        "[" +
                                cursor.getInt(cursor.getColumnIndexOrThrow("Year")) +
                                "] " +
                                cursor.getString(cursor.getColumnIndexOrThrow("Name"))
                )
            }
            cursor.close()

            // Group titles come from the HashMap keys, so the holiday and event groups appear in
            // the map's order, not in the order they were added.
            val hashMap: HashMap<String, ArrayList<String>> = HashMap()

            hashMap[getString(R.string.text_holiday)] = listHolidays
            hashMap[getString(R.string.text_event)] = listEvents

            adapter = CustomExpandableListAdapter(
                    this,
                    ArrayList(hashMap.keys),
                    hashMap
            )

            lsEvents.setAdapter(adapter)

            // Both groups start expanded.
            lsEvents.expandGroup(0)

            lsEvents.expandGroup(1)

        } catch (sqle: SQLiteException) {
            Toast.makeText(this, "Database unavailable", Toast.LENGTH_LONG).show()

        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Only attaches the tap handler; the picker opens when the header is tapped.
     */
    private fun showDialog() {
        tvDate.setOnClickListener { showDialog(DIALOG_ID) }
    }

    /**
     * Builds the date picker at the selected day, turning the 1-based monthX back into the 0-based
     * month the dialog expects.
     */
    override fun onCreateDialog(id: Int): Dialog? {
        var dialog: DatePickerDialog? = null

        when (id) {
            DIALOG_ID -> {
                dialog = DatePickerDialog(this, dPickerListener, yearX, monthX - 1, dayX)
            }
        }

        // The dialog is shown here because getButton returns null until an AlertDialog has been
        // shown and its buttons created; the colors are set afterwards.
        dialog!!.show()
        // Set the Cancel button text color to the accent color
        val cancel : Button = dialog.getButton(Dialog.BUTTON_NEGATIVE)
        cancel.setTextColor(resources.getColor(R.color.colorAccent))

        // Set the OK button text color to the accent color
        val ok : Button = dialog.getButton(Dialog.BUTTON_POSITIVE)
        ok.setTextColor(resources.getColor(R.color.colorAccent))
        return dialog
    }

    /**
     * Stores the picked date, redraws the header, reloads the lists for the new day and logs a
     * date_picked event. The header text comes from parsing a "year month day" string with
     * SimpleDateFormat and formatting it again. If parsing fails, the old header stays but the
     * lists still refresh.
     */
    private val dPickerListener = DatePickerDialog.OnDateSetListener {
        _: DatePicker?, year, month, day ->
        yearX = year
        // Picker month index 2 becomes monthX 3, the 1-based form that updateDB and the logged
        // date use.
        monthX = month + 1
        dayX = day
        val simplePattern = SimpleDateFormat("yyyy MM d")
        val fullDateFormat = SimpleDateFormat("d MMMM yyyy, EEEE")
        try {
            val simpleDate = simplePattern.parse("$yearX $monthX $dayX")
            tvDate.text = fullDateFormat.format(simpleDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        updateDB()
        val bundle = Bundle()
        bundle.putString("date", "$yearX-$monthX-$dayX")
        bundle.putInt("year", yearX)
        bundle.putInt("month_x", monthX)
        bundle.putInt("day_x", dayX)
        firebaseLogEvent("date_picked", bundle)
    }


    /**
     * Binds only the Name column of each row into the card_title view of the quickcalend_row
     * layout, inflated for each new row view.
     */
    inner class HolidaysCursorAdapter(context: Context, cursor: Cursor) :
            CursorAdapter(context, cursor, 0) {

        override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
            return LayoutInflater.from(context).inflate(R.layout.quickcalend_row, parent, false)
        }

        override fun bindView(view: View, context: Context, cursor: Cursor) {
            val tvHoliday = view.findViewById<TextView>(R.id.card_title)

            tvHoliday.text = cursor.getString(cursor.getColumnIndexOrThrow("Name"))
        }
    }

    /**
     * Opens SettingsActivity for the settings item and returns true for every item, marking it as
     * handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            val intent = Intent(this, SettingsActivity::class.java)
            startActivity(intent)
        }

        return true
    }

    /**
     * Registers the stored background listener again before the resume completes.
     */
    override fun onResume() {
        val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        sharedPref.registerOnSharedPreferenceChangeListener(sharedPrefListener)
        super.onResume()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }
}
