/*
 * Login screen that plays the animated logo once, opens vendor and legal pages on taps, and starts
 * sign-in from the login button. Sign-in goes out through Gapi.signIn, and its result comes back
 * in onActivityResult, which hands it to Gapi.handleSignInResult. Navigation follows the observed
 * currentUser of CurrentUserViewModel rather than that result. A valid user stores a flag in
 * shared preferences, hides the login panel, opens HomeActivity and finishes this activity, while
 * a missing or invalid one clears the flag and shows the panel.
 */
package com.teltador.app.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.LinearLayout

import androidx.cardview.widget.CardView
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.teltador.app.R
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.CurrentUser
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.Logger
import com.teltador.app.ui.TeltadorApplication
import com.teltador.app.ui.viewModel.CurrentUserViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class LoginActivity : BaseActivity(), View.OnClickListener {
    companion object {
        private const val TAG = "[LoginActivity]"
    }

    /**
     * Created lazily on first access in onCreate; ViewModelProvider keeps the same instance across
     * configuration changes.
     */
    private val currentUserViewModel: CurrentUserViewModel by lazy {
        ViewModelProvider(this).get(CurrentUserViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        Helper.setLightStatusBar(window)

        loadGif()

        supportActionBar?.hide()

        findViewById<CardView?>(R.id.cvTeltadorLogo)?.setOnClickListener(this)
        findViewById<TextView?>(R.id.tvPrivacy)?.setOnClickListener(this)
        findViewById<TextView?>(R.id.tvTerms)?.setOnClickListener(this)
        findViewById<LinearLayout?>(R.id.flLogin)?.setOnClickListener(this)

        // LiveData hands a new observer its current value, so a user who is already present sends
        // the screen straight on.
        currentUserViewModel.currentUser.observe(this) {
            currentUserChange(it)
        }
    }

    private fun loadGif() {
        try {
            // The launcher icon is the error image; any exception is only logged, so onCreate goes
            // on.
            Glide.with(this).load(R.drawable.logo_animated).error(R.mipmap.ic_launcher_round)
                .listener(GifLoopRequestListener())
                .into(findViewById<ImageView>(R.id.ivGif))
        } catch (ex: Throwable) {
            Logger.error(TAG, "[:loadGif] Exception: ${ex.localizedMessage}", ex)
        }
    }

    private fun currentUserChange(cu: CurrentUser?) {
        // A null user and an invalid one both take the else branch.
        if (cu != null && cu.isValid()) {
            setHaveCurrentUser(true)
            findViewById<FrameLayout?>(R.id.llMainLogin)?.visibility = View.INVISIBLE
            // Finished, so back from HomeActivity does not land on this hidden panel.
            startListActivity()
            finish()
        } else {
            setHaveCurrentUser(false)
            findViewById<FrameLayout?>(R.id.llMainLogin)?.visibility = View.VISIBLE
        }
    }

    /**
     * Runs in GlobalScope on the IO dispatcher, so the write is not cancelled when finish()
     * destroys the activity; callers ignore the returned Job.
     */
    private fun setHaveCurrentUser(value: Boolean): Job = GlobalScope.launch(Dispatchers.IO) {
        getSharedPreferences("TELTADOR_PREFERENCES", Context.MODE_PRIVATE)?.let {
            with(it.edit()) {
                putBoolean("HAVE_CURRENT_USER_SHARED_PREFERENCES", value)
                apply()
            }
        }
    }

    private fun startListActivity() {
        startActivity(Intent(this, HomeActivity::class.java))
    }

    override fun onResume() {
        // Shows the panel again whenever no user id is set.
        if (Gapi.instance.userId.isNullOrEmpty()) {
            findViewById<FrameLayout?>(R.id.llMainLogin)?.visibility = View.VISIBLE
        }

        (application as? TeltadorApplication)?.trackScreen(TeltadorApplication.GAScreen.LoginActivity)
        super.onResume()
    }

    override fun onClick(v: View?) {
        if (v == null) return
        // Each branch compares the clicked id with the id of its view; any other id does nothing.
        when (v.id) {
            findViewById<CardView>(R.id.cvTeltadorLogo).id -> {
                Helper.openLink(this, "https://vendor.example?ref=mobile")
            }
            findViewById<TextView>(R.id.tvPrivacy).id -> {
                Helper.openLink(this, "https://vendor.example/legal/privacy?ref=mobile")
            }
            findViewById<TextView>(R.id.tvTerms).id -> {
                Helper.openLink(this, "https://vendor.example/legal/terms?ref=mobile")
            }
            findViewById<LinearLayout>(R.id.flLogin).id -> {
                Gapi.signIn(this)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results without data are dropped; requestCode is passed through unchanged.
        data?.let {
            Gapi.handleSignInResult(this, requestCode, data)
        }
    }
}
