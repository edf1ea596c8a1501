/*
 * Lists scheduled future trips, one row per FutureTravelsModel with origin, destination and
 * boarding time, plus a cancel button. Each ViewHolder wires its cancel button once, when it is
 * created. onBindViewHolder later stores the bound trip in the row view's tag, and the click
 * handler reads that tag, so a recycled row acts on the trip it currently shows. Confirming the
 * dialog passes the reservation id and the ICancelService listener to the shared ServicePresenter
 * instance.
 */
package com.mimevio.wigo.Vista.Adapters.Recyclers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.mimevio.wigo.Negocio.Modelos.FutureTravelsModel
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Vista.Interfaces.ICancelService

class AdapterRecyclerPrograming(val listTravels: List<FutureTravelsModel>, val context: Context,val listener: ICancelService) : RecyclerView.Adapter<AdapterRecyclerPrograming.ViewHolder>() {

    var listGlobal:List<FutureTravelsModel> = listTravels

    open inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvInicio: TextView = itemView.findViewById(R.id.tv_start_service)
        var tvFin: TextView = itemView.findViewById(R.id.tv_end_service)
        var tvFecha: TextView = itemView.findViewById(R.id.tv_hour_service)
        /**
         * Kept so that binding can tag the whole row and the click handler can read that tag back.
         */
        var vista = itemView
        var btnCancel: Button = itemView.findViewById(R.id.btn_cancel_data)

        init{

            btnCancel?.let {
                it.setOnClickListener {
                    // A confirmation dialog comes first. Only the accept button reaches the
                    // presenter, and the cancel button just dismisses the dialog.
                    AlertDialog.Builder(context, R.style.Theme_Alert_Default)
                        .setTitle(R.string.text_alert_general)
                        .setMessage(R.string.cancel_success_validation)
                        .setPositiveButton(R.string.text_accept) { _, _ -> ServicePresenter.getInstance().cancelServicePre(
                            (vista.tag as FutureTravelsModel).ID_Reserva,listener)
                        }
                        .setNegativeButton(R.string.text_cancel) { dialog, _ -> dialog.dismiss() }
                        .show()
                }

            }

        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        listGlobal?.get(position)?.let {
            holder.tvFin.text = it.ColoniaDestino
            holder.tvInicio.text = it.ColoniaOrigen
            holder.tvFecha.text = it.FechaAbordo
            // Must be set on every bind because the cancel handler finds the trip through this
            // tag, not through the adapter position.
            holder.vista.tag = it
        }
    }

    /**
     * Replaces the list that drives both the count and binding, then rebinds all rows.
     */
    fun setList(listTravles: List<FutureTravelsModel>) {
        listGlobal = listTravles
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_future_travels, parent, false
        )
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return if (listGlobal != null) listGlobal.size else 0
    }
}
