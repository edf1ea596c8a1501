/*
 * Shows the streets found by the street search as rows reading "street, neighbourhood". A tapped
 * row makes its point the destination (home) or the pickup (destination mode), hands the point and
 * the street name to the owning StreetDialogFragment through goToDirection, and closes the dialog.
 */
package com.mimevio.wigo.Vista.Adapters.Recyclers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mimevio.wigo.Negocio.Modelos.GeoCoordinatehere
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Servicios.Modelos.StreetModelResponse
import com.mimevio.wigo.Vista.DialogFragments.StreetDialogFragment

/**
 * The adapter only reads listaCalles, so a null list shows no rows; dialogo is the
 * StreetDialogFragment that receives the chosen street and is closed after the tap.
 */
class AdapterRecyclerStreets(internal var listaCalles: List<StreetModelResponse>?,
                             internal var context: Context?, internal var dialogo: StreetDialogFragment?)
    : RecyclerView.Adapter<AdapterRecyclerStreets.ViewHolder>() {

    /**
     * The shared presenter's isDestination flag decides, at tap time, whether the tapped street
     * sets the selected point or the destination point.
     */
    internal var presenter: ServicePresenter? = ServicePresenter.getInstance()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_item_street, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return listaCalles?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = listaCalles?.get(position)
        if (model != null) {
            holder.tvNombre.text = context?.getString(R.string.direccion, model.calle, model.colonia)
            // The street is kept as the row view's tag, so the listener set once per holder reads
            // the street bound most recently; a null model leaves the previous tag in place.
            holder.vista.tag = model
        }
    }

    inner class ViewHolder(vista: View) : RecyclerView.ViewHolder(vista) {
        internal var vista: View = vista
        internal var tvNombre: TextView = vista.findViewById(R.id.tv_name_street)

        init {
            this.vista.setOnClickListener {
                // The cast expects onBindViewHolder to have set a StreetModelResponse tag before
                // any tap.
                val street = this.vista.tag as StreetModelResponse
                val latLng = GeoCoordinatehere(street.latitud, street.longitud)
                // When presenter is null the comparison is false, but the else branch's safe call
                // then does nothing too, so neither point is set.
                if (presenter?.isDestination() == true) {
                    presenter?.setLatLngSelected(latLng)
                } else {
                    presenter?.setLatLngDestination(latLng)
                }
                // The dialog receives the point and street name first and is dismissed only after
                // that.
                dialogo?.goToDirection(latLng, street.calle)
                dialogo?.dismiss()
            }
        }
    }
}
