/*
 * Lets the user type an address, searches for matching places around the last known location, and
 * lists the results together with matching saved addresses. onCreateView creates the online and
 * offline search engines and registers the fragment as the text field's watcher. onTextChanged
 * calls doSearch once the text is longer than three characters. doSearch picks an engine by
 * connectivity, and both engines report to querySearchCallback, which rebuilds listAddr and passes
 * it to the adapter. Tapping an item calls saveAddr, which forwards the address to the listener
 * set through searchService, pops this fragment and hides the keyboard.
 */
package com.mimevio.wigo.Vista.Fragments

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.here.sdk.core.GeoCircle
import com.here.sdk.core.LanguageCode
import com.here.sdk.core.errors.InstantiationErrorException
import com.here.sdk.location.LocationEngine
import com.here.sdk.search.OfflineSearchEngine
import com.here.sdk.search.SearchCallback
import com.here.sdk.search.SearchEngine
import com.here.sdk.search.SearchOptions
import com.here.sdk.search.TextQuery
import com.mimevio.wigo.Negocio.Interfaces.IListenerAddAddr
import com.mimevio.wigo.Negocio.Modelos.AddrAddModel
import com.mimevio.wigo.Negocio.Presentadores.AddrPresenter
import com.mimevio.wigo.Negocio.Presentadores.GeneralPresenter
import com.mimevio.wigo.Negocio.Presentadores.LoginPresenter
import com.mimevio.wigo.Negocio.Presentadores.ServicePresenter
import com.mimevio.wigo.R
import com.mimevio.wigo.Vista.Adapters.Recyclers.AdpterRecyclerAddr

import java.util.ArrayList

class FragmentSearch : Fragment(), IListenerAddAddr, TextWatcher{

    var vista : View? = null
    var etSearch: EditText? = null
    var ivCancel: ImageView? = null
    var llContentSource: LinearLayout? = null
    var rvAddr: RecyclerView? = null
    var adapter: AdpterRecyclerAddr? = null
    /**
     * Starts as the presenter's saved list with the recent list appended, and is replaced by a new
     * list on every successful search.
     */
    var listAddr: MutableList<AddrAddModel>
    private var searchEngine: SearchEngine? = null
    private var offlineSearchEngine: OfflineSearchEngine? = null
    private var locationEngine: LocationEngine? = null
    /**
     * Receives the chosen address in saveAddr; if searchService was never called, picking an item
     * only closes the screen.
     */
    var addrListener : IListenerAddAddr? = null

    fun searchService(listener : IListenerAddAddr){
        addrListener = listener
    }

    companion object{
        var TAG: String = "FragmentSearch"
    }

    init {//Inicialización de la lista
        listAddr = ArrayList(AddrPresenter.getInstance().listSave)
        listAddr.addAll(AddrPresenter.getInstance().listLast)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        //Instanciar los motores de busqueda online y offline
        try {
            // Creation failures are swallowed and leave the engine null, so doSearch's safe calls
            // then do nothing for that mode.
            searchEngine = SearchEngine()
        } catch (e: Exception) {
        }
        try {
            offlineSearchEngine = OfflineSearchEngine()
        } catch (e: InstantiationErrorException) {
        }

        //Si el locationEngine ya esta iniciado, se reutiliza
        val isStarted = ServicePresenter.getInstance()?.locationEngine?.isStarted
        // Requires ServicePresenter's location engine to exist; the shared engine is reused only
        // when it is already started, otherwise locationEngine stays null.
        if (isStarted!!) {
            locationEngine = ServicePresenter.getInstance()?.locationEngine
        }

        vista = inflater.inflate(R.layout.fragment_search_addr, container, false)

        etSearch = vista?.findViewById(R.id.et_addr_map_home_hide)
        etSearch?.requestFocus()
        ivCancel = vista?.findViewById(R.id.iv_clean_location_hide)

        //Limpia el texto o, si ya esta vacio, regresa y oculta el teclado
        ivCancel?.setOnClickListener {
            // The first tap on a non-empty field only clears it; a tap on an empty field leaves
            // the screen.
            if(etSearch!=null && etSearch?.text.toString()!="") {
                etSearch?.setText("")
            }
            else{
                ServicePresenter.getInstance()!!.activity?.supportFragmentManager?.popBackStack()
                val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // llContentSource is assigned further down in onCreateView, but clicks only happen
                // after the view is built, so its window token is available by then.
                imm.hideSoftInputFromWindow(llContentSource?.applicationWindowToken, 0)
            }
        }

        llContentSource = vista?.findViewById(R.id.ll_content_source_hide)
        //open keyboard
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Forces the keyboard open because etSearch has just requested focus.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)

