/*
 * Tests the settings screens from the app's start. setUp seeds a Gmail label and a backend user
 * with two aliases, a shared Support inbox and per-feature settings. The plan grants followup and
 * tracking. setUp then signs in, opens SettingsActivity from the drawer and stores it in settings.
 * Helpers look up preferences on whichever fragment currently fills flContainer, open sub-screens
 * and pick list entries through the custom dialog. Each test changes a preference, then polls the
 * backend's settings JSON text and the Room copy until both show the change.
 */
package com.teltador.app.ui

import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.TwoStatePreference
import com.teltador.app.R
import com.teltador.app.repository.SettingsRepository
import com.teltador.app.ui.AppStart.idleUntil
import com.teltador.app.ui.AppStart.io
import com.teltador.app.ui.activity.SettingsActivity
import com.teltador.app.ui.components.preference.TeltadorListPreference
import com.teltador.stubs.backend.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** From the app's start: the settings screens, through SettingsDataStore to the backend and Room. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class SettingsTest {
    companion object {
        private const val ANN = "ann@settings.test"
    }

    private lateinit var settings: SettingsActivity

    @After
    fun tearDown() = AppStart.release()

    @Before
    fun setUp() {
        AppStart.reset()
        AppStart.gmail!!.seed("""{"accounts": [{"email": "$ANN", "labels": [{"name": "Support"}]}]}""")
        BackendServer.shared.seed("""{"teams": [{"id": "settings", "admin": "$ANN", "sharedLabels": [{"sharedLabelId": "sl-support",
                "name": "Support", "isActive": true, "shareInbox": true, "owner": "$ANN",
                "sharedWithUsers": [{"email": "$ANN", "userLabelName": "Support"}]}]}],
            "users": [{"email": "$ANN", "firstName": "Ann", "lastName": "Lee", "team": "settings", "plan": "pro",
                "aliases": [{"emailAddress": "$ANN"}, {"emailAddress": "sales@settings.test"}],
                "settings": {"followup": {"enabled": true}, "notes": {"enabled": false}, "receipts": {"enabled": true, "forall": false},
                             "notifications": {"enabled": true, "readEmails": {"enabled": true, "status": {"value": 1}}}}}],
            "plans": [{"name": "pro", "features": [{"name": "followup", "hasAccess": true}, {"name": "tracking", "hasAccess": true}]}]}""")
        val home = AppStart.startSignedIn(ANN)
        // The drawer is tapped only once the user's settings row is in Room.
        idleUntil { io { SettingsRepository.instance.getOfUserEmail(ANN) } != null }
        // The drawer's rows are rebound while the labels and counts arrive: a tap on a row being
        // rebound is lost, so the row is tapped until the settings screen starts.
        var intent: android.content.Intent? = null
        idleUntil {
            // Each poll taps the row, then runs up to 50 rounds. Each round advances the main
            // looper by 20 ms and sleeps 20 ms, which gives one tap about a second to start the
            // screen.
            AppStart.clickDrawerRow(home, "SETTINGS")
            repeat(50) { if (intent == null) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); Thread.sleep(20)
                // Pulls started intents one at a time until it finds a SettingsActivity intent or
                // the queue is empty. Intents for other activities that come before it are
                // discarded.
                intent = generateSequence { shadowOf(home).nextStartedActivity }.firstOrNull { it.component?.className == SettingsActivity::class.java.name } } }
            intent != null
        }
        // Building from the captured intent keeps whatever extras the drawer put on it.
        settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
    }

    /**
     * The cast is nullable because the container may not hold a PreferenceFragmentCompat while a
     * sub-screen is being swapped in.
     */
    private fun screen() = settings.supportFragmentManager.findFragmentById(R.id.flContainer) as? PreferenceFragmentCompat

    private fun <T : Preference> preference(key: String): T {
        // Looks the screen up again on every poll, so after a navigation the search follows the
        // new sub-screen rather than an old fragment.
        idleUntil { screen()?.findPreference<T>(key) != null }
        return screen()!!.findPreference(key)!!
    }

    /** Opens the sub-screen of [key] and waits for its preference [shown]. */
    private fun open(key: String, shown: String) {
        preference<Preference>(key).performClick()
        // This lookup only waits. Finding shown shows that navigation reached the sub-screen.
        preference<Preference>(shown)
    }

    /** Picks the entry at [index] in the list preference's dialog. */
    private fun choose(list: TeltadorListPreference, index: Int) {
        // The dialog is opened only once the list has entries.
        idleUntil { list.entries.isNotEmpty() }
        list.performClick()
        // The dialog is added to the preference fragment's parent manager under this tag, so it is
        // looked up there.
        idleUntil { screen()!!.parentFragmentManager.findFragmentByTag("teltador_list_preference_dialog") != null }
        val dialog = screen()!!.parentFragmentManager.findFragmentByTag("teltador_list_preference_dialog") as DialogFragment
        val items = dialog.requireView().findViewById<ListView>(R.id.lvItems)
        // getView inflates a fresh row for index, and the test clicks its llItem child directly
        // without waiting for the ListView to lay out its rows.
        items.adapter.getView(index, null, items).findViewById<View>(R.id.llItem).performClick()
    }

    /**
     * The backend's settings data is turned into a string, and the checks below match compact JSON
     * fragments such as "forall":true against that text.
     */
    private fun backend() = BackendServer.shared.state.settings(AppStart.backendUser(ANN))["data"].toString()

    private fun stored() = io { SettingsRepository.instance.getOfUserEmail(ANN) }!!

    @Test
    fun theMainScreenShowsTheStoredValuesAndAChangeReachesTheBackendAndRoom() {
        val followup = preference<TwoStatePreference>("firebase/followup.enabled")
        val notes = preference<TwoStatePreference>("firebase/notes.enabled")
        // Followup is seeded enabled and granted by the plan, so the switch must become both
        // checked and enabled.
        idleUntil { followup.isChecked && followup.isEnabled }
        // Notes are off, and can't be turned on: the plan has no access to them.
        assertFalse(notes.isChecked)
        assertFalse(notes.isEnabled)
        assertEquals(settings.getString(R.string.settings), settings.findViewById<TextView>(R.id.tvSettingTitle).text)

        followup.performClick()
        // One tap flips the seeded true to false. The change must appear in the backend text and
        // in Room.
        idleUntil { backend().contains("\"followup\":{\"enabled\":false}") }
        idleUntil { stored().firebaseSettings.followup?.enabled?.value == false }

        // The default alias: the user's own address first, then the others.
        val alias = preference<TeltadorListPreference>("mobile/defaultAlias")
        idleUntil { alias.entries == listOf(ANN, "sales@settings.test") }
        choose(alias, 1)
        // Index 1 picks the second alias. Room stores the index 1, not the address.
        idleUntil { stored().mobileSettings.defaultAlias == 1 }
    }

    @Test
    fun signatureSwipeAndBulkScreensStoreTheirChoicesInRoom() {
        open("signature", "mobile/teltadorSignature.enabled")
        val signature = preference<TwoStatePreference>("mobile/teltadorSignature.enabled")
        // The starting state is read from Room, so the test works whichever way the signature
        // starts. The tap must invert it.
        val wasOn = stored().mobileSettings.signature.enabled
        assertEquals(wasOn, signature.isChecked)
        signature.performClick()
        idleUntil { stored().mobileSettings.signature.enabled == !wasOn }
        // Goes back to the main screen so open can find the next sub-screen's key there.
        settings.onBackPressed()

        open("swipe", "mobile/swipe.action.left.type")
        val left = preference<TeltadorListPreference>("mobile/swipe.action.left.type")
        choose(left, 1)
        // Room must hold the value behind the dialog's second entry, entryValues[1], not the label
        // shown.
        idleUntil { stored().mobileSettings.swipe.action.left.type == left.entryValues[1] }
        settings.onBackPressed()

        open("bulk", "mobile/bulkAction.action.type")
        val bulk = preference<TeltadorListPreference>("mobile/bulkAction.action.type")
        // The bulk screen's switch must mirror the field named blockAction in Room.
        assertEquals(stored().mobileSettings.blockAction.enabled, preference<TwoStatePreference>("mobile/bulkAction.enabled").isChecked)
        choose(bulk, 2)
        idleUntil { stored().mobileSettings.blockAction.action.type == bulk.entryValues[2] }
    }

    @Test
    fun trackingAndReadEmailNotificationsReachTheBackend() {
        open("tracking", "firebase/receipts.forall")
        val forAll = preference<TwoStatePreference>("firebase/receipts.forall")
        assertTrue(preference<TwoStatePreference>("firebase/receipts.enabled").isChecked)
        assertFalse(forAll.isChecked)
        // Preference.performClick does nothing on a disabled preference, so the test waits for the
        // switch to become enabled.
        idleUntil { forAll.isEnabled }
        // Per-recipient tracking needs a plan feature this plan lacks.
        assertFalse(preference<TwoStatePreference>("firebase/smtpTracking.enabled").isEnabled)
        forAll.performClick()
        idleUntil { backend().contains("\"forall\":true") }
        settings.onBackPressed()

        open("notifications", "opens")
        open("opens", "firebase/notifications.readEmails.status.value")
        val opens = preference<TeltadorListPreference>("firebase/notifications.readEmails.status.value")
        // The seeded status value 1 must show as entries[1] in the summary. Choosing entry 0 below
        // must then store value 0 in both places.
        idleUntil { opens.entries.isNotEmpty() && opens.summary == opens.entries[1] }
        choose(opens, 0)
        idleUntil { backend().contains("\"status\":{\"value\":0}") }
        idleUntil { stored().firebaseSettings.notifications?.readEmails?.status?.value == 0 }
    }

    @Test
    fun unassignedNotificationsOfASharedInboxReachTheBackend() {
        open("notifications", "unassignedPage")
        // The unassigned page must become visible before it is opened. The seeded Support inbox is
        // active and has shareInbox set.
        idleUntil { preference<Preference>("unassignedPage").isVisible }
        open("unassignedPage", "notifications.newUnassigned.sl-support")
        // The preference key ends with the seeded shared label id, so it exists only for that
        // inbox.
        val support = preference<TeltadorListPreference>("notifications.newUnassigned.sl-support")
        assertEquals(settings.getString(R.string.new_unassigned_title_long), settings.findViewById<TextView>(R.id.tvSettingTitle).text)
        // Each message: the shared inbox in both lists.
        choose(support, 2)
        // Entry 2 must write the label id under newMessages.sharedlabels on the backend and under
        // unassigned.sharedlabels in Room.
        idleUntil { backend().contains("\"newMessages\":{\"sharedlabels\":[\"sl-support\"]}") }
        idleUntil { stored().firebaseSettings.notifications?.unassigned?.sharedlabels == listOf("sl-support") }
    }
}
