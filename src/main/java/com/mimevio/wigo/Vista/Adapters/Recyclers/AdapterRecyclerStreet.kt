/*
 * Shows a list of PhonesModel entries as rows reading "phone - name" and hands the phone of a
 * tapped row to the owning PhonesDialogFragment through selectPhone. Binding stores each row's
 * phone in its item view's tag. The click listener is set once per ViewHolder and reads that tag
 * when the row is tapped, so a recycled row always reports the phone it currently shows.
 */
package com.mimevio.wigo.Vista.Adapters.Recyclers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mimevio.wigo.Negocio.Modelos.PhonesModel
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Vista.DialogFragments.PhonesDialogFragment

/**
 * Adaptador para mostrar la lista de calles
 *
 */
class AdapterRecyclerStreet(internal var listaTelefonos: List<PhonesModel>?,
                            internal var context: Context?, internal var dialogo: PhonesDialogFragment?)
    : RecyclerView.Adapter<AdapterRecyclerStreet.ViewHolder>() {

    internal var presenter: ServicePresenter? = ServicePresenter.getInstance()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_item_street, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return listaTelefonos?.size!!
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model= listaTelefonos?.get(position)
        if (model != null) {
            // Builds the row label from phone then name. For example, phone "5551234" and name
            // "Centro" display as "5551234 - Centro".
            holder.tvNombre.setText(model.phone + " - " + model.name)
            // The click listener in ViewHolder reads this tag, so it must be refreshed on every
            // bind to keep taps matched to the visible item.
            holder.vista.tag = model.phone
        }
    }

    inner class ViewHolder(vista: View) : RecyclerView.ViewHolder(vista) {
        internal var vista: View
        internal var tvNombre: TextView

        init {
            this.vista = vista
            tvNombre = vista.findViewById(R.id.tv_name_street)
            // The listener is attached only once, when the holder is created. It reads the tag at
            // click time rather than capturing a model, so it stays correct as the holder is
            // rebound to other positions.
            this.vista.setOnClickListener {
                dialogo?.selectPhone(this.vista.tag as String)
            }

        }
    }
}
