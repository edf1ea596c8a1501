/*
 * Binds each CouponsModel to a card from layout_coupons that shows its clave, expiry, remaining
 * uses, amount and description, and reports a card tap to the optional IExecuteActionCoupon.
 * onBindViewHolder stores the coupon in the row view's tag. The click handler is set up once per
 * holder and reads a tag back instead of capturing a position, so it follows whatever coupon the
 * recycled holder currently shows. The row count comes from listGlobal, while rows are read from
 * listCoupons.
 */
package com.mimevio.wigo.Vista.Adapters.Recyclers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.mimevio.wigo.Negocio.Modelos.AddrAddModel
import com.mimevio.wigo.Negocio.Modelos.CouponsModel
import com.mimevio.wigo.R
import com.mimevio.wigo.Vista.Interfaces.IExecuteActionCoupon
import java.math.BigDecimal
import java.math.RoundingMode

class AdapterRecyclerCoupons(val listCoupons : List<CouponsModel>, val context: Context, val listener : IExecuteActionCoupon?) : RecyclerView.Adapter<AdapterRecyclerCoupons.ViewHolder>() {

    var listGlobal = listCoupons
    open inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvCoupon : TextView = itemView.findViewById(R.id.tv_text_coupon)
        var tvFecha : TextView  = itemView.findViewById(R.id.tv_fecha_limite)
        var tvUses : TextView = itemView.findViewById(R.id.tv_uses)
        var cvCoupon : CardView = itemView.findViewById(R.id.cv_view_coupon)
        var tvAmmount : TextView = itemView.findViewById(R.id.tv_ammount_coupon)
        var tvDesc : TextView = itemView.findViewById(R.id.tv_desc_coupons)
        var vista : View = itemView
        init {
            cvCoupon.setOnClickListener {
                // Casts the card's tag to CouponsModel and passes its clave as text; with a null
                // listener the tap does nothing.
                listener?.changeCoupon(((it.tag as CouponsModel).Clave.toString()))
            }
        }
    }
    fun setList(listChat: List<AddrAddModel>){
        listGlobal = listCoupons
        notifyDataSetChanged()
    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val cupon = listCoupons[position]
        if (cupon != null) {
            holder.tvCoupon.text = cupon.Clave.toString()
            holder.tvFecha.text = cupon.Vence
            holder.tvUses.text = cupon.UsoRestantes.toString()
            // The double goes through BigDecimal and is rounded to two decimals with banker's
            // rounding, so 12.5 shows as 12.50 and 0.125 becomes 0.12.
            val ammount = BigDecimal(cupon.Monto.toDouble()).setScale(2, RoundingMode.HALF_EVEN)
            // The first dollar sign is literal and the second starts the template, giving text
            // such as $12.50.
            holder.tvAmmount.text = "$$ammount"
            holder.tvDesc.text = cupon.Descripcion.toString()
            holder.vista.tag = cupon
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_coupons,parent,false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return listGlobal?.size?: 0
    }
}