        //Inicializacion de vistas y eventos
        rvAddr = vista?.findViewById(R.id.rv_recycler_data_find)
        // Passing this as the listener routes item taps to saveAddr.
        adapter = AdpterRecyclerAddr(listAddr, activity as Context, this)
        rvAddr?.adapter = adapter
        rvAddr?.layoutManager = LinearLayoutManager(activity as Context)
        etSearch?.addTextChangedListener(this)

        return vista
    }

    override fun afterTextChanged(s: Editable?) {

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Searching starts at the fourth character: "abc" (3) does nothing, "abcd" (4) searches,
        // and every later keystroke starts another search.
        if(s?.length!! >3) {
            doSearch(etSearch?.text.toString())
        }
    }

    /**
     * On error, only a log entry is written and the shown list is left as it was. On success, each
     * result is mapped into an AddrAddModel that carries the logged-in user's phone.
     */
    private val querySearchCallback = SearchCallback { searchError, list ->
        if (searchError != null) {
            Log.e("ERROR", searchError.toString())
        } else {
            try {
                listAddr = ArrayList()
                if (list != null) {
                    for (item in list) {
                        val  addAddress = AddrAddModel()
                        addAddress.colonia =
                            if(item.address.district?.isEmpty()!!) item.title else item.address.district
                        addAddress.no_ext = item.address.houseNumOrName
                        addAddress.calle = if(item.address.street?.isEmpty()!!) item.address.district else item.address.street
                        // A result without coordinates throws here, and the catch below drops the
                        // whole update, so the adapter keeps its previous list.
                        addAddress.latitud = item.geoCoordinates?.latitude!!
                        addAddress.longitud = item.geoCoordinates?.longitude!!
                        addAddress.telefono = LoginPresenter.getInstance().user.telefono
                        addAddress.nombre = item.title

                        listAddr.add(addAddress)

                    }
                }

                //Verifica si el texto escrito concuerda con algun elemento en la bd de local(guardados)
                val listSave = AddrPresenter.getInstance().listSave.filter { it.nombre!!.contains(etSearch?.text.toString()) }
                listAddr.addAll(listSave)
                adapter?.setList(listAddr)
            }catch (e : Exception){
            }
        }
    }

    private fun doSearch(texto: String) {
        // Centers the search on the shared engine's last known location; until a location has
        // been received, nothing is searched.
        val center = ServicePresenter.getInstance()!!.locationEngine.lastKnownLocation?.coordinates ?: return
        // The radius is in meters, so the search covers 800 km around the user.
        val geoCircle = GeoCircle(center, 800000.0)
        val area = TextQuery.Area(geoCircle)
        val textQuery = TextQuery(texto, area)
        val options = SearchOptions()
        options.languageCode = LanguageCode.ES_MX
        // Limits results to 10, requested in Mexican Spanish.
        options.maxItems = 10
        // Both branches share querySearchCallback, so the results are handled the same way
        // whichever engine answers.
        if (GeneralPresenter.getInstance().isConnected()) {
            searchEngine?.search(textQuery, options, querySearchCallback)
        } else {
            offlineSearchEngine?.search(textQuery, options, querySearchCallback)
        }
    }

    //REgreso de los clicks de cada item
    override fun saveAddr(addr: AddrAddModel?) {
        addrListener?.saveAddr(addr)//Se ejecuta el llamado donde se invoca el fragmento
        // Forwards the address first, then closes the search screen and hides the keyboard.
        ServicePresenter.getInstance()!!.activity?.supportFragmentManager?.popBackStack()
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(llContentSource?.applicationWindowToken, 0)
    }
}
