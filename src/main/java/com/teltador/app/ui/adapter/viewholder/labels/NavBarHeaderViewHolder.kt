/*
 * Shows a navigation header row with a background image, the current user's avatar, up to two
 * other account avatars and an account spinner. bind stores a new header and starts
 * updateAccountAdapter on a background coroutine. That coroutine fills the spinner adapter, runs
 * updateAvatars and then resets the selection on the main thread. updateAvatars sets mUserOne and
 * mUserTwo, which onClick reads later, so avatar clicks act on whatever the last refresh stored.
 * Avatar clicks and spinner selections both go through trySilentLogin, and focus changes on the
 * spinner's window rotate its icon.
 */
package com.teltador.app.ui.adapter.viewholder.labels

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.teltador.app.R
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.NavBarHeader
import com.teltador.app.apis.model.Person
import com.teltador.app.apis.model.user.User
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.extension.toPersons
import com.teltador.app.ui.adapter.AccountAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NavBarHeaderViewHolder(parent: ViewGroup)
    : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
        .inflate(R.layout.row_nav_bar_header, parent, false)), View.OnClickListener,
    AdapterView.OnItemSelectedListener, ViewTreeObserver.OnWindowFocusChangeListener {

    companion object {
        private const val TAG = "[NavBarHeaderViewHolder]"
    }

    /**
     * Last bound header, compared in bind to skip repeat refreshes and read by the coroutines and
     * by onItemSelected.
     */
    private var mNavBarHeader: NavBarHeader? = null

    /**
     * Users behind the two stacked avatars, written only by updateAvatars and read by onClick.
     */
    private var mUserOne: User? = null
    private var mUserTwo: User? = null

    private var mAccountAdapter: AccountAdapter? = null

    /**
     * Wires listeners once per holder; if the item view has no context, none of this setup happens
     * and mAccountAdapter stays null.
     */
    init {
        itemView.apply {
            val context = this.context
            if (context != null){
                Helper.loadImage(
                    context,
                    System.getProperty("teltador.navbar.background.url", "https://source.unsplash.com/600x320/?mountains"),
                    null,
                    findViewById(R.id.ivHeaderBackground))

                findViewById<ImageView>(R.id.ivUserOne)?.setOnClickListener(this@NavBarHeaderViewHolder)
                findViewById<ImageView>(R.id.ivUserTwo)?.setOnClickListener(this@NavBarHeaderViewHolder)

                mAccountAdapter = AccountAdapter(context)
                findViewById<Spinner>(R.id.spAccounts)?.onItemSelectedListener = this@NavBarHeaderViewHolder
                findViewById<Spinner>(R.id.spAccounts)?.viewTreeObserver?.addOnWindowFocusChangeListener(this@NavBarHeaderViewHolder)
                findViewById<Spinner>(R.id.spAccounts)?.adapter = mAccountAdapter
            }
        }
    }

    fun bind(navBarHeader: NavBarHeader){
        // Relies on NavBarHeader equality, so binding an equal header triggers no refresh.
        if (mNavBarHeader != navBarHeader){
            mNavBarHeader = navBarHeader

            updateAccountAdapter()
        }
    }

    /**
     * The header is read inside the coroutine, so a bind that happens before it runs changes what
     * it sees.
     */
    private fun updateAccountAdapter() : Job = GlobalScope.launch(Dispatchers.Default) {
        mNavBarHeader?.users?.let {
            val listCopy = it.toPersons().toMutableList<Person?>()
            // The adapter list gets users.size + 2 entries, for example 5 entries for 3 users.
            listCopy.add(null)
            listCopy.add(null)
            mAccountAdapter?.updateList(listCopy)
            updateAvatars()
            withContext(Dispatchers.Main){
                // Selecting position 0 can reach onItemSelected for the first user, where
                // trySilentLogin skips the account that is already current.
                itemView.findViewById<Spinner>(R.id.spAccounts)?.setSelection(0)
            }
        }
    }

    private suspend fun updateAvatars() = withContext(Dispatchers.Default){
        itemView.apply{
            val users = mNavBarHeader?.users
            val currentUser = mNavBarHeader?.users?.firstOrNull()
            val context = this.context

            if (users != null && currentUser != null && context != null){
                val size = users.size

                // Never reassigned, so the current avatar is always made visible once the null
                // checks pass.
                var currentState = View.VISIBLE
                var firstStackState = View.GONE
                var secondStackState = View.GONE


                currentUser.printImageIn(context, findViewById(R.id.ivCurrentUser))

                // Traced: with 1 user only the current avatar shows; with 2, users[1] fills
                // ivUserTwo and ivUserOne is gone; with 4, users[1] goes to ivUserOne, users[2] to
                // ivUserTwo, and users[3] is not shown.
                if (size > 1){
                    if (size == 2){
                        mUserTwo = users.getOrNull(1)
                        mUserTwo?.printImageIn(context, findViewById(R.id.ivUserTwo))

                        secondStackState = View.VISIBLE
                    } else {
                        firstStackState = View.VISIBLE
                        secondStackState = View.VISIBLE

                        // cpt counts the filled stack slots, and index 0 is skipped because that
                        // user is already the current avatar.
                        var cpt = 0
                        users.forEachIndexed { index, user ->
                            if (index != 0 && cpt < 2){
                                if (cpt == 0){
                                    mUserOne = users.getOrNull(index)
                                    mUserOne?.printImageIn(context, findViewById(R.id.ivUserOne))
                                } else {
                                    mUserTwo = users.getOrNull(index)
                                    mUserTwo?.printImageIn(context, findViewById(R.id.ivUserTwo))
                                }
                                cpt++
                            }
                        }
                    }
                }

                // Visibility changes are applied on the main thread once the image loads have been
                // requested.
                withContext(Dispatchers.Main) {
                    findViewById<ImageView>(R.id.ivCurrentUser)?.visibility = currentState
                    findViewById<ImageView>(R.id.ivUserOne)?.visibility = firstStackState
                    findViewById<ImageView>(R.id.ivUserTwo)?.visibility = secondStackState
                }
            }
        }
    }

    /**
     * A null user or one whose email equals Gapi.currentUserId() leads to no login call.
     */
    private fun trySilentLogin(userToConnect: User?, context: Context) = GlobalScope.launch(Dispatchers.Default){
        userToConnect?.let { person ->
            //Dans le cas ou on ne veut pas connecter le compte actuel
            if (person.email != Gapi.currentUserId()){
                Gapi.silentLogin(userToConnect, context)
            }
        }
    }

    override fun onClick(v: View?) {
        v?.context?.let {context ->
            this@NavBarHeaderViewHolder.run {
                // Clicks from views with any other id are ignored.
                when(v.id){
                    R.id.ivUserOne -> trySilentLogin(mUserOne, context)
                    R.id.ivUserTwo -> trySilentLogin(mUserTwo, context)
                    else -> {}
                }
            }
        }
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Spinner positions index straight into users, so the two trailing null entries give null
        // here and nothing happens.
        val user = (mNavBarHeader?.users)?.getOrNull(position)
        view?.context?.let {context ->
            user?.let {
                trySilentLogin(it,context)
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) { }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // The icon rotation follows !hasFocus, so it is driven by the window losing focus, not by
        // gaining it.
        Helper.rotationAnimation(itemView.findViewById(R.id.ivSpinnerIcon), !hasFocus)
    }
}
