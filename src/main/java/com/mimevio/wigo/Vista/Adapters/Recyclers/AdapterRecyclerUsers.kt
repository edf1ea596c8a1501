/*
 * Lists UserPartnerModel rows showing nombre, fecha and cliente, each with a delete icon. On bind,
 * the row's whole model is stored in its item view's tag. The delete icon's listener is registered
 * once per ViewHolder; when tapped, it reads that tag and asks the BussinessPresenter singleton to
 * run borrarUsuario. It passes the row's cliente, the logged-in user's telefono from
 * LoginPresenter, and the IDeleteData listener handed to the adapter. setList swaps the backing
 * list wholesale and redraws every row.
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

class AdapterRecyclerUsers(
    val listUsers: List<UserPartnerModel>,
    val context: Context, val listener: IDeleteData
) : RecyclerView.Adapter<AdapterRecyclerUsers.ViewHolder>() {

    /**
     * All binding and counting read this field, not listUsers, so after setList the constructor's
     * list is no longer displayed.
     */
    var listGlobal: List<UserPartnerModel> = listUsers
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val model = listGlobal.get(position)

        if (model != null) {

            holder.tvName.text = model.nombre.toString()
            holder.tvFecha.text = model.Fecha
            holder.tvPhone.text = model.cliente.toString()

            // Keeps the bound model on the view so the delete handler can recover which user this
            // row currently represents.
            holder.vista.tag = model
        }
    }

    /*
    * Agrega una nueva lista a el recycler*/
    fun setList(users : List<UserPartnerModel>){
        // The list is replaced rather than edited in place. notifyDataSetChanged then makes
        // RecyclerView re-query the count and rebind all rows; without it, stale rows and an
        // outdated size would remain.
        listGlobal = users
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.layout_users_partners_requisition, parent, false)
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

        init {
            ivDelete.setOnClickListener{
                val  model = vista.tag as UserPartnerModel
                // The target user's telefono is read from LoginPresenter at click time, not at
                // bind time.
                BussinessPresenter.getInstance().borrarUsuario(model.cliente, LoginPresenter.getInstance().user.telefono,listener)
            }
        }
    }
}
