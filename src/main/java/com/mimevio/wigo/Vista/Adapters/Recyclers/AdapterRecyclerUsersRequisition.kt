/*
 * Lists pending UserPartnerModel requests showing nombre, fecha and cliente, each with a reject
 * icon and an accept icon. On bind, the row's model is stored in its item view's tag. Both icon
 * listeners are registered once per ViewHolder and read that tag when tapped. They then call
 * BussinessPresenter's rechazaPeticionUsuarioConvenio or aceptaPeticionUsuarioConvenio with the
 * row's cliente, the logged-in user's telefono from LoginPresenter, and the adapter's IDeleteData
 * listener. setList replaces the whole list and redraws.
 */
package com.mimevio.wigo.Vista.Adapters.Recyclers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mimevio.wigo.Negocio.Modelos.UserPartnerModel
import com.mimevio.wigo.Negocio.Presentadores.BussinessPresenter
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Vista.Interfaces.IDeleteData

class AdapterRecyclerUsersRequisition(
    val listUsers: List<UserPartnerModel>,
    val context: Context, val listener: IDeleteData
) : RecyclerView.Adapter<AdapterRecyclerUsersRequisition.ViewHolder>() {

    /**
     * This is the list that binding and getItemCount use; setList overwrites it, so the
     * constructor's listUsers only seeds the first display.
     */
    var listGlobal: List<UserPartnerModel> = listUsers
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val model = listGlobal.get(position)

        if (model != null) {

            holder.tvName.text = model.nombre.toString()
            holder.tvFecha.text = model.Fecha
            holder.tvPhone.text = model.cliente.toString()

            // Both click handlers depend on this tag to learn which request the row shows, so it
            // is reset on every bind.
            holder.vista.tag = model
        }
    }

    /*
    * Agrega una nueva lista a el recycler*/
    fun setList(users : List<UserPartnerModel>){
        // The list is swapped as a whole, and notifyDataSetChanged forces a full rebind and
        // recount, since no per-item change is reported.
        listGlobal = users
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.layout_users_partners_requisition_send, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return listGlobal.size
    }

    open inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var vista = itemView
        var tvName: TextView = itemView.findViewById(R.id.tv_name_user)
        var tvFecha: TextView = itemView.findViewById(R.id.tv_start_user)
        var tvPhone: TextView = itemView.findViewById(R.id.tv_phone_user)
        var ivDelete: ImageView = itemView.findViewById(R.id.iv_image_delete)
        var ivAccepted: ImageView = itemView.findViewById(R.id.iv_image_acepted)

        init {
            // Reject and accept differ only in the presenter method they call. Both receive the
            // same cliente, telefono and listener arguments.
            ivDelete.setOnClickListener{
                val  model = vista.tag as UserPartnerModel
                BussinessPresenter.getInstance().rechazaPeticionUsuarioConvenio(model.cliente, LoginPresenter.getInstance().user.telefono,listener)
            }
            ivAccepted.setOnClickListener{
                val  model = vista.tag as UserPartnerModel
                BussinessPresenter.getInstance().aceptaPeticionUsuarioConvenio(model.cliente, LoginPresenter.getInstance().user.telefono,listener)
            }
        }
    }
}
