/*
 * Lists a user's payment methods in a RecyclerView for MethodPayFragment, showing each entry's
 * number and an icon chosen by isCard. At bind time each row stores its data in view tags. The
 * click listeners, attached once per holder, read those tags when clicked, so a recycled row
 * always acts on the item it currently shows. Tapping a row hands the model to the fragment.
 * Tapping the cancel area asks for confirmation before requesting deletion of that card.
 */
package com.mimevio.wigo.Vista.Adapters.Recyclers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Servicios.Modelos.CardsModelResponse
import com.mimevio.wigo.Vista.Fragments.MethodPayFragment

class AdapterRecyclerCards(val cardsGlobal: List<CardsModelResponse>?, val context: Context, val fragment: MethodPayFragment) : RecyclerView.Adapter<AdapterRecyclerCards.ViewHolder>() {

    /**
     * Starts as the constructor list; a null or empty list gives zero rows.
     */
    internal var cards: List<CardsModelResponse>? = cardsGlobal
    internal var presenter: ServicePresenter? = null
    internal var loginPresenter: LoginPresenter? = null

    /**
     * Swaps the list that getItemCount and onBindViewHolder read from.
     */
    fun setItems(cards: List<CardsModelResponse>) {
        this.cards = cards

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_item_card, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A null list or a null entry skips binding, so the holder keeps whatever it showed
        // before.
        val response = cards?.get(position)
        if (response != null) {
            holder.tvTextMethod.text = response.numero
            // The token id goes on the cancel view and the whole model on the row, so the
            // ViewHolder click handlers can read them back.
            holder.ivImageCancel.tag = response.idTokenTarjeta
            holder.view.tag = response
            // Only card entries show the cancel control, so entries with the money icon cannot be
            // deleted from this list.
            if (response.isCard) {
                holder.ivImageMethod.background = context.resources.getDrawable(R.drawable.ic_credit_card)
                holder.ivImageCancel.visibility = View.VISIBLE
            } else {
                holder.ivImageMethod.background = context.resources.getDrawable(R.drawable.ic_monetization_on)
                holder.ivImageCancel.visibility = View.GONE
            }
        }

    }

    override fun getItemCount(): Int {
        return cards?.size ?: 0
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {

        var tvTextMethod: TextView
        var ivImageMethod: ImageView
        var ivImageCancel: LinearLayout

        init {

            tvTextMethod = view.findViewById(R.id.tv_text_method_pay_selected)

            ivImageCancel = view.findViewById(R.id.iv_icon_method_pay_cancel)
            ivImageMethod = view.findViewById(R.id.iv_icon_method_pay)

            // The tag is read at click time rather than captured here, so the listener follows
            // every rebinding of this holder.
            view.setOnClickListener { v ->
                val response = v.tag as CardsModelResponse

                fragment.selectedMethodPay(response)
            }

            ivImageCancel.setOnClickListener { v ->
                val builder = AlertDialog.Builder(context, R.style.Theme_Alert_Default)
                // The negative button only closes the dialog; deletion happens only on accept.
                builder.setTitle(R.string.text_alert_delete).setMessage(R.string.text_delete_confirmation).setPositiveButton(R.string.text_accept) { dialog, which ->
                    val idCard = v.tag as String
                    // Loading is shown before the request is made, and the fragment is passed to
                    // deleteCard along with the user's telefono and the card token id.
                    fragment.showPBLoading(true)
                    ServicePresenter.getInstance()?.deleteCard(LoginPresenter.getInstance()?.getUser(context)?.telefono, idCard, fragment)
                }.setNegativeButton(R.string.text_cancel) { dialog, which ->
                }
                builder.show()
            }

        }
    }
}
