/*
 * Shows a one-button notice whose title, message and button label come from the arguments bundle
 * under the keys titlePush, messagePush and buttonPush. The view is built once and cached in
 * vista, and pressing the button only dismisses the dialog.
 */
package com.mimevio.wigo.Vista.DialogFragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import com.mimevio.wigo.R

class PushNotificationDialogFragment:DialogFragment(), View.OnClickListener{

    companion object{
        var TAG: String = "PushNotificationDialogFragment"
    }

    internal var vista: View? = null
    internal var tvTitle: TextView? = null
    internal var tvMessage: TextView? = null
    internal var btnAccept: Button? = null
    /**
     * title and buttonText hold string resource ids, not text, and are passed to setText as ids.
     */
    internal var title: Int = 0
    internal var buttonText: Int = 0
    internal var message: String? = null

    //Este es solo de avisar, acepta únicamente

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if(vista == null){
            vista = inflater.inflate(R.layout.dialog_push_notification, container, false)
            Firebase.analytics.logEvent("PushNotification") {}
            // The title bar is removed here, before the dialog's content is set, because a window
            // feature has to be requested before that point.
            dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
            tvTitle = vista?.findViewById(R.id.tv_title_push)
            tvMessage = vista?.findViewById(R.id.tv_text_push)
            btnAccept = vista?.findViewById(R.id.btn_button_close_push)
            // The fallback resources apply only when no arguments bundle was set at all; a missing
            // message becomes an empty string.
            title = arguments?.getInt("titlePush") ?: R.string.title_alert_fail
            buttonText = arguments?.getInt("buttonPush") ?: R.string.error_general
            message = arguments?.getString("messagePush") ?: ""
            tvTitle?.setText(title)
            tvMessage?.setText(message)
            btnAccept?.setText(buttonText)
            btnAccept?.setOnClickListener(this)
        }
        return vista
    }


    override fun onClick(v: View) {
        try{
            dismiss()
        }catch (e: Exception){
            Log.e("PushNotificationDialogF", "Error en onClick: ${e.message}")
        }
    }
}
