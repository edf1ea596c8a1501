/*
 * Shows a fingerprint prompt that callers close with fingerPrintActive on success, or update with
 * fingerPrintError to show a message in dark red while the dialog stays open.
 */
package com.mimevio.wigo.Vista.DialogFragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.mimevio.wigo.R

class FingePrintDialog: DialogFragment() {

    companion object{
        var TAG: String = "FingerPrintDialog"
    }

    var vista: View? = null
    var tvText: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        vista = inflater.inflate(R.layout.dialog_fingerprint, container, false)
        tvText = vista?.findViewById(R.id.tv_text_data)
        // Overrides whatever text the layout declares, so the prompt starts blank on every
        // inflation.
        tvText?.text = ""
        return vista
    }


    fun fingerPrintActive(){
        dismiss()
    }


    fun fingerPrintError(message: String){
        tvText?.text = message
        tvText?.setTextColor(resources.getColor(android.R.color.holo_red_dark))
    }

}
