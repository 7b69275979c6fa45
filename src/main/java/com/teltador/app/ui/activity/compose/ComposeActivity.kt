/*
 * Provides the email compose screen: a sender spinner, To/Cc/Bcc recipient selectors, a subject
 * field, a web-view body, an attachment list and an action speed dial, all kept in sync with the
 * draft held by ComposeViewModel. onCreate wires the views, starts loading a default body and
 * reads any mailto link. manageExtras then loads the user and settings and opens a draft, reply or
 * forward, and observeLiveData starts only after that. Edits to the subject, body, sender or
 * recipients trigger updateDraft, which saves a payload read back from the views; sentDraft checks
 * recipients and template variables, tags meeting links and hands the payload to the view model.
 * Most work runs in coroutines on the view model scope on Dispatchers.Default and switches to Main
 * for view changes. Writes to the body are ordered through mBodyLock, mDefaultBodyLoad and
 * mBodyVersion so that later content is not overwritten by earlier content.
 */
package com.teltador.app.ui.activity.compose

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.teltador.app.R
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.CurrentUser
import com.teltador.app.apis.model.Person
import com.teltador.app.apis.model.compose.CcBccRule
import com.teltador.app.apis.model.compose.Draft
import com.teltador.app.apis.model.compose.Meeting
import com.teltador.app.apis.model.compose.Recipient
import com.teltador.app.apis.model.compose.Template
import com.teltador.app.apis.model.plans.Plan
import com.teltador.app.apis.model.settings.Settings
import com.teltador.app.apis.model.user.userDetail.Alias
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.SnackbarManager
import com.teltador.app.helpers.extension.addSuffix
import com.teltador.app.repository.CurrentUserRepository
import com.teltador.app.repository.SettingsRepository
import com.teltador.app.repository.compose.CcBccRuleRepository
import com.teltador.app.ui.TeltadorApplication
import com.teltador.app.ui.activity.BaseActivity
import com.teltador.app.ui.activity.HomeActivity
import com.teltador.app.ui.adapter.AccountAdapter
import com.teltador.app.ui.components.AttachmentList
import com.teltador.app.ui.components.TeltadorSpeedDial
import com.teltador.app.ui.components.Icon
import com.teltador.app.ui.components.MessageWebView
import com.teltador.app.ui.components.RecipientsSelector
import com.teltador.app.ui.contracts.PickAttachmentsContract
import com.teltador.app.ui.dialog.TeltadorTimePickerDialog
import com.teltador.app.ui.dialog.TeltadorTimePickerDialog.Companion.TimePicked
import com.teltador.app.ui.dialog.compose.SelectCustomVariablesDialog
import com.teltador.app.ui.dialog.labels.LabelAsDialog
import com.teltador.app.ui.fragment.PresenceFragment
import com.teltador.app.ui.viewModel.compose.ComposeViewModel
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup
import org.jsoup.nodes.Entities

/**
 * Is its own listener for recipient changes in the three selectors and for sender spinner
 * selection, and through ComposeActivityBuilder exposes the view model's draft plus the cached
 * user and settings.
 */
