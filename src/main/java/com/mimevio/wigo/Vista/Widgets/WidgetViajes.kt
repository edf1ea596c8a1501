/*
 * Home-screen widget provider that labels each widget with a saved address and, when tapped, opens
 * the app with that address recorded. WidgetViajesConfigureActivity stores each widget's address
 * as JSON, keyed by widget id. onUpdate reads that entry for the label and attaches a click
 * broadcast whose action is the widget id. The broadcast comes back to onReceive, which turns the
 * action into an id, reloads the address and writes it to PreferencesManager before starting the
 * launch activity.
 */
package com.mimevio.wigo.Vista.Widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import com.google.gson.Gson
import com.mimevio.wigo.Negocio.Modelos.AddrAddModel
import com.mimevio.wigo.Persistencia.Preferencias.PreferencesManager
import com.mimevio.wigo.R

/**
 * Implementation of App Widget functionality.
 */
class WidgetViajes : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val N = appWidgetIds.size
        val gson = Gson()
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (i in 0 until N) {
            val appWidgetId = appWidgetIds[i]
            val widgetText = WidgetViajesConfigureActivity.loadTitlePref(context, appWidgetId)
            // Construct the RemoteViews object
            val views = RemoteViews(context.packageName, R.layout.widget_viajes)
            var addr: AddrAddModel?
            if (widgetText!=null &&!widgetText.equals("EXAMPLE")){
                addr = gson.fromJson(widgetText,AddrAddModel::class.java)
                if(addr!=null){
                    views.setTextViewText(R.id.app_widget_data,addr.nombre)

                }
            }else{
                views.setTextViewText(R.id.app_widget_data,"Viaje")
            }
            // The tap sends a broadcast to this provider whose action is the widget id, so id 17
            // gives action "17", which onReceive reads back.
            views.setOnClickPendingIntent(R.id.appwidget_text,getPendingSelfIntent(context,appWidgetIds[i].toString()))
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // When the user deletes the widget, delete the preference associated with it.
        for (appWidgetId in appWidgetIds) {
            // Removing each entry keeps the preferences file free of addresses for deleted
            // widgets.
            WidgetViajesConfigureActivity.deleteTitlePref(context, appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {
    }

    override fun onDisabled(context: Context) {
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // super dispatches the standard widget broadcasts to onUpdate and onDeleted; their actions
        // are not numeric, so toIntOrNull yields null and nothing else runs.
        super.onReceive(context, intent)
        try {
            val remoteViews =  RemoteViews(context?.packageName, R.layout.widget_viajes)
            val widgetId =  intent?.action?.toIntOrNull()
            if(widgetId!=null){
                var widgetText: String? = WidgetViajesConfigureActivity.loadTitlePref(context!!, widgetId)
                val gson = Gson()
                var addr: AddrAddModel? = null
                // A stored value that is not valid JSON is treated as missing
                try {
                    addr = gson.fromJson(widgetText,AddrAddModel::class.java)
                } catch (e: Exception) {
                    widgetText = null
                }
                if (widgetText!=null && addr!=null){
                    remoteViews.setTextViewText(R.id.app_widget_data,addr.nombre)
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    appWidgetManager?.updateAppWidget(widgetId, remoteViews)
                    // setWidgetId receives the address JSON string, not the numeric widget id.
                    PreferencesManager.getInstance(context).setWidget(true)
                    PreferencesManager.getInstance(context).setWidgetId(widgetText)
                    var packageManager = context.packageManager
                    val launchIntent = packageManager?.getLaunchIntentForPackage("com.mimevio.wigo")
                    if (launchIntent != null) {
                        context.startActivity(launchIntent)
                    }
                }
            }

        }catch (e:Exception){

        }
    }

    companion object {

        internal fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager,
                                     appWidgetId: Int) {
        }

    }

    /**
     * All widgets share request code 0; their PendingIntents stay distinct because Intent matching
     * compares the action.
     */
    protected fun getPendingSelfIntent(context: Context,action:String):PendingIntent {
        val intent = Intent(context, javaClass)
        intent.setAction(action)
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    }
}
