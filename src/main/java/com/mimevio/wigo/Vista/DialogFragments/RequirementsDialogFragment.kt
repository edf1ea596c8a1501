/*
 * Shows one tariff's fares in a dialog: type, base, minimum, per-minute and per-kilometre prices.
 * It also shows a category image and a header colour chosen by the tariff id. The caller passes a
 * serialized TarifaModelResponse under the key held in requeriment. The caller can register an
 * IEnabledCars callback through enableCars before showing the dialog. The view is built once and
 * cached in vista, and whenever that view is destroyed the callback's enableCars is called.
 */
package com.mimevio.wigo.Vista.DialogFragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Servicios.Modelos.TarifaModelResponse
import com.mimevio.wigo.Vista.Interfaces.IEnabledCars
import com.squareup.picasso.Picasso

class RequirementsDialogFragment: DialogFragment() {

    companion object {
        var TAG = "RequirementsDialogFragment"
        var requeriment = "requeriment"
    }

    internal var vista: View? = null
    internal var llContentTitle: LinearLayout? = null
    internal var tvType: TextView? = null
    internal var tvPriceBase: TextView? = null
    internal var tvPriceMinute: TextView? = null
    internal var tvPriceKm: TextView? = null
    internal var tvPriceMin: TextView? = null
    internal var ivReq: ImageView? = null
    internal var presenter: ServicePresenter? = null
    /**
     * Stays null unless enableCars is called. onDestroyView notifies it only when it is set.
     */
    internal var enableCars: IEnabledCars? = null

    fun enableCars(enableCars: IEnabledCars) {
        this.enableCars = enableCars
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        if (vista == null) {
            vista = inflater.inflate(R.layout.dialog_requirement, container, false)
            Firebase.analytics.logEvent("Requerimientos", ParametersBuilder().bundle)

            presenter = ServicePresenter.getInstance()

            try {
                // dialog!! throws if the fragment is shown without a dialog. The catch then logs
                // it, and the view is returned with none of its fields filled.
                dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
                llContentTitle = vista?.findViewById(R.id.ll_content_title_price)
                tvType = vista?.findViewById(R.id.tv_type_price)
                tvPriceMin = vista?.findViewById(R.id.tv_price_min)
                tvPriceBase = vista?.findViewById(R.id.tv_price_base)
                tvPriceMinute = vista?.findViewById(R.id.tv_price_minute)
                tvPriceKm = vista?.findViewById(R.id.tv_price_km)
                ivReq = vista?.findViewById(R.id.iv_image_price)


                // The cast throws if the argument is missing or of another type. The catch logs it
                // and leaves the layout's default image, colour and texts.
                val response = arguments?.getSerializable(requeriment) as TarifaModelResponse

                // The tariff id selects the category image and the header colour
                if (response.getId() == 19) {
                    Picasso.with(activity).load(R.drawable.categoria_wigo_blue).into(ivReq)
                    val color = activity?.resources?.getColor(R.color.wigoColor)
                    // color!! throws when the fragment has no activity. The catch then skips the
                    // price texts too.
                    llContentTitle?.setBackgroundColor(color!!)
                } else if (response.getId() == 21) {
                    Picasso.with(activity).load(R.drawable.categoria_wigo_black).into(ivReq)
                    val color = activity?.resources?.getColor(R.color.colorWigoBack)
                    llContentTitle?.setBackgroundColor(color!!)
                } else if (response.getId() == 12) {
                    Picasso.with(activity).load(R.drawable.categoria_taxitel).into(ivReq)
                    val color = activity?.resources?.getColor(R.color.colorTalitel)
                    llContentTitle?.setBackgroundColor(color!!)
                } else if (response.getId() == 27) {
                    Picasso.with(activity).load(R.drawable.categoria_indistinto).into(ivReq)
                    val color = activity?.resources?.getColor(R.color.colorWigoBack)
                    llContentTitle?.setBackgroundColor(color!!)
                }

                tvType?.setText(response.getTipo())
                // Each number is shown in its toString form, with no formatting or unit added.
                tvPriceKm?.setText(response.getTarifa_km().toString())
                tvPriceMinute?.setText(response.getTarifa_min().toString())
                tvPriceBase?.setText(response.getBase().toString())
                tvPriceMin?.setText(response.getMinimo().toString())
            } catch (e: Exception) {
                Log.e("RequierimentsDialogFrag", "Error en RequirementsDialogFragment: " + e.message)
            }

        }

        return vista
    }


    /**
     * Runs every time the view is torn down, such as on dismiss, and is skipped when no callback
     * was registered.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (enableCars != null) {
            enableCars!!.enableCars()
        }
    }

}
