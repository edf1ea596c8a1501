/*
 * Configuration screen that the widget host opens when a WidgetViajes widget is placed. It starts
 * with a cancelled result, asks AddrPresenter for the signed-in user's favorite addresses with
 * itself as the IDatasAddr receiver, and reads the widget id from the launch extras. The
 * AdpterRecyclerAddr list gets this activity as its listener, so a chosen address reaches
 * saveAddr, which stores it as JSON, redraws the widget and confirms placement. WidgetViajes uses the same companion
 * preference helpers.
 */
package com.mimevio.wigo.Vista.Widgets

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.mimevio.wigo.Negocio.Interfaces.IListenerAddAddr
import com.mimevio.wigo.Negocio.Modelos.AddrAddModel
import com.mimevio.wigo.Negocio.Presentadores.AddrPresenter
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Vista.Adapters.Recyclers.AdpterRecyclerAddr
import com.mimevio.wigo.Vista.Interfaces.IDatasAddr

/**
 * The configuration screen for the [WidgetViajes] AppWidget.
 */
class WidgetViajesConfigureActivity : Activity(),IDatasAddr, IListenerAddAddr {
    /**
     * Stays INVALID_APPWIDGET_ID unless the launch extras carry an id.
     */
    internal var mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    internal var rvAddrs: RecyclerView? = null
    internal var btnAdd: Button? = null
    internal var llContent: LinearLayout? = null

    /**
     * RESULT_OK with EXTRA_APPWIDGET_ID tells the host to keep the widget; the widget is redrawn
     * here, so WidgetViajes reads the stored preference for its label and tap action.
     */
    override fun saveAddr(addr: AddrAddModel) {
        val gson = Gson()
        saveTitlePref(this@WidgetViajesConfigureActivity, mAppWidgetId, gson.toJson(addr))
        WidgetViajes().onUpdate(this, AppWidgetManager.getInstance(this), intArrayOf(mAppWidgetId))
        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId)
        setResult(RESULT_OK, resultValue)
        finish()
    }

    override fun successAddrs(addrs: List<AddrAddModel>) {
        // A non-empty list hides the llContent placeholder and fills the recycler; an empty one
        // shows the placeholder and a toast.
        if(addrs.size>0){
            llContent?.visibility = View.GONE
            rvAddrs?.adapter = AdpterRecyclerAddr(addrs,this,this)
            rvAddrs?.layoutManager = LinearLayoutManager(this)

        }else{
            llContent?.visibility = View.VISIBLE
            Toast.makeText(this,"No tienes direcciones guardadas",Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The message code is ignored, so a failure looks the same as having no saved addresses.
     */
    override fun failAddrs(message: Int) {
        llContent?.visibility = View.VISIBLE
        Toast.makeText(this,"No tienes direcciones guardadas",Toast.LENGTH_LONG).show()
    }

    internal var mOnClickListener: View.OnClickListener = View.OnClickListener {
    }

    public override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED)

        setContentView(R.layout.widget_viajes_configure)
        rvAddrs = findViewById(R.id.rv_recycler_datos_widget)
        llContent = findViewById(R.id.ll_content_widget)
        // This request is sent before the widget id is read, and it uses the phone of the user
        // that LoginPresenter returns.
        AddrPresenter.getInstance().getAddrFavs(LoginPresenter.getInstance().getUser(this).telefono,this)

        // Find the widget id from the intent.
        val intent = intent
        val extras = intent.extras
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

    }

    companion object {

        private val PREFS_NAME = "com.mimevio.wigo.Vista.Widgets.WidgetViajes"
        /**
         * Each widget gets one entry, so id 42 is stored under "appwidget_42".
         */
        private const val PREF_PREFIX_KEY = "appwidget_"

        // Write the text to the SharedPreferences object for this widget
        internal fun saveTitlePref(context: Context, appWidgetId: Int, text: String) {
            // apply writes to disk asynchronously, while reads in this
            // process already see the new value.
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            prefs.putString(PREF_PREFIX_KEY + appWidgetId, text)
            prefs.apply()
        }

        // Read the text from the SharedPreferences object for this widget.
        // If there is no preference saved, get the default from a resource
        internal fun loadTitlePref(context: Context, appWidgetId: Int): String {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val titleValue = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null)
            // A missing entry falls back to the appwidget_text resource, so callers get a String
            // that may be that default rather than stored JSON.
            return if (titleValue != null) {
                titleValue
            } else {
                context.getString(R.string.appwidget_text)
            }
        }

        internal fun deleteTitlePref(context: Context, appWidgetId: Int) {
            // Called from WidgetViajes.onDeleted for each removed widget.
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            prefs.remove(PREF_PREFIX_KEY + appWidgetId)
            prefs.apply()
        }
    }
}
