/*
 * Shows the chat for the presenter's current service: it inflates the layout once, asks the shared
 * ServicePresenter for messages, and lists them in a RecyclerView. When there are none, an
 * empty-state text names the service's chofer. The presenter answers through
 * successGetChat/failGetChat and successSetChat/failSetChat, and a successful send clears the
 * input and reloads the list. A self-rescheduling Timer polls every five seconds. The presenter's
 * chat flag is on while the view exists, and when the view is destroyed the service's
 * destination is handed back to it.
 */
package com.mimevio.wigo.Vista.Fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import com.mimevio.wigo.Negocio.Modelos.GeoCoordinatehere
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Servicios.Modelos.ChatItemModel
import com.mimevio.wigo.Utilerias.Utils
import com.mimevio.wigo.Vista.Adapters.Recyclers.AdapterRecyclerChat
import com.mimevio.wigo.Vista.Interfaces.ILockDrawer

import java.util.Timer
import java.util.TimerTask

class ChatFragment: Fragment(), TextView.OnEditorActionListener {

    /**
     * Kept after onDestroyView, so a recreated view reuses this layout and skips setup.
     */
    internal var vista: View? = null
    internal var toolbar: Toolbar? = null
    internal var recyclerView: RecyclerView? = null
    internal var refresh: SwipeRefreshLayout? = null
    internal var pbLoading: ProgressBar? = null
    internal var ivSend: ImageView? = null
    internal var etSend: EditText? = null
    internal var tvChatEmpty: TextView? = null

    internal var adapter: AdapterRecyclerChat? = null
    internal var presenter: ServicePresenter? = null
    internal var timer: Timer? = null
    /**
     * Set by failGetChat once it has shown its alert, cleared by the next successGetChat, so a
     * poll that keeps failing shows one alert rather than one every five seconds.
     */
    internal var chatError = false

    internal var interfazDrawer: ILockDrawer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Setup runs only on the first call; later calls return the cached view, so analytics,
        // listeners and the timer start once. The chat flag that onDestroyView clears is set again.
        if (vista == null){
            vista = inflater.inflate(R.layout.fragment_chat,container, false)
            try {
                Firebase.analytics.logEvent("Chat") { }
                // The casts below assume an AppCompatActivity host; any exception in this block is
                // logged and the remaining setup is skipped.
                toolbar = vista?.findViewById(R.id.toolbar_general)
                (activity as AppCompatActivity).setSupportActionBar(toolbar)
                (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                (activity as AppCompatActivity).supportActionBar!!.setTitle(R.string.text_chat_title)
                presenter = ServicePresenter.getInstance()
                presenter?.getChatMessages(this)
                presenter?.setChatData(true)
                // The host must implement ILockDrawer; the drawer stays locked until onDestroy
                // unlocks it.
                interfazDrawer = activity as ILockDrawer
                interfazDrawer?.lockDrawer()
                pbLoading = vista?.findViewById(R.id.pb_progress_chat)
                ivSend = vista?.findViewById(R.id.iv_image_send)
                etSend = vista?.findViewById(R.id.et_text_send)
                etSend?.setOnEditorActionListener(this)
                tvChatEmpty = vista?.findViewById(R.id.recycler_empty_chat)
                ivSend?.setOnClickListener {
                    // The predicate trim strips every leading and trailing char up to the space
                    // code, control chars included, so whitespace-only input becomes "" and is not
                    // sent.
                    val text = etSend?.text.toString().trim { it <= ' ' }
                    if (text != "") {
                        // The progress bar is hidden again in successGetChat, after the reload
                        // that successSetChat triggers.
                        pbLoading?.visibility = View.VISIBLE
                        presenter?.setChatMessages(text, this)
                    }
                }
                recyclerView = vista?.findViewById(R.id.rv_recycler_chat)
                refresh = vista?.findViewById(R.id.srl_refresh_chat)
                // A pull reloads the messages; successGetChat or failGetChat stops the spinner.
                refresh?.setOnRefreshListener {
                    presenter?.getChatMessages(this)
                }
                initTimerChat()
            } catch (ex: Exception) {
                Log.e("ChatFragment", "Error en onCreateView: ${ex.message}")
            }
        } else presenter?.setChatData(true)
        return vista
    }

    // Polls the chat every 5 seconds by rescheduling itself after each run
    fun initTimerChat(){
        try {
            // The first call builds the Timer and later polls reuse it, so onDestroy's cancel
            // ends the chain: scheduling on a cancelled Timer throws and is logged below.
            if (timer == null) timer = Timer()
            timer?.schedule(object : TimerTask(){
                override fun run() {
                    // Runs on the Timer's background thread, so the presenter request starts off
                    // the main thread.
                    presenter?.getChatMessages(this@ChatFragment)
                    // Schedules the next poll before cancelling this task, so each task fires
                    // once and polling continues as a chain.
                    initTimerChat()
                    cancel()
                }
            }, 5000)
        }catch (ex: Exception){
            Log.e("ChatFragment", "Error en initTimerChat: ${ex.message}")
        }
    }

