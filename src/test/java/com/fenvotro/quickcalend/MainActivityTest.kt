/*
 * Drives MainActivity under Robolectric. Each test starts it from the launcher intent and then
 * works its date picker, day list, settings menu, update prompt or banner ad. It checks views,
 * default shared preferences, started intents and analytics events. Remote Config values put with
 * setServerValues before start() are what fetchAndActivate hands the activity. Analytics events
 * are read back from Logcat under the FirebaseAnalytics tag, where logEvent writes the name and
 * then the bundle. Button clicks idle the main looper so that queued handlers have run before any
 * assertion.
 */
package com.fenvotro.quickcalend

import android.app.DatePickerDialog
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.preference.ListPreference
import android.preference.PreferenceManager
import android.view.View
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.gms.ads.AdView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are the default preferences that SettingsActivity writes, and tests read update_switch
     * and MainActivity.VERSION from them.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * The server map is static and would carry over between tests, so it is emptied here and each
     * test sees only the defaults unless it sets values itself.
     */
    @Before
    fun nothingOnServer() = FirebaseRemoteConfig.setServerValues(emptyMap())

    /**
     * setup() runs the activity through create, start, resume and visible, so views are built and
     * start-up work has run. Calling start() again in a test gives a fresh activity over the same
     * preferences and database file.
     */
    private fun start(): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun shownDate(activity: MainActivity) = activity.findViewById<TextView>(R.id.tvDate)!!.text.toString()

    /** Each group of list_events with the card_title of each row; every group must be expanded. */
    private fun listed(activity: MainActivity): Map<String, List<String>> {
        val list = activity.findViewById<ExpandableListView>(R.id.list_events)!!
        val adapter = list.expandableListAdapter
        // A null convertView makes the adapter inflate a fresh row for each child.
        return (0 until adapter.groupCount).associate { group ->
            assertTrue(list.isGroupExpanded(group))
            adapter.getGroup(group) as String to (0 until adapter.getChildrenCount(group)).map {
                adapter.getChildView(group, it, false, null, list).findViewById<TextView>(R.id.card_title)!!.text.toString()
            }
        }
    }

    private fun openPicker(opener: View): DatePickerDialog {
        click(opener)
        // The click has already been idled, so the latest shown dialog is the picker it opened.
        return ShadowDialog.getLatestDialog() as DatePickerDialog
    }

    /**
     * month is zero-based as in DatePicker, so (2000, 0, 1) means 1 January 2000.
     */
    private fun pick(activity: MainActivity, year: Int, month: Int, day: Int) {
        val dialog = openPicker(activity.findViewById(R.id.fab)!!)
        dialog.updateDate(year, month, day)
        click(dialog.getButton(DatePickerDialog.BUTTON_POSITIVE))
    }

    private fun click(view: View) {
        view.performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Each message is the event name, a space, then the bundle, so matching on the name plus a
     * space skips longer names that share the prefix.
     */
    private fun logged(event: String) =
            ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }.filter { it.startsWith("$event ") }

    @Test
    fun launcherStartsMainActivityOnToday() {
        val activity = start()
        assertEquals(SimpleDateFormat("d MMMM yyyy, EEEE").format(Date()), shownDate(activity))
    }

    @Test
    fun dayListHasHolidaysAndEventsUpToShownYearOldestFirst() {
        val activity = start()
        // The private db field is read by reflection to keep hold of the connection that was open
        // before picking.
        val dbField = MainActivity::class.java.getDeclaredField("db").apply { isAccessible = true }
        val startDb = dbField.get(activity) as SQLiteDatabase
        pick(activity, 2000, 0, 1)
        // Picking a day closes the database connection the activity held before.
        assertFalse(startDb.isOpen)
        // Events carry their year in brackets and are expected in ascending year order.
        assertEquals(mapOf(
                "Holidays" to listOf("New Year's Day", "Global Family Day"),
                "Events" to listOf(
                        "[1801] Giuseppe Piazzi discovers Ceres, the first asteroid",
                        "[1863] The Emancipation Proclamation takes effect",
                        "[1999] The euro is introduced as an accounting currency")),
                listed(activity))
        pick(activity, 2000, 0, 2)
        // A day with no entries still shows both groups, each empty.
        assertEquals(mapOf("Holidays" to emptyList<String>(), "Events" to emptyList()), listed(activity))
    }

    @Test
    fun oldDatabaseVersionIsReplacedByTheBundledCopy() {
        start()
        val file = app.getDatabasePath("QuickCalend").path
        SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READWRITE).use {
            // This adds a holiday for today to the copied database file, so it would appear in
            // today's list if the file were kept.
            it.insert("Holidays", null, ContentValues().apply {
                put("Name", "Changed")
                // Date is month and day as an int: 14 March formats as 0314 and is stored as 314.
                put("Date", SimpleDateFormat("MMdd").format(Date()).toInt())
            })
        }
        // commit writes synchronously, so the stored version 5 is in place before the next start
        // reads it.
        prefs.edit().putInt(MainActivity.VERSION, 5).commit()
        val activity = start()
        assertFalse("Changed" in listed(activity).getValue("Holidays"))
        // After a start that found version 5, the holiday is gone and the stored version is 6.
        assertEquals(6, prefs.getInt(MainActivity.VERSION, 0))
    }

    @Test
    fun pickerOpensAtShownDateAndShowsPickedDay() {
        val activity = start()
        val today = shownDate(activity)
        val todayList = listed(activity)
        val accent = app.getColor(R.color.colorAccent)

        // Tapping the date heading opens the same picker as the fab.
        var dialog = openPicker(activity.findViewById(R.id.tvDate)!!)
        // DatePicker months are zero-based, so 1 is added before parsing with the one-based M
        // pattern.
        assertEquals(today, SimpleDateFormat("d MMMM yyyy, EEEE").format(
                SimpleDateFormat("yyyy M d").parse("${dialog.datePicker.year} ${dialog.datePicker.month + 1} ${dialog.datePicker.dayOfMonth}")!!))
        assertEquals(accent, dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).currentTextColor)
        assertEquals(accent, dialog.getButton(DatePickerDialog.BUTTON_NEGATIVE).currentTextColor)
        dialog.updateDate(2018, 2, 14)
        // Cancel leaves both the shown date and the day list unchanged.
        click(dialog.getButton(DatePickerDialog.BUTTON_NEGATIVE))
        assertEquals(today, shownDate(activity))
        assertEquals(todayList, listed(activity))

        pick(activity, 2018, 2, 14)
        assertEquals("14 March 2018, Wednesday", shownDate(activity))
        assertEquals(listOf("[1879] Albert Einstein is born", "[2018] Stephen Hawking dies"), listed(activity)["Events"])
        // The logged date has a one-based, unpadded month and day: 14 March 2018 gives 2018-3-14.
        assertTrue(logged("date_picked").single().contains("date=2018-3-14"))

        dialog = openPicker(activity.findViewById(R.id.fab)!!)
        // Reopening the picker starts at the last picked day, not today.
        assertEquals(listOf(2018, 2, 14), listOf(dialog.datePicker.year, dialog.datePicker.month, dialog.datePicker.dayOfMonth))
    }

    @Test
    fun settingsBackgroundAppliesAtOnceAndAtNextStart() {
        val main = start()
        shadowOf(main).clickMenuItem(R.id.action_settings)
        // The menu click starts SettingsActivity, and its intent is replayed below to build that
        // activity.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        val background = settings.findPreference("background") as ListPreference

        // Storing the dark value switches the default night mode at once, without a restart.
        background.value = app.getString(R.string.dark)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // Resetting to follow-system shows that the next start sets night mode again from the
        // stored preference alone.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        val next = start()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(Configuration.UI_MODE_NIGHT_YES, next.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)

        background.value = app.getString(R.string.light)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun newerVersionOnServerPromptsForUpdate() {
        // 341 counts as newer and prompts, while 340 in a later test does not.
        FirebaseRemoteConfig.setServerValues(mapOf("latest_app_version" to "341"))
        val main = start()
        // The positive button opens the store through a market: URI and logs update_yes once.
        click((ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE))
        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.fenvotro.quickcalend", store.dataString)
        assertEquals(1, logged("update_yes").size)

        start()
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        click(dialog.getButton(AlertDialog.BUTTON_NEGATIVE))
        assertFalse(dialog.isShowing)
        // The negative button only dismisses the prompt, and update_switch stays unset, so it
        // reads as true.
        assertTrue(prefs.getBoolean("update_switch", true))

        start()
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The neutral button stores update_switch as false and logs update_ignore.
        click(dialog.getButton(AlertDialog.BUTTON_NEUTRAL))
        assertFalse(prefs.getBoolean("update_switch", true))
        assertEquals(1, logged("update_ignore").size)

        val shown = ShadowDialog.getShownDialogs().size
        start()
        // With update_switch off, the next start shows no new dialog even though the server is
        // still newer.
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun updateOpensWebPageWithoutStoreApp() {
        FirebaseRemoteConfig.setServerValues(mapOf("latest_app_version" to "341"))
        // Only this web intent resolves, and checkActivities(true) makes any unresolved start
        // fail, so the market: URI cannot open and the web page is started instead.
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.fenvotro.quickcalend"))
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        shadowOf(app).checkActivities(true)
        val main = start()
        click((ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE))
        assertEquals(web.data, shadowOf(main).nextStartedActivity.data)
    }

    @Test
    fun noUpdatePromptUnlessServerVersionIsNewer() {
        // The first start uses the defaults only, and neither it nor the start with 340 shows a
        // prompt.
        start()
        FirebaseRemoteConfig.setServerValues(mapOf("latest_app_version" to "340"))
        start()
        assertEquals(0, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun bannerAdsFollowRemoteConfig() {
        // Remote Config values are strings, so the flag is "true" here and "false" below.
        FirebaseRemoteConfig.setServerValues(mapOf("admob_banner_ads_enabled" to "true"))
        // A non-null adRequest means loadAd was called.
        assertNotNull(start().findViewById<AdView>(R.id.adView)!!.adRequest)
        assertEquals(listOf("display_ads Bundle[{display_ads=true}]"), logged("display_ads"))

        FirebaseRemoteConfig.setServerValues(mapOf("admob_banner_ads_enabled" to "false"))
        // With the flag off, loadAd is never called.
        assertNull(start().findViewById<AdView>(R.id.adView)!!.adRequest)
    }

    @Test
    fun holidaysCursorAdapterShowsNames() {
        val main = start()
        val db = SQLiteDatabase.openDatabase(app.getDatabasePath("QuickCalend").path, null, SQLiteDatabase.OPEN_READONLY)
        // "101" is 1 January in the MMdd int form with its leading zero dropped. CursorAdapter
        // needs the _id column.
        val cursor = db.query("Holidays", arrayOf("_id", "Name"), "Date = ?", arrayOf("101"), null, null, null)
        // HolidaysCursorAdapter is an inner class, so it is built on the running activity.
        val adapter = main.HolidaysCursorAdapter(main, cursor)
        assertEquals(listOf("New Year's Day", "Global Family Day"), (0 until adapter.count).map {
            adapter.getView(it, null, FrameLayout(main)).findViewById<TextView>(R.id.card_title)!!.text.toString()
        })
        // The cursor is closed before the database it reads from.
        cursor.close()
        db.close()
    }
}
