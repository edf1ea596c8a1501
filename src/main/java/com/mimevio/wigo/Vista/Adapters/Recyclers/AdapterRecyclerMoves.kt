/*
 * Shows account movements in a RecyclerView, one layout_item_moves row per MovesModel with its
 * description, date, amount and a formatted balance. RecyclerView takes the row count from
 * listGlobal, inflates rows in onCreateViewHolder and fills them in onBindViewHolder, which reads
 * listGlobal by position. It starts as the constructor list.
 */
package com.mimevio.wigo.Vista.Adapters.Recyclers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mimevio.wigo.Negocio.Modelos.AddrAddModel
import com.mimevio.wigo.Negocio.Modelos.MovesModel
import com.mimevio.wigo.R

import java.math.BigDecimal
import java.math.RoundingMode

class AdapterRecyclerMoves(val listMoves: List<MovesModel>, val context: Context) : RecyclerView.Adapter<AdapterRecyclerMoves.ViewHolder>() {

    /**
     * Decides the row count and is what binding indexes; setList replaces it.
     */
    var listGlobal:List<MovesModel> = listMoves

    /**
     * Looks up the four TextViews once per inflated row, so binding only sets text.
     */
    open inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvDesc: TextView = itemView.findViewById(R.id.tv_text_description)
        var tvFecha: TextView = itemView.findViewById(R.id.tv_fecha_limite)
        var tvUses: TextView = itemView.findViewById(R.id.tv_uses)
        var tvAmmount: TextView = itemView.findViewById(R.id.tv_ammount_coupon)


    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        listGlobal[position]?.let {
            holder.tvDesc.text = it.Descripcion
            holder.tvFecha.text = it.fecha
            holder.tvAmmount.text = it.monto
            // The balance is rounded to two decimals with ties going to the even digit, then
            // prefixed with a dollar sign: 7.125 becomes $7.12 and 7.375 becomes $7.38.
            holder.tvUses.text = "$"+BigDecimal(it.saldo).setScale(2, RoundingMode.HALF_EVEN)
        }
    }

    fun setList(moves: List<MovesModel>) {
        listGlobal = moves
        // Rebinds every visible row and recounts items from listGlobal.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_item_moves, parent, false
        )
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return if (listGlobal != null) listGlobal.size else 0
    }
}
