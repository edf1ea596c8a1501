/*
 * Promotions screen opened from the drawer. Nothing supplies promotions, so it shows a toolbar
 * with an up arrow and a fixed text saying there are none right now.
 */
package com.mimevio.wigo.Vista.Fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.mimevio.wigo.R

/**
 * Holds only its inflated view and toolbar; no data is loaded or refreshed.
 */
class PromosFragment : Fragment() {

    internal var vista: View? = null
    internal var toolbar: Toolbar? = null

    companion object {
        /**
         * TAG labels the error log written when the analytics call fails.
         */
        var TAG = "PromosFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        vista = inflater.inflate(R.layout.fragment_promos, container, false)
        // The analytics call is wrapped so a Firebase failure is only logged and the screen still
        // opens.
        try {
            Firebase.analytics.logEvent("Promociones", ParametersBuilder().bundle)
        } catch (e: Exception) {
            Log.e(TAG, "Error en logEvent: " + e.message)
        }
        toolbar = vista?.findViewById(R.id.toolbar_general)
        // The cast throws ClassCastException unless the host activity is an AppCompatActivity.
        val activity = activity as AppCompatActivity
        activity.setSupportActionBar(toolbar)
        // The !! relies on setSupportActionBar having just installed the toolbar, so
        // supportActionBar is not null here.
        activity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        activity.supportActionBar!!.setTitle(R.string.title_promos)
        return vista
    }
}