    /**
     * Presenter callback for a failed send; it shows a single-button alert and leaves the typed
     * text in place.
     */
    fun failSetChat(){
        try {
            Utils.showAlertOnlyOk(activity, R.string.error_general, R.string.text_chat_set_message_error, R.string.text_accept)
        }catch (ex: Exception){
            Log.e("ChatFragment", "Error en failSetChat: ${ex.message}")
        }
    }

    /**
     * Clearing the input and reloading makes the sent message appear through successGetChat.
     */
    fun successSetChat(){
        try {
            etSend?.setText("")
            presenter?.getChatMessages(this)
        } catch (ex: Exception) {
            Log.e("ChatFragment", "Error en successSetChat: ${ex.message}")
        }
    }

    /**
     * The first result creates the adapter and layout manager; later results only pass the new
     * list to setList. The empty-state text shows for a null or empty list and hides otherwise.
     */
    fun successGetChat(listChat: List<ChatItemModel>?) {
        try {
            if (refresh != null) {
                // The spinner is cleared only if a pull started it; timer and send reloads leave
                // it untouched.
                if (refresh?.isRefreshing!!) {
                    refresh?.isRefreshing = false
                }
            }
            pbLoading?.visibility = View.GONE
            chatError = false
            if (adapter == null) {
                adapter = AdapterRecyclerChat(listChat, activity as Context)
                recyclerView?.layoutManager = LinearLayoutManager(activity)
                recyclerView?.adapter = adapter
                if (tvChatEmpty != null) {
                    if (listChat != null && listChat.isNotEmpty()) {
                        tvChatEmpty?.visibility = View.GONE
                    } else {
                        tvChatEmpty?.visibility = View.VISIBLE
                        tvChatEmpty?.let {
                            val txt = activity?.resources?.getString(R.string.text_empty_chat)!!
                            // The empty-chat string is formatted with currentService.chofer as its
                            // single argument.
                            it.text = String.format(txt, presenter?.currentService?.chofer)
                        }
                    }
                }
            } else {
                adapter?.setList(listChat)
                if (tvChatEmpty != null) {
                    if (listChat != null && listChat.isNotEmpty()) {
                        tvChatEmpty?.visibility = View.GONE
                    } else {
                        tvChatEmpty?.visibility = View.VISIBLE
                        tvChatEmpty?.let {
                            val txt = activity?.resources?.getString(R.string.text_empty_chat)!!
                            it.text = String.format(txt, presenter?.currentService?.chofer)
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            Log.e("ChatFragment", "Error en successGetChat: ${ex.message}")
        }
    }

    /**
     * Stops the pull spinner and shows an alert, once per run of failures; the list keeps its
     * previous contents.
     */
    fun failGetChat(){
        try {
            if (refresh != null) {
                if (refresh?.isRefreshing!!) {
                    refresh?.isRefreshing = false
                }
            }
            if (!chatError) Utils.showAlertOnlyOk(activity, R.string.error_general, R.string.text_chat_error, R.string.text_accept)
            chatError = true
        } catch (ex: Exception) {
            Log.e("ChatFragment", "Error en failGetChat: ${ex.message}")
        }
    }

    /**
     * Runs when the fragment itself goes away, so polling continues across view recreation until
     * then.
     */
    override fun onDestroy() {
        super.onDestroy()
        interfazDrawer?.unLockDrawer()
        timer?.purge()
        timer?.cancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the chat flag that onCreateView set.
        presenter?.setChatData(false)
        if (presenter?.currentService != null) {
            // The destination is restored only when both coordinates are non-zero; a service at
            // latitude 0.0 or longitude 0.0 is skipped.
            if (presenter?.currentService?.latDestino != 0.0) {
                if (presenter?.currentService?.lngDestino != 0.0) {
                    presenter?.setLatLngDestination(
                        GeoCoordinatehere(
                            presenter?.currentService?.latDestino!!,
                            presenter?.currentService?.lngDestino!!
                        )
                    )
                }

            }
        }
    }

    /**
     * Returns true for IME_ACTION_SEND, consuming it even when the text is empty; any other action
     * returns false so the default handling runs.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            val text = etSend?.text.toString().trim { it <= ' ' }
            if (text != "") {
                pbLoading?.visibility = View.VISIBLE
                presenter?.setChatMessages(text, this)
            }
            return true
        }
        return false
    }

    companion object{
        var TAG: String = "ChatFragment"
    }

}
