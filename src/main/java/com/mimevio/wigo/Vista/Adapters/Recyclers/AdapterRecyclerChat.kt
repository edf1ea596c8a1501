/*
 * Shows chat messages in a RecyclerView using two bubble layouts, chosen per item from its
 * esDeChofer value. The list given to the constructor or to setList is reversed in place. The
 * display order is therefore the opposite of the order the caller passed, and the caller's own
 * list object is changed as well. ViewHolderRight sets a date-dependent icon and loads the
 * logged-in user's profile picture when the user has an fid. ViewHolderLeft sets only text and
 * date.
 */
package com.mimevio.wigo.Vista.Adapters.Recyclers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Servicios.Modelos.ChatItemModel
import com.squareup.picasso.Picasso

import java.util.Collections

class AdapterRecyclerChat(val listChat: List<ChatItemModel>?, val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This is the backing list for counts and binding. init reverses this same list object, so it
     * already holds the reversed order.
     */
    var listGlobal: List<ChatItemModel>? = listChat


    fun getList(): List<ChatItemModel>? {

        return listGlobal
    }

    /**
     * Example: messages [m1, m2, m3] are displayed as m3, m2, m1.
     */
    init {
        Collections.reverse(listChat)
    }

    /**
     * Reverses the passed list in place and redraws every row. Passing back the list returned by
     * getList would reverse it again and restore the caller's original order.
     */
    fun setList(listChat: List<ChatItemModel>?) {
        this.listGlobal = listChat
        Collections.reverse(listGlobal)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // View types come from getItemViewType. 0 gives the right-hand layout, 1 gives the
        // left-hand one, and any other value falls back to the right-hand layout.
        when (viewType) {
            0 -> {

                val view = LayoutInflater.from(context).inflate(R.layout.layout_item_chat_right, parent, false)
                return ViewHolderRight(view)

            }

            1 -> {

                val view = LayoutInflater.from(context).inflate(R.layout.layout_item_chat_left, parent, false)
                return ViewHolderLeft(view)

            }

            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.layout_item_chat_right, parent, false)
                return ViewHolderRight(view)
            }
        }

    }

    override fun getItemViewType(position: Int): Int {
        // The raw esDeChofer value is used as the view type, so it must be non-null for every
        // item. For example, a value of 1 routes the item to ViewHolderLeft.
        return listGlobal?.get(position)?.esDeChofer!!
    }

    override fun getItemCount(): Int {
        return listGlobal?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val model = listGlobal?.get(position)

        // A null entry skips binding, leaving the holder's previous contents in place.
        if (model != null) {

            when (holder) {
                is ViewHolderRight -> {

                    with(holder) {

                        tvText.text = model.mensaje
                        // The icon appears only when fechaRegistro is present and non-empty; a
                        // missing or empty date hides it.
                        if (model.fechaRegistro != null && model.fechaRegistro != "")
                            ivView.visibility = View.VISIBLE
                        else
                            ivView.visibility = View.GONE

                        tvDate.text = model.fechaRegistro

                    }
                }
                is ViewHolderLeft -> {

                    with(holder) {

                        tvText.text = model.mensaje
                        // Left bubbles have no date-dependent icon, so only text and date are set.
                        tvDate.text = model.fechaRegistro

                    }

                }

            }
        }
    }

    open inner class ViewHolderRight(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var tvText: TextView = itemView.findViewById(R.id.tv_text_chat_right)

        var tvDate: TextView = itemView.findViewById(R.id.tv_date_chat_right)

        var ivImage: ImageView = itemView.findViewById(R.id.iv_image_person_right)

        var ivView: ImageView = itemView.findViewById(R.id.iv_image_view_right)

        /**
         * This runs once per created holder, not per bind, so the picture reflects the user
         * returned by getUser when the holder was made.
         */
        init {

            val user = LoginPresenter.getInstance().getUser(context)

            // Without an fid, the picture view keeps its layout default.
            if(user.fid != null && user.fid != ""){

                // The fid is placed into a remote profile-picture address that requests the large
                // size, and Picasso loads the result into ivImage.
                val path = String.format("https://graph.facebook.com/%s/picture?type=large", user.fid)

                Picasso.with(context).load(path).into(ivImage)

            }
        }
    }

    open inner class ViewHolderLeft(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var tvText: TextView = itemView.findViewById(R.id.tv_text_chat_left)

        var tvDate: TextView = itemView.findViewById(R.id.tv_date_chat_left)

        var ivImage: ImageView = itemView.findViewById(R.id.iv_image_person_left)
    }
}