class ComposeActivity
    : BaseActivity(),
      RecipientsSelector.RecipientsSelectorListener,
      AdapterView.OnItemSelectedListener,
      ComposeActivityBuilder {
    // region members
    private var mIsReply = false
    // Read by bindFrom for the default alias index and by updateMenuColors to decide whether
    // scheduling is offered; null until settingsChange has applied a value.
    var mSettings: Settings? = null
    // Supplies the aliases bound into the sender spinner and is the fallback sender in
    // buildDraftPayload when the spinner has no selection.
    var mCurrentUser: CurrentUser? = null
    // Comes from the "isLaunch" extra; when true, going back opens HomeActivity instead of just
    // closing this screen.
    private var mIsLaunchActivity = false
    // Changed through setScheduleTime, which also recolors the menu; a value whose timestamp is 0
    // counts as unscheduled in updateMenuColors.
    private var mScheduleTime: TimePicked? = null
    // Stays false until manageExtras has finished filling the form; while it is false, updateDraft
    // saves nothing and canSent returns false.
    private var mIsComposeReady = false
    // Captured in onPrepareOptionsMenu; until then updateMenuColors returns without doing
    // anything.
    private var mMenu: Menu? = null
    // Last send state reported, so canSentHaveChanged recolors the menu only when the state flips.
    private var oldSentStatus: Boolean = false
    private var mSnackbarManager: SnackbarManager? = null
    // Created on first use; its viewModelScope runs nearly every coroutine in this activity.
    internal val mComposeViewModel by lazy { ViewModelProvider(this).get(ComposeViewModel::class.java) }
    // Registered while the activity is being constructed, because result launchers must be
    // registered before it starts; importAttachments launches it and the chosen URIs go to
    // addAttachmentFromUris.
    private val mPickAttachments: ActivityResultLauncher<String?> = registerForActivityResult(PickAttachmentsContract()) { uris ->
        addAttachmentFromUris(uris)
    }
    // endregion
    // region private functions
    private fun handleDeepLinks() = mComposeViewModel.viewModelScope.launch(Dispatchers.Default) {
        // Only SENDTO and VIEW intents with a mailto scheme are handled; anything else returns at
        // once.
        val intents = listOf(Intent.ACTION_SENDTO, Intent.ACTION_VIEW)
        if (!intents.contains(intent?.action)) { return@launch }
        if (!"mailto".equals(intent?.data?.scheme)) { return@launch }
        val uri = intent?.data ?: return@launch
        // The query is kept encoded, so it is split on & and = first and each part decoded
        // afterwards, which keeps an encoded & or = inside a value from breaking the split.
        val values = uri.encodedQuery
        val email = uri.schemeSpecificPart?.replace("?${uri.query}", "") ?: return@launch
        val recipient = email.let { Person.arrayToPerson(listOf(it)) }.firstOrNull()
        recipient?.let { findViewById<RecipientsSelector?>(R.id.rsTo)?.addRecipient(it) }
        if (values == null) { return@launch }
        // A pair with no "=" has no value and is skipped, and keys other than bcc, cc, subject and
        // body are ignored.
        for (item in values.split("&")) {
            val itemAttributes = item.split("=")
            val key = itemAttributes.getOrNull(0)?.let { Uri.decode(it) }
            val value = itemAttributes.getOrNull(1)?.let { Uri.decode(it) }
            if (key == null || value == null) { continue }
            when (key) {
                "bcc" -> {
                    val person = Person.arrayToPerson(listOf(value)).firstOrNull()
                    val rs = findViewById<RecipientsSelector?>(R.id.rsBcc)
                    if (person != null && rs != null) { rs.addRecipient(person) }
                }
                "cc" -> {
                    val person = Person.arrayToPerson(listOf(value)).firstOrNull()
                    val rs = findViewById<RecipientsSelector?>(R.id.rsCc)
                    if (person != null && rs != null) { rs.addRecipient(person) }
                }
                "subject" -> withContext(Dispatchers.Main) {
                    applySubject(value)
                }
                "body" -> withContext(Dispatchers.Main) {
                    // This runs after onCreate has started the default body load: the link's body is loaded after it, in its place.
                    defaultBody = "${Entities.escape(value)}<br><br>"
                    // Holding the lock and joining the default load first means the link body
                    // replaces the default body rather than being overwritten by it.
                    mBodyLock.withLock { mDefaultBodyLoad?.join(); findViewById<MessageWebView?>(R.id.mwvBody)?.updateContentOfWebView(defaultBody)?.join() }
                }
            }
        }
    }

    // Lets the base class react first. When the connection comes back, it rebuilds the speed
    // dial's actions and fetches the Cc/Bcc rules again; going offline stops after the base call.
    override fun offlineStateChange(isOffline: Boolean) = mComposeViewModel.viewModelScope.launch(Dispatchers.Default) {
        super.offlineStateChange(isOffline).join()
        if (isOffline) { return@launch }
        findViewById<TeltadorSpeedDial?>(R.id.gsdAction)?.initializeItemActions()?.join()
        CcBccRuleRepository.instance.fetchAll()
    }

    // Registers presence without a thread; manageExtras registers again with the thread id, and
    // onPause removes it.
    override fun onResume() {
        mComposeViewModel.registerPresence()
        (application as? TeltadorApplication)?.trackScreen(TeltadorApplication.GAScreen.ComposeActivity)
        super.onResume()
    }

    // Hides the title in favour of a custom toolbar view; the close icon goes through exit, so it
    // behaves like the back button.
    private fun initToolbar() {
        setSupportActionBar(findViewById(R.id.tbActions))
        supportActionBar?.let {
            it.setDisplayShowTitleEnabled(false)
            it.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        }
        findViewById<Icon?>(R.id.iClose)?.setOnClickListener { exit() }
    }

    // One SnackbarManager anchored on the compose layout is shared by the three selectors, and
    // this activity listens to all three, so changes arrive in onRecipientsSelectedChanges.
    private fun initRecipientsSelectors() {
        mSnackbarManager = SnackbarManager(this, findViewById(R.id.llCompose))
        findViewById<RecipientsSelector?>(R.id.rsTo)?.snackbarManager = mSnackbarManager
        findViewById<RecipientsSelector?>(R.id.rsCc)?.snackbarManager = mSnackbarManager
        findViewById<RecipientsSelector?>(R.id.rsBcc)?.snackbarManager = mSnackbarManager
        findViewById<RecipientsSelector?>(R.id.rsTo)?.setRecipientsSelectorListener(this)
        findViewById<RecipientsSelector?>(R.id.rsCc)?.setRecipientsSelectorListener(this)
        findViewById<RecipientsSelector?>(R.id.rsBcc)?.setRecipientsSelectorListener(this)
        // Set listeners
        findViewById<LinearLayout?>(R.id.llTo)?.setOnClickListener {
            // Tapping anywhere on a recipient row focuses that row's selector.
            findViewById<RecipientsSelector?>(R.id.rsTo)?.hasFocus = true
        }
        findViewById<LinearLayout?>(R.id.llCc)?.setOnClickListener {
            findViewById<RecipientsSelector?>(R.id.rsCc)?.hasFocus = true
        }
        findViewById<LinearLayout?>(R.id.llBcc)?.setOnClickListener {
            findViewById<RecipientsSelector?>(R.id.rsBcc)?.hasFocus = true
        }
        findViewById<Icon?>(R.id.iAppendRecipients)?.setOnClickListener {
            // Shows or hides the Cc/Bcc rows, then sets the arrow from the new visibility: up when
            // they are shown, down when they are hidden.
            Helper.toggleVisibility(findViewById<LinearLayout?>(R.id.llCcBcc))
            findViewById<Icon?>(R.id.iAppendRecipients)?.icon = (
                if (findViewById<LinearLayout>(R.id.llCcBcc).visibility == View.VISIBLE) { R.drawable.ic_keyboard_arrow_up }
                else { R.drawable.ic_keyboard_arrow_down}
            )
        }
    }

    // The spinner's first selection happens when its adapter is bound, not from the user;
    // onItemSelected uses this flag to skip the template check and draft save that one time.
    private var itemSelectedFirstCall: Boolean = true
    private fun initSubject() {
        // Every subject edit asks for a save; updateDraft itself drops it while the form is not
        // ready.
        findViewById<EditText?>(R.id.etSubject)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
            override fun afterTextChanged(s: Editable?) { updateDraft() }
        })
    }

    // Applies settings off the main thread; manageExtras calls it with the settings loaded from
    // the repository.
    fun settingsChange(settings: Settings?) = mComposeViewModel.viewModelScope.launch(Dispatchers.Default) {
        applySettings(settings)
    }

    // Applies the user off the main thread; manageExtras calls it before the settings are loaded.
    fun currentUserChange(currentUser: CurrentUser?) = mComposeViewModel.viewModelScope.launch(Dispatchers.Default) {
        applyCurrentUser(currentUser)
    }

    // Rules walked by checkCcBccRules; while it is null, no rule is applied.
    var mRules: List<CcBccRule>? = null
    // Applies the rule list off the main thread.
    fun rulesChange(rules: List<CcBccRule>) = mComposeViewModel.viewModelScope.launch(Dispatchers.Default) {
        applyRules(rules)
    }

    // Binds the sender spinner only once, so a call after an adapter is set does nothing. Until
    // the user, a non-empty alias list and the settings are all known it also returns early, which
    // leaves a later call free to bind.
    fun bindFrom() = mComposeViewModel.viewModelScope.launch(Dispatchers.Default) {
        if (findViewById<Spinner?>(R.id.spFrom)?.adapter != null) { return@launch }
        val user = mCurrentUser?.user ?: return@launch
        val aliases = mCurrentUser?.user?.detail?.aliases ?: return@launch
        val settings = mSettings ?: return@launch
        if (aliases.isEmpty()) { return@launch }
        // Sort aliases
        val sortedAliases = Alias.sort(aliases)
        // Select default alias
        var selectedAlias = sortedAliases.indexOfFirst { it.emailAddress == mComposeViewModel.draft.from.email }
        if (selectedAlias < 0) { selectedAlias = settings.mobileSettings.defaultAlias }
        // Transform list of aliases to a list of persons
        val persons = sortedAliases.map{ it.toPerson() }
        persons.firstOrNull { it.email == user.email }?.let { person ->
            person.imageUrl = user.getPictureUrl()
            if (person.email == user.email) {
                val hasUserDisplayName = person.displayName != person.email
                val isUserDisplayNameEmpty = person.displayName == null || person.displayName!!.isEmpty()
                if (!hasUserDisplayName || isUserDisplayNameEmpty) { person.updateDisplayName(user.displayName) }
            }
        }
        // Prepare adapter
        val adapter = AccountAdapter(this@ComposeActivity).apply {
            headerCompactView = true
            headerLightText = false
            updateList(persons)
        }
        // Counted on the unsorted list; bindFromSpinner receives it along with the adapter and
        // index on the main thread.
        val hasSeveralAliases = aliases.size > 1
        withContext(Dispatchers.Main) {
            bindFromSpinner(adapter, selectedAlias, hasSeveralAliases)
        }
    }

    private fun manageExtras() = mComposeViewModel.viewModelScope.launch(Dispatchers.Default) {
        // Get current user & settings
        val currentUser = CurrentUserRepository.instance.getCurrentUser()
        currentUserChange(currentUser)
        val settings = SettingsRepository.instance.getOfCurrentUser()
        settingsChange(settings)
        // Manage extras
        mIsLaunchActivity = intent.getBooleanExtra("isLaunch", false)
        val threadId = intent.getStringExtra("threadId")
        val messageId = intent.getStringExtra("messageId")
        val isReply = intent.getBooleanExtra("isReply", false)
        // Defaults to true, so a reply answers everyone unless the caller passes false.
        val isReplyAll = intent.getBooleanExtra("isReplyAll", true) // if (true) => ReplyAll
        val isForward = intent.getBooleanExtra("isForward", false)
        mIsReply = isReply
        // Without a thread id this is a new message: the form is ready at once and only the send
        // state is refreshed.
        if (threadId == null) {
            mIsComposeReady = true
            canSentHaveChanged()
            return@launch
        }
        // A reply or forward is built from the thread and message; otherwise the existing draft is
        // opened by thread and message id.
        if (isReply || isForward) { buildReplyOrForward(this@ComposeActivity, isForward, threadId, messageId, isReplyAll) }
        else { mComposeViewModel.openDraft(threadId, messageId) }
        // Fills the views from the draft that was just loaded, before the thread's presence is
        // registered and the presence fragment learns its thread.
        syncFormWithDraft()
        mComposeViewModel.registerPresence(threadId)
        val presenceFragment = supportFragmentManager.findFragmentById(R.id.frgPresence) as? PresenceFragment
        presenceFragment?.setThreadId(threadId)
        // Set only after the form is filled, so saves triggered before this point return early
        // instead of saving a half-built draft.
        mIsComposeReady = true
        canSentHaveChanged()
    }

    // Computes colors and state off the main thread and applies them to the menu's action views on
    // Main; nothing happens before the menu is prepared.
    fun updateMenuColors() = mComposeViewModel.viewModelScope.launch(Dispatchers.Default) {
        val menu = mMenu ?: return@launch
        val context = this@ComposeActivity
        val grey = ContextCompat.getColor(context, R.color.grey_light_75)
        val black = ContextCompat.getColor(context, R.color.black_transparent_26)
        val blue = ContextCompat.getColor(context, R.color.blue_light)
        val attachmentsAreNotEmpty = findViewById<AttachmentList>(R.id.alAttachments).attachments.isNullOrEmpty().not()
        // Scheduling counts as set only for a non-null time with a non-zero timestamp, which turns
        // the schedule icon blue.
        val scheduledSetted = context.mScheduleTime != null && context.mScheduleTime?.timestamp != 0L
        // The send icon takes the grey color when sending is allowed and the translucent black one
        // when it is not.
        val canSent = canSent(false)
        // The schedule action appears only when the remote schedule setting is on and the plan
        // enables the SCHEDULING feature.
        val isVisible = context.mSettings?.firebaseSettings?.schedule?.enabled?.value == true &&
                        Plan.featureEnable(Plan.FeatureName.SCHEDULING)
        val miAttachment = menu.findItem(R.id.miAttachment)?.actionView
        val miSchedule = menu.findItem(R.id.miSchedule)?.actionView
        val miSend = menu.findItem(R.id.miSend)?.actionView
        val miMore = menu.findItem(R.id.miMore)
        withContext(Dispatchers.Main) {
            updateMenuColorsAndActions(
                mAttachment = miAttachment,
                attachmentsIconColor = if (attachmentsAreNotEmpty) blue else grey,
                mSend = miSend,
                sendIconColor = if (canSent) grey else black,
                isSendEnabled = canSent,
                mMore = miMore,
                moreIconColor = grey,
                mSchedule = miSchedule,
                canSchedule = isVisible,
                scheduleIconColor = if (scheduledSetted) blue else grey
            )
        }
    }

    // Hands the recipient list to applyRecipients off the main thread.
    fun updateRecipientsOfSelectors(recipients: List<Recipient>) = mComposeViewModel.viewModelScope.launch(Dispatchers.Default) {
        applyRecipients(recipients)
    }

    // Hands the saved draft to updateDraftIds off the main thread.
    fun updateDraft(draft: Draft?) = mComposeViewModel.viewModelScope.launch(Dispatchers.Default) {
        updateDraftIds(draft)
    }

    private suspend fun syncFormWithDraft() = withContext(Dispatchers.Default) {
        // Null when the spinner has no AccountAdapter yet; otherwise the index of the draft's
        // sender, or -1 if it is not listed.
        val selectedAccountIndex = (findViewById<Spinner>(R.id.spFrom).adapter as? AccountAdapter)?.allPersons?.indexOfFirst { it.email == mComposeViewModel.draft.from.email }
        findViewById<RecipientsSelector>(R.id.rsTo).addRecipients(mComposeViewModel.draft.to)
        findViewById<RecipientsSelector>(R.id.rsCc).addRecipients(mComposeViewModel.draft.cc)
        findViewById<RecipientsSelector>(R.id.rsBcc).addRecipients(mComposeViewModel.draft.bcc)
        // Waits for the default body, writes the draft's HTML and bumps mBodyVersion, so a
        // signature insert that read the older body drops its write.
        mBodyLock.withLock { mDefaultBodyLoad?.join(); findViewById<MessageWebView>(R.id.mwvBody).updateContentOfWebView(mComposeViewModel.draft.messageHtml).join(); mBodyVersion++ }
        findViewById<AttachmentList>(R.id.alAttachments).attachments = mComposeViewModel.draft.attachments
        // Restores the draft's labels so the label dialog and the next payload start from them.
        mLabelAs = mComposeViewModel.draft.sendAndLabelAs
        findViewById<TeltadorSpeedDial?>(R.id.gsdAction)?.let { dial ->
            dial.setTrackingState(mComposeViewModel.draft.isTracked)
            setScheduleTime(mComposeViewModel.draft.scheduleTime)
            dial.followUpTime = mComposeViewModel.draft.followUpTime
            // Runs as a child of this withContext block, so it overlaps the account selection
            // below but finishes before syncFormWithDraft returns.
            launch(Dispatchers.Default) {
                syncDialState(dial)
            }
        }
        withContext(Dispatchers.Main) {
            // Selects the draft's sender on Main using the index computed before the recipients
            // were added.
            syncSelectedAccount(selectedAccountIndex)
        }
    }

    // Fire-and-forget save. It skips saving before the form is ready, when the draft cannot be
    // updated, or when To, Cc, Bcc, subject and body are all empty, so a draft holding only
    // attachments is not created.
    private fun updateDraft() = GlobalScope.launch(Dispatchers.Default) {
        if (!mIsComposeReady) { return@launch }
        if (!mComposeViewModel.draft.canBeUpdated()) { return@launch }
        // Don't create the draft if recipients, subject and message are all empty
        val isAnyRecipientsSelectorHasRecipient = findViewById<RecipientsSelector>(R.id.rsTo).hasRecipients() ||
            findViewById<RecipientsSelector>(R.id.rsCc).hasRecipients() ||
            findViewById<RecipientsSelector>(R.id.rsBcc).hasRecipients()
        val isSubjectNotEmptyOrMessageNotEmpty = findViewById<EditText>(R.id.etSubject).text.isNotEmpty() ||
                                                 findViewById<MessageWebView>(R.id.mwvBody).getContentOfWebView().isNotEmpty()
        if (!isAnyRecipientsSelectorHasRecipient && !isSubjectNotEmptyOrMessageNotEmpty) { return@launch }
        mComposeViewModel.updateOrCreateDraft(this@ComposeActivity, buildDraftPayload())
    }

    // An explicit message replaces the body view's HTML in the checks and the payload. The send
    // goes ahead only after the recipient, template, meeting and sequence steps pass, and exit
    // runs after the payload is handed to the view model.
    fun sentDraft(message: String? = null) = GlobalScope.launch(Dispatchers.Default) {
        // The body check applies only when an empty message string is passed, and then the body
        // view must have content; a null or non-empty message skips it.
        if (!canSent((message != null) && (message.isEmpty()))) { return@launch }
        // Fills every variable and opens the custom-variable dialog if needed, suspending until
        // the dialog answers.
        checkTemplateVariables(true, true)
        // Any placeholder still left after filling stops the send.
        if (hasUnfilledVariables(message)) { return@launch }
        insertEmailInMeetingSlots()
        val payload = buildDraftPayload(message)
        // A payload without a sequence counts as filled; a sequence that reports unfilled
        // variables stops the send.
        val areVariablesFilled = payload.sequence?.buildVariables(supportFragmentManager) ?: true
        if (!areVariablesFilled) { return@launch }
        mComposeViewModel.sentDraft(application, payload)
        exit()
    }

    // Checks only while a template or sequence is active. It looks for {{...}} with 1 to 100
    // characters and no braces inside, across subject and body: "Hi {{firstName}}" matches, "{{}}"
    // does not.
    private suspend fun hasUnfilledVariables(message: String? = null): Boolean = withContext(Dispatchers.Default) {
        // FLAG_ACTION_TEMPLATES: a template is selected, FLAG_ACTION_SEQUENCES: a sequence is selected
        if (findViewById<TeltadorSpeedDial?>(R.id.gsdAction)?.actionsFlagContain(TeltadorSpeedDial.FLAG_ACTION_TEMPLATES) != true &&
            findViewById<TeltadorSpeedDial?>(R.id.gsdAction)?.actionsFlagContain(TeltadorSpeedDial.FLAG_ACTION_SEQUENCES) != true
        ) { return@withContext false }
        val subject = findViewById<EditText?>(R.id.etSubject)?.text?.toString() ?: ""
        val message = message ?: findViewById<MessageWebView>(R.id.mwvBody).getContentOfWebView()
        return@withContext """\{\{([^{}]{1,100})\}\}""".toRegex().containsMatchIn(subject + message)
    }

    private suspend fun buildDraftPayload(message: String? = null): ComposeViewModel.UpdateDraftPayload = withContext(Dispatchers.Default) {
        val currentUserId = Gapi.currentUserId() ?: ""
        val spFrom = findViewById<Spinner?>(R.id.spFrom)
        // The sender falls back from the spinner selection to the current user, and then to a
        // Person built from Gapi's current user id.
        val from = (spFrom?.selectedItem as? Person) ?: mCurrentUser?.user?.toPerson() ?: Person(currentUserId, currentUserId, false)
        val to = findViewById<RecipientsSelector?>(R.id.rsTo)?.selectedRecipients ?: listOf()
        val cc = findViewById<RecipientsSelector?>(R.id.rsCc)?.selectedRecipients ?: listOf()
        val bcc = findViewById<RecipientsSelector?>(R.id.rsBcc)?.selectedRecipients ?: listOf()
        val subject = findViewById<EditText?>(R.id.etSubject)?.text?.toString() ?: ""
        val messageHtml = message ?: findViewById<MessageWebView>(R.id.mwvBody).getContentOfWebView()
        val attachments = findViewById<AttachmentList?>(R.id.alAttachments)?.attachments ?: listOf()
        // FLAG_ACTION_TRACKING is read as click tracking.
        val isCheckedTrackingClicks = findViewById<TeltadorSpeedDial>(R.id.gsdAction).actionsFlagContain(TeltadorSpeedDial.FLAG_ACTION_TRACKING)
        val labelAs = mLabelAs
        val scheduledTime = mScheduleTime
        val followUpTime = findViewById<TeltadorSpeedDial?>(R.id.gsdAction)?.followUpTime
        val gmeliuTemplateId = findViewById<TeltadorSpeedDial?>(R.id.gsdAction)?.templateSelected?.id
        val sequence = findViewById<TeltadorSpeedDial?>(R.id.gsdAction)?.sequenceSelected
        // Arguments are positional, so their order has to match UpdateDraftPayload's constructor.
        return@withContext ComposeViewModel.UpdateDraftPayload(from, to, cc, bcc, subject, messageHtml, attachments, isCheckedTrackingClicks, labelAs, scheduledTime, followUpTime, gmeliuTemplateId, sequence)
    }

    // Sending needs a ready form and at least one recipient in To, Cc or Bcc; with messageIsEmpty
    // true it also needs a non-empty body view.
    private suspend fun canSent(messageIsEmpty: Boolean = false) = withContext(Dispatchers.Default) {
        if (!mIsComposeReady) { return@withContext false }
        if (messageIsEmpty && findViewById<MessageWebView>(R.id.mwvBody).contentIsEmpty()) { return@withContext false }
        findViewById<RecipientsSelector>(R.id.rsTo).hasRecipients() ||
        findViewById<RecipientsSelector>(R.id.rsCc).hasRecipients() ||
        findViewById<RecipientsSelector>(R.id.rsBcc).hasRecipients()
    }

    // Called after recipient changes and once manageExtras completes; the menu is recolored only
    // when the result differs from oldSentStatus.
    fun canSentHaveChanged() = mComposeViewModel.viewModelScope.launch(Dispatchers.Default) {
        val canSent = canSent()
        if (oldSentStatus != canSent) {
            oldSentStatus = canSent
            updateMenuColors()
        }
    }

    // The signature is written into the body it read: a reply or forward loaded in between is
    // not overwritten with that older body.
    private val mBodyLock = Mutex()
    // Incremented in syncFormWithDraft after each draft, reply or forward body is written.
    private var mBodyVersion = 0
    // The default body that onCreate loads goes in before a draft, reply or forward body, not over it.
    private var mDefaultBodyLoad: Job? = null
    // Captures the version before reading the body and looking up the signature outside the lock.
    // It writes only if no draft body arrived meanwhile: version 0 read, a draft loads and makes
    // it 1, so this write is skipped.
    fun insertSignatureOfSender() = mComposeViewModel.viewModelScope.launch(Dispatchers.Default) {
        val version = mBodyVersion
        val spFrom = findViewById<Spinner?>(R.id.spFrom)
        val from = spFrom?.selectedItem as? Person
        val bodyHtml = findViewById<MessageWebView>(R.id.mwvBody).getContentOfWebView()
        val signature = getSignatureOfEmail(from?.email)
        val body = insertOrUpdateSignatureIn(bodyHtml, signature)
        mBodyLock.withLock { if (version == mBodyVersion) findViewById<MessageWebView>(R.id.mwvBody).updateContentOfWebView(body).join() }
    }

    // Passes an empty signature to insertOrUpdateSignatureIn to strip the signature from the
    // current body.
    suspend fun removeSignature() = withContext(Dispatchers.Default) {
        val bodyHtml = findViewById<MessageWebView>(R.id.mwvBody).getContentOfWebView()
        findViewById<MessageWebView>(R.id.mwvBody).updateContentOfWebView(insertOrUpdateSignatureIn(bodyHtml, ""))
    }

    // Works on HTML supplied by the caller rather than reading the view, using the signature of
    // the sender selected in the spinner.
    private fun insertOrUpdateSignatureOfSenderIn(bodyHtml: String) = mComposeViewModel.viewModelScope.launch(Dispatchers.Default) {
        val spFrom = findViewById<Spinner?>(R.id.spFrom)
        val from = spFrom?.selectedItem as? Person
        val signature = getSignatureOfEmail(from?.email)
        findViewById<MessageWebView>(R.id.mwvBody).updateContentOfWebView(insertOrUpdateSignatureIn(bodyHtml, signature))
    }
    // endregion
    // region Public functions
    fun importAttachments() = mComposeViewModel.viewModelScope.launch(Dispatchers.Main) {
        mPickAttachments.launch("*/*")
    }

    private fun exit() = mComposeViewModel.viewModelScope.launch(Dispatchers.Main) {
        // Goes through onBackPressed, so closing a launch-activity compose opens HomeActivity.
        onBackPressed()
    }

    private fun addAttachmentFromUris(uris: List<Uri>) = mComposeViewModel.viewModelScope.launch(Dispatchers.Default) {
        attachFromUris(uris)
    }

    // Attaches a single URI off the main thread and suspends until it is done.
    suspend fun addAttachmentFromUri(uri: Uri) = withContext(Dispatchers.Default) { attachFromUri(uri) }

    // Returns if the fragment manager is destroyed, since a dialog transaction cannot be committed
    // then. The picker offers the if-no-reply option only for replies and starts from the current
    // schedule or its own default.
    fun schedule() {
        if (supportFragmentManager.isDestroyed) { return }
        TeltadorTimePickerDialog().apply {
            title = R.string.schedule
            haveIfNoReply = mIsReply
            currentTime = mScheduleTime ?: currentTime
            onTimeSelectedListener { setScheduleTime(it) }
            show(supportFragmentManager.beginTransaction(), "schedule_dialog")
        }
    }

    // Every schedule change also refreshes the schedule icon color.
    private fun setScheduleTime(time: TimePicked?) {
        mScheduleTime = time
        updateMenuColors()
    }
    // endregion
    // region core functions
    internal var mLabelAs: List<String> = listOf()
    // Starts as three empty lines; a mailto body replaces it with the escaped link text.
    private var defaultBody = "<div><br></div><div><br></div><div><br></div>"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the base class is sending the user to login, no views are set up.
        if (willOpenLoginActivity) { return }
        setContentView(R.layout.activity_compose)
        Helper.setLightStatusBar(window)
        // Initialize
        initToolbar()
        initRecipientsSelectors()
        // Called after the selectors are set up, because the link adds recipients to them.
        handleDeepLinks()
        findViewById<Spinner?>(R.id.spFrom)?.onItemSelectedListener = this
        initSubject()
        findViewById<TeltadorSpeedDial?>(R.id.gsdAction)?.fragmentManager = supportFragmentManager
        findViewById<TeltadorSpeedDial?>(R.id.gsdAction)?.onFeatureStateChange { feature, _ ->
            mComposeViewModel.viewModelScope.launch(Dispatchers.Default) { insertFlagged(feature) }
        }
        // The job is kept so the deep-link and draft body writes can join it and land after the
        // default body.
        mDefaultBodyLoad = findViewById<MessageWebView?>(R.id.mwvBody)?.updateContentOfWebView(defaultBody)
        // Each body change saves the draft and refreshes the send state.
        findViewById<MessageWebView?>(R.id.mwvBody)?.onContentChangeListener {
            updateDraft()
            mComposeViewModel.viewModelScope.launch(Dispatchers.Default) {
                launchSendStatusUpdate(this)
            }
        }
        findViewById<MessageWebView?>(R.id.mwvBody)?.onCaretPositionChange { scrollToCaret(it) }
        findViewById<AttachmentList?>(R.id.alAttachments)?.onListChangeListener { updateMenuColors() }
        // Live data is observed only after the extras are processed, so its updates apply to a
        // loaded form.
        manageExtras().invokeOnCompletion {
            mComposeViewModel.viewModelScope.launch(Dispatchers.Main) { observeLiveData() }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_actions_compose, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Stores the menu so later updateMenuColors calls can reach it, and returns true so it is
        // shown.
        mMenu = menu
        updateMenuColors()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // Discarding finishes before the screen exits; any other id is logged and passed to
            // the base class.
            R.id.miDiscardDraft -> mComposeViewModel.discardDraft(this).invokeOnCompletion { exit() }
            R.id.miLabelAs -> openLabelAs()
            else -> Logger.error(TAG, "[:onOptionsItemSelected] Which id : ${item.itemId}")
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onConfigurationChanged(newConfig: Configuration) { super.onConfigurationChanged(newConfig) }

    // A launch-activity compose opens HomeActivity as single-top; otherwise the base back handling
    // runs only if the activity is not destroyed. Any exception is logged rather than thrown.
    override fun onBackPressed() {
        try {
            if (mIsLaunchActivity) { // Display the home activity only if it is a launcher activity
                val intent = Intent(this, HomeActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }
            else if (!this.isDestroyed) { super.onBackPressed() }
        } catch (e: Throwable) { Logger.error(TAG, "[:onPause] Exception: ${e.localizedMessage}", e) }
    }

    // Closes the keyboard, saves the draft and removes presence each time the screen leaves the
    // foreground.
    override fun onPause() {
        super.onPause()
        Helper.closeKeyboard(this, this.currentFocus?.windowToken)
        updateDraft()
        mComposeViewModel.removePresence()
    }

    // Hands the chosen meeting to applyMeeting off the main thread.
    fun insertMeeting(meeting: Meeting?) = mComposeViewModel.viewModelScope.launch(Dispatchers.Default) {
        applyMeeting(meeting)
    }

    // Acts only when a meeting is selected and To, Cc and Bcc together hold exactly one distinct
    // recipient. Slot links with both start= and end= in their href get that recipient's address
    // passed to addSuffix as an email parameter.
    private suspend fun insertEmailInMeetingSlots() = withContext(Dispatchers.Default) {
        if (findViewById<TeltadorSpeedDial?>(R.id.gsdAction)?.meetingSelected == null) { return@withContext }
        // Get persons of recipients selectors
        val toRecipients = findViewById<RecipientsSelector?>(R.id.rsTo)?.selectedRecipients?.toTypedArray() ?: arrayOf()
        val ccRecipients = findViewById<RecipientsSelector?>(R.id.rsCc)?.selectedRecipients?.toTypedArray() ?: arrayOf()
        val bccRecipients = findViewById<RecipientsSelector?>(R.id.rsBcc)?.selectedRecipients?.toTypedArray() ?: arrayOf()
        val recipients = arrayOf(*toRecipients, *ccRecipients, *bccRecipients).filterNotNull().distinct()
        if (recipients.size != 1) { return@withContext }
        val recipient = recipients.firstOrNull() ?: return@withContext
        // Parse meeting slots
        val webView = findViewById<MessageWebView?>(R.id.mwvBody)
        val bodyHtml = webView?.getContentOfWebView() ?: return@withContext
        val document = bodyHtml.let { Jsoup.parse(it) } ?: return@withContext
        val elements = document.select("a[class=\"meetingType_slotLink\"]")
        var isDirty = false
        for (element in elements) {
            val attribute = element.attr("href")
            if (attribute.contains("start=") && attribute.contains("end=")) {
                element.attr("href", attribute.addSuffix("&email=${recipient.email}"))
                isDirty = true
            }
        }
        val newBodyHtml = document.body().html()
        // The body is rewritten only when at least one link changed.
        if (isDirty && newBodyHtml != null) {
            findViewById<MessageWebView?>(R.id.mwvBody)?.updateContentOfWebView(newBodyHtml)?.join()
        }
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, p3: Long) {
        when(parent?.id) {
            // Only the sender spinner is handled. Apart from the first binding call, a sender
            // change rechecks template variables without a dialog and saves; it always reapplies
            // Cc/Bcc rules.
            R.id.spFrom -> mComposeViewModel.viewModelScope.launch(Dispatchers.Default) {
                if (itemSelectedFirstCall) { itemSelectedFirstCall = false }
                else {
                    checkTemplateVariables(false, false)
                    updateDraft()
                }
                checkCcBccRules()
                // A signature is inserted unless the template explicitly disallows it; null counts
                // as allowed.
                if (templateAllowSignature != false) { insertSignatureOfSender() }
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) { }

    // Refreshes the send state, rechecks template variables without a dialog and saves. Cc/Bcc
    // rules run only for To changes, and a non-empty Cc or Bcc makes the Cc/Bcc rows show.
    override suspend fun onRecipientsSelectedChanges(id: Int, recipients: List<Person>) = mComposeViewModel.viewModelScope.launch(Dispatchers.Default) {
        canSentHaveChanged()
        checkTemplateVariables(false, false)
        when(id) {
            R.id.rsTo -> { checkCcBccRules() }
        }
        updateDraft()
        if (listOf(R.id.rsCc, R.id.rsBcc).contains(id) && recipients.isNotEmpty()) {
            withContext(Dispatchers.Main) {
                hideRecipientsIconShowCcBcc()
            }
        }
    }

    // Converts the caret's offset with Helper.dpToPx and adds the web view's top. If the result is
    // outside [scrollY, scrollY + height], it scrolls so the caret sits at the bottom edge, with a
    // floor of 0.
    private fun scrollToCaret(caretOffset: Float) {
        findViewById<MessageWebView?>(R.id.mwvBody)?.let { webView ->
            val offset = Helper.dpToPx(caretOffset.toInt(), this)
            val caretPosition = webView.top + offset
            val scrollViewY = findViewById<NestedScrollView?>(R.id.nsvCompose)?.scrollY ?: 0
            val scrollViewHeight = findViewById<NestedScrollView?>(R.id.nsvCompose)?.height ?: 0
            if (caretPosition > (scrollViewHeight + scrollViewY) || caretPosition < scrollViewY) {
                // For example, a web view top of 200 and a converted offset of 100 give 300. With
                // scrollY 0 and height 250, 300 > 250, so the view scrolls to 50.
                val newY = (caretPosition - scrollViewHeight).takeIf { it >= 0 } ?: 0f
                findViewById<NestedScrollView?>(R.id.nsvCompose)?.smoothScrollTo(0, newY.toInt())
            }
        }
    }
    // endregion
    // region ComposeActivityBuilder
    override var draft: Draft
        get() = mComposeViewModel.draft
        set(value) { mComposeViewModel.draft = value }
    // The user and settings come from the fields cached by currentUserChange and settingsChange;
    // the draft itself lives in the view model.
    override val currentUser get() = mCurrentUser
    override val settings get() = mSettings
    // endregion
    companion object {
        private const val TAG = "[ComposeActivity]"
    }
    // region ViewModel
    private fun openLabelAs() = mComposeViewModel.viewModelScope.launch(Dispatchers.Default) {
        // Returns if the fragment manager is destroyed. It closes the keyboard, preloads the
        // dialog with the current labels, and labelIdsSetter receives the result on exit.
        if (supportFragmentManager.isDestroyed) { return@launch }
        Helper.closeKeyboard(this@ComposeActivity, this@ComposeActivity.currentFocus?.windowToken)
        LabelAsDialog().apply {
            onExit(labelIdsSetter())
            previousCheckedLabelIds = mLabelAs
            show(supportFragmentManager.beginTransaction(), "label_as_dialog")
        }
    }

    fun insertTemplateOrSequence(template: Template?) = mComposeViewModel.viewModelScope.launch(Dispatchers.Default) {
        // A null template is ignored.
        applyTemplateOrSequence(template ?: return@launch)
    }

    // Suspends until an answer arrives. It gives false when no inserted template or sequence is
    // active or the dialog cannot be shown, and true when no dialog is needed; otherwise
    // CheckTemplateVariablesCallback resumes it after the user picks values. A selected template
    // wins over a sequence.
    suspend fun checkTemplateVariables(fillAllVariables: Boolean = false, fillCustomVariables: Boolean = true): Boolean = suspendCancellableCoroutine<Boolean> { cont ->
        mComposeViewModel.viewModelScope.launch(Dispatchers.Default) {
            // FLAG_ACTION_TEMPLATES: a template is selected, FLAG_ACTION_SEQUENCES: a sequence is selected
            val hasTemplate = findViewById<TeltadorSpeedDial?>(R.id.gsdAction)?.actionsFlagContain(TeltadorSpeedDial.FLAG_ACTION_TEMPLATES) == true
            val hasSequence = findViewById<TeltadorSpeedDial?>(R.id.gsdAction)?.actionsFlagContain(TeltadorSpeedDial.FLAG_ACTION_SEQUENCES) == true
            val template = when {
                hasTemplate -> findViewById<TeltadorSpeedDial?>(R.id.gsdAction)?.templateSelected
                hasSequence -> findViewById<TeltadorSpeedDial?>(R.id.gsdAction)?.sequenceSelected?.toTemplate()
                else -> null
            }
            if (template == null || !template.isInserted) {
                cont.resume(false)
                return@launch
            }
            // Custom variables are rebuilt from scratch by the body and subject scans that follow.
            template.customVariables.clear()
            checkTemplateVariablesInBody(template, fillAllVariables)
            checkTemplateVariablesInSubject(template, fillAllVariables)
            val fragmentManager = supportFragmentManager
            if (fillCustomVariables && template.customVariables.isNotEmpty() && fragmentManager != null) {
                SelectCustomVariablesDialog().apply {
                    variables = template.customVariables.filterNotNull()
                    onVariablesSelected(CheckTemplateVariablesCallback(this@ComposeActivity, cont, template, fillAllVariables))
                    if (!fragmentManager.isDestroyed) { show(fragmentManager.beginTransaction(), "dialog_select_custom_variables") }
                    else { cont.resume(false) }
                }
                return@launch
            }
            cont.resume(true)
        }
    }

    // The body is rewritten only when filling changed it.
    suspend fun checkTemplateVariablesInBody(template: Template?, fillAllVariables: Boolean) = withContext(Dispatchers.Default) {
        val webView = findViewById<MessageWebView?>(R.id.mwvBody) ?: return@withContext
        val messageToFill = webView.getContentOfWebView() ?: return@withContext
        val filledMessage = checkTemplateVariablesIn(template, messageToFill, fillAllVariables)
        if (filledMessage != messageToFill) {
            findViewById<MessageWebView?>(R.id.mwvBody)?.updateContentOfWebView(filledMessage)?.join()
        }
    }


    // An empty subject is left alone; a changed subject is replaced on the main thread.
    suspend fun checkTemplateVariablesInSubject(template: Template?, fillAllVariables: Boolean) = withContext(Dispatchers.Default) {
        val editText = findViewById<EditText?>(R.id.etSubject) ?: return@withContext
        val messageToFill = editText.text?.toString() ?: return@withContext
        if(messageToFill.isEmpty()) return@withContext
        val filledMessage = checkTemplateVariablesIn(template, messageToFill, fillAllVariables)
        if (filledMessage != messageToFill) {
            withContext(Dispatchers.Main) {
                replaceSubject(filledMessage)
            }
        }
    }

    private suspend fun checkTemplateVariablesIn(template: Template?, message: String, fillAllVariables: Boolean) = withContext(Dispatchers.Default) {
        // Without a template, the message comes back unchanged.
        fillTemplateVariables(template ?: return@withContext message, message, fillAllVariables)
    }

    // Set outside this class's shown code; only false stops the sender's signature from being
    // inserted on a sender change.
    internal var templateAllowSignature: Boolean? = null
    // For each rule, the rule itself decides from the selected sender and the To list. It returns
    // null to skip, or Cc/Bcc lists to add or remove; without a selected sender, every rule is
    // skipped.
    fun checkCcBccRules() = mComposeViewModel.viewModelScope.launch(Dispatchers.Default) {
        mRules?.forEach { rule ->
            val from = findViewById<Spinner?>(R.id.spFrom)?.selectedItem as? Person ?: return@forEach
            val recipientsToModify = rule.getRecipientsToModify(from, findViewById<RecipientsSelector>(R.id.rsTo).selectedRecipients) ?: return@forEach
            if (recipientsToModify.addRecipient) {
                findViewById<RecipientsSelector>(R.id.rsCc).addRecipients(recipientsToModify.cc)
                findViewById<RecipientsSelector>(R.id.rsBcc).addRecipients(recipientsToModify.bcc)
            } else {
                findViewById<RecipientsSelector>(R.id.rsCc).removeRecipients(recipientsToModify.cc)
                findViewById<RecipientsSelector>(R.id.rsBcc).removeRecipients(recipientsToModify.bcc)
            }
        }
    }
    // endregion
    internal var updateSendStatus: Job? = null
}
