/*
 * Lists past trips from HistoryModelResponse items and opens a detail screen for the ones whose
 * estatus matches the text_label_estatus string. onBindViewHolder fills each row and puts the item
 * into the row view's tag. The click handler, set once per holder, reads that tag, so a row must
 * be bound before a tap on it means anything. A tap on a matching row replaces content_main with
 * HistoryDetailFragment on the back stack, passing the item as a Serializable argument and a
 * callback that asks HistoryPresenter to fetch the history again for the logged-in user's
 * telefono. setItems swaps the list that both binding and the count read.
 */
package com.mimevio.wigo.Vista.Adapters.Recyclers

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.mimevio.wigo.Negocio.Interfaces.IListenerHistory
import com.mimevio.wigo.Negocio.Presentadores.HistoryPresenter
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Servicios.Modelos.HistoryModelResponse
import com.mimevio.wigo.Vista.Fragments.HistoryDetailFragment
import com.mimevio.wigo.Vista.Interfaces.IReloadService
import java.util.Locale

class AdapterRecyclerHistory(val listHistory: List<HistoryModelResponse>, var context: Context, var fragment : Fragment, var isFinish : Boolean) : RecyclerView.Adapter<AdapterRecyclerHistory.ViewHolder>() {

    var listGlobal: List<HistoryModelResponse>? = listHistory
    inner  class ViewHolder(view : View) : RecyclerView.ViewHolder(view) {
        var view : View = view
            init {
                this.view.setOnClickListener {
                    // Rows with any other estatus ignore taps; the same comparison also picks the
                    // row's icon during binding.
                    if((it.tag as HistoryModelResponse).estatus == context.resources.getString(R.string.text_label_estatus)) {
                        val supportFragmentManager =
                            ServicePresenter.getInstance().activity.supportFragmentManager
                        val transaction = supportFragmentManager.beginTransaction()
                        transaction.setCustomAnimations(
                            android.R.animator.fade_in, android.R.animator.fade_out,
                            android.R.animator.fade_in, android.R.animator.fade_out
                        )
                        val historyDetailFragment = HistoryDetailFragment()
                        // The callback is handed to the detail fragment before it is shown. When
                        // called, it reloads the list through HistoryPresenter, passing the
                        // fragment as IListenerHistory and the isFinish flag given to this
                        // adapter; a fragment that doesn't implement IListenerHistory makes the
                        // cast throw.
                        historyDetailFragment.reloadServiceHistory(object : IReloadService {
                            override fun reloadService(reload: Boolean) {
                                HistoryPresenter.getInstance().getListHistory(
                                    LoginPresenter.getInstance().getUser(context).telefono,
                                    fragment as IListenerHistory, isFinish
                                )
                            }

                        })
                        val bundle = Bundle()
                        bundle.putSerializable(
                            HistoryDetailFragment.EXTRA_HISTORY_DETAIL,
                            it.tag as HistoryModelResponse
                        )
                        historyDetailFragment.arguments = bundle
                        // Adding to the back stack lets Back pop the detail and return to this
                        // list, with the pop using the fade pair set above.
                        transaction.addToBackStack(HistoryDetailFragment.TAG)
                        transaction.replace(
                            R.id.content_main,
                            historyDetailFragment,
                            HistoryDetailFragment.TAG
                        )
                        transaction.commit()
                    }
                }
            }
        var tvFecha: TextView = view.findViewById(R.id.tv_fecha_history)
        var tvOrigen: TextView = view.findViewById(R.id.tv_origen_history)
        var tvDestino: TextView = view.findViewById(R.id.tv_destino_history)
        var tvNoConductor: TextView = view.findViewById(R.id.tv_no_operador_history)
        var tvNombreConductor: TextView = view.findViewById(R.id.tv_nombre_conductor_history)
        /**
         * The non-null assertion throws as soon as the holder is built if the layout has no
         * iv_imagen_cancel.
         */
        var ivImagenCancel = view.findViewById<ImageView>(R.id.iv_imagen_cancel)!!
        var tvExtras: TextView = view.findViewById(R.id.tv_extras)
        var tvTotal: TextView = view.findViewById(R.id.tv_total)
        var tvImporte: TextView = view.findViewById(R.id.tv_import)
    }

    fun setItems(listHistory: List<HistoryModelResponse>) {
        listGlobal = listHistory
        notifyDataSetChanged()
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_item_history,parent,false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val response = listGlobal?.get(position)
        if(response  != null) {
            holder.view.tag = response
            holder.tvFecha.text = response.fecha
            holder.tvNombreConductor.text = response.estatus
            holder.tvNoConductor.text = response.taxi.toString()
            holder.tvExtras.text = response.extras
            holder.tvTotal.text = response.importe
            // Strips every dollar sign from importe and extras, parses both as doubles and sums
            // them: importe $120 and extras $15.5 give $135.5. Text that isn't a number after
            // stripping throws NumberFormatException.
            holder.tvImporte.text = "$"+(response.importe.replace("$","").toDouble()+response.extras.replace("$","").toDouble()).toString()
            // A null destino shows the text_history_null_items_dest string uppercased in the
            // device's default locale; origen below works the same way.
            holder.tvDestino.text = if (response.destino != null) response.destino else {
                context.resources.getString(R.string.text_history_null_items_dest).uppercase(
                    Locale.getDefault()
                )
            }
            holder.tvOrigen.text =  if (response.origen != null) response.origen else {
                context.resources.getString(R.string.text_history_null_items_source).uppercase(
                    Locale.getDefault()
                )
            }
            // Both branches set an image, because a recycled holder would otherwise keep the icon
            // of the row it showed before.
            if(response.estatus == context.resources.getString(R.string.text_label_estatus)){
                holder.ivImagenCancel.setImageResource(R.drawable.ic_check)
            }else{
                holder.ivImagenCancel.setImageResource(R.drawable.ic_cancel_red)
            }
        }
    }

    override fun getItemCount(): Int {
        return listGlobal?.size?: 0
    }

}
