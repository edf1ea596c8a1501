/*
 * Shows a fixed web page inside a WebView, with JavaScript enabled, and hides a progress bar once
 * the page has loaded. The inflated view is kept in vista. Later onCreateView calls on the same
 * instance return that view instead of inflating it again, reloading the page or logging a second
 * "Empresa" analytics event.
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

class EnterpriseFragment : Fragment() {

    internal var vista: View? = null
    internal var pbLoading: ProgressBar? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Only the first call does this work. After that, the cached view is returned as it is.
        if (vista == null) {

            val analytics = Firebase.analytics
            // The event is logged with an empty parameter bundle.
            val bundle = ParametersBuilder().bundle
            analytics.logEvent("Empresa",bundle)

            vista = inflater.inflate(R.layout.layout_webview_about, container, false)
            val vwWebView = vista?.findViewById<WebView>(R.id.vw_web_about)

            vwWebView?.settings?.javaScriptEnabled = true
            pbLoading = vista?.findViewById(R.id.pb_progress_webview)

            // The progress bar stays visible until onPageFinished fires for a load.
            vwWebView?.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    pbLoading?.visibility = View.GONE
                }
            }

            vwWebView?.loadUrl("https://enterprise.example/lineas-de-negocio/app/")
        }
        return vista
    }
}
