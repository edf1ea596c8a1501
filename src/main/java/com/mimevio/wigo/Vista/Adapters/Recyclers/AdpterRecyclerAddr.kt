/*
 * Shows saved addresses in a list, one row each, with a title, a one-line street, number and
 * neighbourhood text, and an icon picked from the address type. Each bound row keeps its
 * AddrAddModel in the row view's tag. The click handler set up in ViewHolder reads that tag and
 * passes the model to listener.saveAddr. setList swaps the backing list and redraws every row.
 */
package com.mimevio.wigo.Vista.Adapters.Recyclers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mimevio.wigo.Negocio.Interfaces.IListenerAddAddr
import com.mimevio.wigo.Negocio.Modelos.AddrAddModel
import com.mimevio.wigo.R
import com.squareup.picasso.Picasso

/**
 * listAddrs is the starting list; init points listGlobal at that same list object, and the adapter
 * always reads rows from listGlobal.
 */
class AdpterRecyclerAddr(val listAddrs:List<AddrAddModel>, val context: Context, val listener: IListenerAddAddr) : RecyclerView.Adapter<AdpterRecyclerAddr.ViewHolder>(){

    var listGlobal : List<AddrAddModel>

    init {
        this.listGlobal = listAddrs
    }
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val addModel : AddrAddModel = listGlobal[position]
        // "Recurrentes" entries use the street as the title; every other type shows its nombre.
        if(addModel.tipo == "Recurrentes"){
            viewHolder.tvTitle.text = addModel.calle
        }else {
            viewHolder.tvTitle.text = addModel.nombre
        }
        // Each part is trimmed and joined with single spaces, e.g. calle " Reforma", no_ext "12 ",
        // colonia "Centro" gives "Reforma 12 Centro".
        viewHolder.tvContent.text = "${addModel.calle.trim()} ${addModel.no_ext.trim()} ${addModel.colonia.trim()}"
        // The click handler reads this tag, so every bind overwrites it with the current row's
        // model, and a recycled holder sends the right address.
        viewHolder.vista.tag = addModel
        // The icon is chosen by exact match on tipo, and any other value gets the add-location
        // icon; each call uses the same drawable as its own placeholder.
        if (addModel.tipo == "Casa"){
            Picasso.with(context).load(R.drawable.ic_home_white).placeholder(R.drawable.ic_home_white).into(viewHolder.ivImage)

        } else if (addModel.tipo == "Trabajo"){
            Picasso.with(context).load(R.drawable.ic_work_white).placeholder(R.drawable.ic_work_white).into(viewHolder.ivImage)

        } else if (addModel.tipo == "Recurrentes"){
            Picasso.with(context).load(R.drawable.ic_watch_later_white).placeholder(R.drawable.ic_watch_later_white).into(viewHolder.ivImage)

        }else{
            Picasso.with(context).load(R.drawable.ic_add_location_add).placeholder(R.drawable.ic_add_location_add).into(viewHolder.ivImage)

        }
    }

    /**
     * The adapter keeps the given list itself, so notifyDataSetChanged is what makes all rows
     * rebind against it.
     */
    fun setList(addrs: List<AddrAddModel>){
        this.listGlobal = addrs
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_item_list_addr, parent, false)


        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return listGlobal?.size ?: 0
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        var tvTitle : TextView
        var tvContent : TextView
        var vista : View
        var ivImage: ImageView




        init {
            this.tvTitle = itemView.findViewById(R.id.tv_text_title)
            this.tvContent = itemView.findViewById(R.id.tv_content_title)
            this.vista = itemView
            this.ivImage = itemView.findViewById(R.id.iv_image_type)

            // The listener is attached once per holder in init and reads the tag only at click
            // time, so it follows whatever row was bound last.
            this.vista.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {

                    listener.saveAddr(this@ViewHolder.vista.tag as AddrAddModel)
                }

            })



        }

    }

}
