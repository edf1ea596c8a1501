/*
 * Shows cancellation reasons as a single-choice list and records the chosen reason on the shared
 * ServicePresenter. onBindViewHolder writes each row's position into its view tag and its
 * ReasonsModelResponse into the TextView tag. The click listener set in the ViewHolder uses both
 * tags to mark one reason. The selection lives in the models' isSelected flags, so the passed-in
 * list is changed in place and the backgrounds follow it on the next bind.
 */
package com.mimevio.wigo.Vista.Adapters.Recyclers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Servicios.Modelos.ReasonsModelResponse

class AdapterRecyclerReasons(val listReasons: List<ReasonsModelResponse>?, val context: Context ) :
    RecyclerView.Adapter<AdapterRecyclerReasons.ViewHolder>() {

    internal var presenter: ServicePresenter? = ServicePresenter.getInstance()

    inner class ViewHolder(vista: View) : RecyclerView.ViewHolder(vista) {
        internal var tvReason: TextView = vista.findViewById(R.id.tv_text_calcel)
        internal var vista: View = vista

        init {
            // A tap clears every flag, sets the tapped one and rebinds all rows. For example, with
            // three reasons, tapping the second leaves only index 1 selected and highlighted.
            vista.setOnClickListener (View.OnClickListener {
                for (i in 0 until listReasons!!.size){
                    listReasons[i].isSelected = false
                }
                listReasons[this.vista.tag as Int].isSelected = true
                notifyDataSetChanged()
                if (presenter!=null){
                    // The presenter keeps the tapped reason object as the current choice. With no
                    // presenter, only the highlight changes.
                    presenter!!.calcelSelected = tvReason.tag as ReasonsModelResponse
                }
            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_item_cancelation, parent, false
        )
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var response = listReasons!![position]
        if (response!=null){
            holder.tvReason.text = response.nombre
            holder.vista.tag = position
            holder.tvReason.tag=response
            // Selected rows get wigoColorTransparent and the others get colorWhite, so every bind
            // resets the background of a recycled row.
            if (response.isSelected) holder.vista.setBackgroundColor(context.resources.getColor (R.color.wigoColorTransparent)) else holder.vista.setBackgroundColor(context.resources.getColor (R.color.colorWhite))
        }
    }

    override fun getItemCount(): Int {
        // A null list shows no rows.
        return if (listReasons != null) listReasons.size else 0
    }
}
