/*
 * Shows a web page in a WebView with JavaScript enabled and hides a loading bar when the page
 * finishes. Setup runs only on the first onCreateView call. Later calls return the cached view, so
 * the analytics event is logged and the page requested once per fragment instance.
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

import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.mimevio.wigo.R

class PrivacityFragment : Fragment() {

    /**
     * Cached root view: once it is non-null, onCreateView skips all setup and returns it as is.
     */
    internal var vista: View? = null

    internal var pbLoading: ProgressBar? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        if(vista == null) {
            Firebase.analytics.logEvent("Privacidad", ParametersBuilder().bundle)

            vista = inflater.inflate(R.layout.layout_webview_about, container, false)
            val webView: WebView? = vista?.findViewById(R.id.vw_web_about)
            webView?.settings?.javaScriptEnabled = true
            pbLoading = vista?.findViewById(R.id.pb_progress_webview)

            webView?.webViewClient = object : WebViewClient() {

                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)

                    // This runs after every finished load, including navigation inside the page.
                    // Nothing here shows the bar again.
                    pbLoading?.visibility = View.GONE
                }
            }

            webView?.loadUrl("https://rideapp.example/aviso-de-privacidad")
        }

        return vista
    }

}
