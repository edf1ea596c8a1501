/*
 * Shows the terms and conditions page in a WebView with JavaScript enabled. A progress bar stays
 * visible until the page finishes loading, and an analytics event is logged the first time the
 * view is built.
 */
package com.mimevio.wigo.Vista.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.fragment.app.Fragment

import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.mimevio.wigo.R

class ConditionsFragment : Fragment() {


    companion object {
        var TAG = "ConditionsFragment"
    }

    internal  var pbLoading : ProgressBar? = null
    internal var vista : View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Builds and loads the page only once per instance; later calls reuse the cached view
        // without reloading it.
        if (vista == null) {
            Firebase.analytics.logEvent("TerminosYCondiciones",  Bundle())
            vista = inflater.inflate(R.layout.layout_webview_about, container, false)
            val webView: WebView? = vista?.findViewById(R.id.vw_web_about)
            pbLoading = vista?.findViewById(R.id.pb_progress_webview)
            webView?.settings?.javaScriptEnabled = true
            webView?.webViewClient = object : WebViewClient(){
                // Fires when loading ends, and also after an error page, so the spinner never
                // stays up forever.
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    pbLoading?.visibility = View.GONE
                }
            }
            webView?.loadUrl("https://app.example/terminos-y-condiciones")
        }
        return vista
    }



}
