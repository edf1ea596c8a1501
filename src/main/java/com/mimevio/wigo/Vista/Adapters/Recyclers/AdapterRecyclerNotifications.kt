/*
 * Lists notifications in a RecyclerView, each layout_notifications row showing a title, text, date
 * and a star icon. getItemCount sizes the list from listGlobal, and onBindViewHolder reads rows
 * by position from it too. setList stores a new list in listGlobal and calls notifyDataSetChanged
 * so that every visible row is rebound.
 */
package com.mimevio.wigo.Vista.Adapters.Recyclers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mimevio.wigo.Negocio.Modelos.NotificationsModel
import com.mimevio.wigo.R

class AdapterRecyclerNotifications(val listNotifications: List<NotificationsModel>, val context: Context) : RecyclerView.Adapter<AdapterRecyclerNotifications.ViewHolder>() {

    /**
     * Starts as the constructor list and is replaced only by setList; it decides how many rows
     * exist and what each row shows.
     */
    var listGlobal:List<NotificationsModel> = listNotifications

    open inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvTitle: TextView = itemView.findViewById(R.id.tv_title_notification)
        var tvNotification: TextView = itemView.findViewById(R.id.tv_text_notification)
        var tvFecha: TextView = itemView.findViewById(R.id.tv_date_notification)
        var ivStar: ImageView = itemView.findViewById(R.id.iv_image_notifications)


    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        listGlobal[position]?.let {
            holder.tvNotification.text = it.Notificacion
            holder.tvTitle.text = it.titulo
            // Every row gets the same gold star drawable, because nothing in the model selects the
            // icon.
            holder.ivStar.setImageResource(R.drawable.ic_star_gold)
            holder.tvFecha.text = it.Fecha
        }
    }

    fun setList(listNotifications: List<NotificationsModel>) {
        listGlobal = listNotifications
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_notifications, parent, false
        )
        return ViewHolder(view)
    }

    /**
     * listGlobal has a non-null type, so the null branch never runs and the count is always the
     * list size.
     */
    override fun getItemCount(): Int {
        return if (listGlobal != null) listGlobal.size else 0
    }
}
