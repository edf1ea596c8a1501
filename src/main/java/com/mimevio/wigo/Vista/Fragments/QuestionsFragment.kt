/*
 * Shows the help page in a WebView with JavaScript enabled and hides a loading bar when it
 * finishes. The view is built only when vista is still null. Repeat onCreateView calls reuse it,
 * so the "FAQ" analytics event and the page load each happen once per fragment instance.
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

class QuestionsFragment : Fragment() {

    /**
     * Holds the inflated layout across onCreateView calls. Its nullness is the only guard against
     * rebuilding.
     */
    internal var vista: View? = null

    internal var pbLoading: ProgressBar? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        if(vista == null) {
            vista = inflater.inflate(R.layout.layout_webview_about, container, false)

            Firebase.analytics.logEvent("FAQ", ParametersBuilder().bundle)

            val webView: WebView? = vista?.findViewById(R.id.vw_web_about)
            webView?.settings?.javaScriptEnabled = true
            pbLoading = vista?.findViewById(R.id.pb_progress_webview)

            webView?.webViewClient = object : WebViewClient() {

                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)

                    // This fires for every completed load, including links followed inside the
                    // page. The bar is never made visible again here.
                    pbLoading?.visibility = View.GONE
                }
            }

            webView?.loadUrl("https://rideapp.example/como-usar-la-app/")
        }

        return vista
    }

}
