/*
 * Lets the user add, edit or delete a saved favourite address by combining a map, a place search
 * and a form. If the arguments carry an AddrAddModel, the screen opens in edit mode with the form
 * filled in. Otherwise, typing more than six characters in the search field runs an online or
 * offline text query, whose results fill the recycler list and move the map. saveAddr receives a
 * chosen address, makes it the current itemAddr and redraws the form and marker. The add and
 * delete buttons call AddrPresenter, which answers through the success and fail callbacks; each of
 * these hides the progress bar and shows an alert.
 */
package com.mimevio.wigo.Vista.Fragments

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.here.sdk.core.GeoCircle
import com.here.sdk.core.GeoCoordinates
import com.here.sdk.core.LanguageCode
import com.here.sdk.core.errors.InstantiationErrorException
import com.here.sdk.location.LocationEngine
import com.here.sdk.mapview.MapImage
import com.here.sdk.mapview.MapImageFactory
import com.here.sdk.mapview.MapMarker
import com.here.sdk.mapview.MapScheme
import com.here.sdk.mapview.MapView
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
import com.mimevio.wigo.Utilerias.Utils
import com.mimevio.wigo.Vista.Adapters.Recyclers.AdpterRecyclerAddr
import com.mimevio.wigo.Vista.Interfaces.IDatasSave
import com.mimevio.wigo.Vista.Interfaces.IDatasUpdate
import com.mimevio.wigo.Vista.Interfaces.IDeleteData

import java.io.IOException

class AddFavsFragment : Fragment() , TextWatcher, IListenerAddAddr, IDatasSave, View.OnClickListener, IDatasUpdate, IDeleteData {
    /**
     * Root view inflated in onCreateView; every widget below is looked up from it.
     */
    var vista : View? = null
    internal var toolbar : Toolbar? = null
    var ivSearch : ImageView? = null
    var etNombre : EditText? = null
    var etCalle : EditText? = null
    var etColonia : EditText? = null
    var etNoExt : EditText? = null
    var etNoInt : EditText? = null
    var etReferencias : EditText? = null
    /**
     * Tapping this field opens the search panel; outside edit mode it also shows the name of the
     * chosen address.
     */
    var etSearchFake : EditText? = null
    var btnAdd : Button? = null
    /**
     * Search panel that holds etSearch and the result list. ivSearch and etSearchFake show it;
     * ivClose hides it, and so does picking an address.
     */
    var llBusqueda : LinearLayout? = null
    var ivClose : ImageView? = null
    var etSearch : EditText? = null
    var rvListData : RecyclerView? = null
    var adapter : AdpterRecyclerAddr? = null
    var pbLoading : ProgressBar? = null
    var spTipo : Spinner? = null
    var spAdapter : ArrayAdapter<String>? = null

    /**
     * Request code passed to requestPermissions and compared against in onRequestPermissionsResult.
     */
    internal var REQUEST_PERMISSIONS : Int = 1

    private var mapView : MapView? = null
    /**
     * Shared ServicePresenter instance; its location engine supplies the device position used by
     * the map and by doSearch.
     */
    internal var presenter : ServicePresenter? = null
    /**
     * Set only when the presenter's engine is already started, otherwise it stays null and initMap
     * falls through to its later branches.
     */
    private var locationEngine : LocationEngine? = null
    var myImage : MapImage? = null
    /**
     * The one marker this fragment tracks; it is removed and rebuilt whenever a new address or
     * position is shown.
     */
    var marker : MapMarker? = null
    /**
     * Current address: taken from the arguments in edit mode, or the last search result picked.
     * Its latitud, longitud and telefono are what save and edit send, so the coordinates come from
     * here and never from the form fields.
     */
    var itemAddr : AddrAddModel? = null
    /**
     * True only when the arguments carried an address; it makes onClick call editAddr instead of
     * saveAddr, and it keeps etSearchFake untouched after a save or pick.
     */
    var isEdit : Boolean = false

    /**
     * Both engines stay null if their constructor throws; the safe calls in doSearch then make
     * that search path do nothing.
     */
    private var offlineSearchEngine : OfflineSearchEngine? = null
    private var searchEngine : SearchEngine? = null

    var btnDel : Button? = null

    /**
     * Checked with Utils.hasPermissions before initMap runs, and requested all together otherwise.
     */
    internal var PERMISSIONS = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_NETWORK_STATE,
    )

    /**
     * Search results shown in the recycler. It is replaced by a new list and handed to
     * adapter.setList, never cleared in place.
     */
    var listAddr : MutableList<AddrAddModel> = mutableListOf()

    companion object{
        var TAG : String = "AddFavsFragment"
        // Argument key under which the caller places the AddrAddModel to edit.
        var Serialize : String = "Serialize"
    }

    /**
     * Builds the search engines, binds the views, prefills in edit mode, wires every click
     * handler, and starts the map or asks for location permissions.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The engines are built before inflating. A failure is swallowed so the screen still
        // opens, just without that engine.
        try {
            searchEngine = SearchEngine()
        }catch (e: Exception){
        }

        try {
            offlineSearchEngine = OfflineSearchEngine()
        }catch (e: InstantiationErrorException){
        }

        vista = inflater.inflate(R.layout.fragment_add_favs, container, false)

        toolbar = vista?.findViewById(R.id.toolbar_general)

        val appCompatActivity = activity as AppCompatActivity
        // A null result means add mode; a non-null one switches to edit mode below.
        itemAddr = (arguments?.getSerializable(Serialize) as AddrAddModel?)

        appCompatActivity.setSupportActionBar(toolbar)
        appCompatActivity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        appCompatActivity.supportActionBar!!.setTitle(R.string.title_add_favs)

        ivSearch = vista?.findViewById(R.id.iv_image_search)
        etSearch = vista?.findViewById(R.id.et_text_data)

        etNombre = vista?.findViewById(R.id.et_name_add_addr)
        etColonia = vista?.findViewById(R.id.et_hood_add_addr)

        btnAdd = vista?.findViewById(R.id.btn_add_addr)
        btnDel = vista?.findViewById(R.id.btn_delete_addr)
        btnAdd?.setOnClickListener(this)

        etCalle = vista?.findViewById(R.id.et_street_add_addr)
        etNoExt = vista?.findViewById(R.id.et_no_ext_add_addr)
        etNoInt = vista?.findViewById(R.id.et_no_int_add_addr)
        etReferencias = vista?.findViewById(R.id.et_references_add_addr)
        etSearchFake = vista?.findViewById(R.id.et_text_data_fake)

        llBusqueda = vista?.findViewById(R.id.ll_linear_content_search)
        ivClose = vista?.findViewById(R.id.iv_image_search_main)
        rvListData = vista?.findViewById(R.id.rv_recycler_data)
        pbLoading = vista?.findViewById(R.id.pb_loading)
        spTipo = vista?.findViewById(R.id.sp_tipo_datos)

        // The spinner's entries come from the layout, and this cast assumes they are an
        // ArrayAdapter of strings.
        spAdapter = spTipo?.adapter as ArrayAdapter<String>

        // The fragment itself is passed to the adapter as its listener.
        adapter = AdpterRecyclerAddr(listAddr, appCompatActivity, this)
        rvListData?.adapter = adapter
        rvListData?.layoutManager = LinearLayoutManager(appCompatActivity)

        // Edit mode: shows the delete button, copies every stored field into the form and enables
        // the inputs.
        if(itemAddr != null) {
            isEdit = true

            btnDel?.visibility = View.VISIBLE

            etSearchFake?.setText(itemAddr?.nombre)
            etNombre?.setText(itemAddr?.nombre)
            etColonia?.setText(itemAddr?.colonia)
            etCalle?.setText(itemAddr?.calle)
            etNoInt?.setText(itemAddr?.no_int)
            etNoExt?.setText(itemAddr?.no_ext)
            etReferencias?.setText(itemAddr?.descripcion)

            etNombre?.isEnabled = true
            etColonia?.isEnabled = true
            etCalle?.isEnabled = true
            etNoExt?.isEnabled = true
            etNoInt?.isEnabled = true
            etReferencias?.isEnabled = true

            // Maps the stored type to a spinner position and assumes the spinner lists the types
            // in this order; e.g. "Trabajo" gives 1, while null or any unknown text gives 0.
            var tipo = when(itemAddr?.tipo){
                "Casa" -> 0
                "Trabajo" -> 1
                "Otros" -> 2

                else -> 0
            }

            spTipo?.setSelection(tipo)
        }

        // Deleting needs a stored id; without one only an error alert appears. With one, a
        // confirmation dialog opens, and "yes" shows the progress bar and calls deleteAddr, which
        // answers through successDelete or faildelete.
        btnDel?.setOnClickListener {
            if(itemAddr?.id == null){
                Utils.showAlertOnlyOk(appCompatActivity,
                    R.string.error_general,
                    R.string.no_empty_data_values,
                    R.string.text_accept)
            }else{
                AlertDialog.Builder(appCompatActivity, R.style.Theme_Alert_Default)
                    .setTitle(R.string.wigo)
                    .setMessage(R.string.text_delete_confirmation_favs)
                    .setPositiveButton(R.string.yes, {
                            dialog, witch->
                        pbLoading?.visibility = View.VISIBLE
                        AddrPresenter.getInstance().deleteAddr(itemAddr?.id!!, itemAddr?.telefono, this)
                    })
                    .setNegativeButton(R.string.no, {
                            dialog, witch->

                    }).show()
            }
        }

        ivClose?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // If the query is already empty, the whole panel closes and the keyboard hides.
                // Otherwise only the text is cleared and the panel stays open. Both cases empty
                // the result list.
                if(etSearch?.text.toString() == ""){
                    llBusqueda?.visibility = View.GONE

                    val imm = appCompatActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

                    // Hide the active virtual keyboard, if any
                    imm.hideSoftInputFromWindow(llBusqueda?.applicationWindowToken, 0)
                    etSearch?.setText("")

                    listAddr = mutableListOf()
                    adapter?.setList(listAddr)
                }else{
                    etSearch?.setText("")

                    listAddr = mutableListOf()
                    adapter?.setList(listAddr)
                }
            }
        })

        presenter = ServicePresenter.getInstance()

        // Get a MapView instance from the layout.
        mapView = vista?.findViewById(R.id.mapPrincipalAdd)
        // The MapView lifecycle is forwarded by hand: onCreate here and onDestroy in onDestroy.
        mapView?.onCreate(savedInstanceState)

        if(Utils.hasPermissions(appCompatActivity, PERMISSIONS)){
            // The engine is reused only when it is already running; initMap is called anyway and
            // picks its fallback when no location is known.
            if(presenter?.getLocationEngine()?.isStarted!!){
                locationEngine = presenter?.getLocationEngine()
            }

            initMap()
        }else{
            requestPermissions(PERMISSIONS, REQUEST_PERMISSIONS);
        }

        // Shows the search panel, focuses the real query field and forces the keyboard open;
        // ivSearch below does exactly the same.
        etSearchFake?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                var imm = appCompatActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

                llBusqueda?.visibility = View.VISIBLE
                etSearch?.requestFocus()

                imm.toggleSoftInputFromWindow(llBusqueda?.applicationWindowToken,
                    InputMethodManager.SHOW_FORCED, 0);
            }
        })

        ivSearch?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                var imm = appCompatActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

                llBusqueda?.visibility = View.VISIBLE
                etSearch?.requestFocus()

                imm.toggleSoftInputFromWindow(llBusqueda?.applicationWindowToken,
                    InputMethodManager.SHOW_FORCED, 0);
            }
        })

        // The fragment is its own TextWatcher; only onTextChanged does anything.
        etSearch?.addTextChangedListener(this)

        return vista
    }

    /**
     * Handles btnAdd. In add mode it sends the form text, the spinner's type label and itemAddr's
     * coordinates and phone, which stay null until a result has been picked. In edit mode a
     * request is sent only when itemAddr has an id.
     */
    override fun onClick(v: View?) {
        pbLoading?.visibility = View.VISIBLE

        if(!isEdit){
            AddrPresenter.getInstance().saveAddr(
                etNombre?.text.toString(),
                spTipo?.selectedItem.toString(),
                itemAddr?.latitud,
                itemAddr?.longitud,
                itemAddr?.telefono,
                etReferencias?.text.toString(),
                etCalle?.text.toString(),
                etColonia?.text?.toString(),
                etNoExt?.text.toString(),
                etNoInt?.text.toString(),
                this)
        }else if(itemAddr?.id != null){
            AddrPresenter.getInstance().editAddr(
                etNombre?.text.toString(),
                spTipo?.selectedItem.toString(),
                itemAddr?.latitud,
                itemAddr?.longitud,
                itemAddr?.telefono,
                etReferencias?.text.toString(),
                etCalle?.text.toString(),
                etColonia?.text?.toString(),
                etNoExt?.text.toString(),
                etNoInt?.text.toString(),
                itemAddr?.id!!,
                this)
        }
    }

    /**
     * Confirms the deletion, then leaves the screen through the activity's back handling.
     */
    override fun successDelete(message: Int) {
        pbLoading?.visibility = View.GONE
        Utils.showAlertOnlyOk(activity,
            R.string.alert_succes,
            message,
            R.string.text_accept)
        activity?.onBackPressed()
    }

    override fun faildelete(message: Int) {
        pbLoading?.visibility = View.GONE
        Utils.showAlertOnlyOk(activity,
            R.string.error_general,
            message,
            R.string.text_accept)
    }

    /**
     * After an update the form keeps its values, since edit mode stays on the same record.
     */
    override fun successUpdate() {
        pbLoading?.visibility = View.GONE
        Utils.showAlertOnlyOk(activity,
            R.string.alert_succes,
            R.string.succes_save,
            R.string.text_accept)
    }

    override fun failUpdate(message: Int) {
        pbLoading?.visibility = View.GONE
        Utils.showAlertOnlyOk(activity,
            R.string.error_general,
            message,
            R.string.text_accept)
    }

    /**
     * After a save, clears the form fields and re-centres on the saved address. It then replaces
     * the marker with one at the device's last known position, if there is one.
     */
    override fun successSave() {
        pbLoading?.visibility = View.GONE
        etNombre?.setText("")
        etCalle?.setText("")
        etColonia?.setText("")
        etNoExt?.setText("")
        etReferencias?.setText("")
        if(!isEdit){
            etSearchFake?.setText("")
        }
        Utils.showAlertOnlyOk(activity,
            R.string.alert_succes,
            R.string.succes_save,
            R.string.text_accept)

        // The camera centres on itemAddr while the marker is redrawn at the device position, so
        // the two can differ.
        mapView?.camera?.lookAt(
            GeoCoordinates(
                itemAddr?.latitud!!,
                itemAddr?.longitud!!
            )
        )

        mapView?.mapScene?.removeMapMarker(marker!!)

        if(locationEngine?.lastKnownLocation != null){
            val geoCoordinates = GeoCoordinates(locationEngine?.lastKnownLocation?.coordinates?.latitude!!,
                locationEngine?.lastKnownLocation?.coordinates?.longitude!!)
            marker = MapMarker(geoCoordinates, myImage!!)

            mapView?.mapScene?.addMapMarker(marker!!)

            if(!isEdit){
                etSearchFake?.setText(itemAddr?.nombre)
            }
        }
    }

    override fun failSave(message: Int) {
        pbLoading?.visibility = View.GONE

        Utils.showAlertOnlyOk(activity,
            R.string.error_general,
            message,
            R.string.text_accept)
    }

    /**
     * Receives a chosen address. It enables the inputs, closes and empties the search, fills name,
     * street, district and exterior number, and then moves both the camera and the marker to the
     * address's coordinates.
     */
    override fun saveAddr(addr: AddrAddModel) {
        etNombre?.isEnabled = true
        etColonia?.isEnabled = true
        etCalle?.isEnabled = true
        etNoExt?.isEnabled = true
        etNoInt?.isEnabled = true
        etReferencias?.isEnabled = true

        // In edit mode the picked place keeps the stored address's id, which the edit is sent with.
        if(isEdit) addr.id = itemAddr?.id!!
        itemAddr = addr

        llBusqueda?.visibility = View.GONE
        etSearch?.setText("")

        listAddr = mutableListOf()
        adapter?.setList(listAddr)

        etNombre?.setText(itemAddr?.nombre)
        etCalle?.setText(itemAddr?.calle)
        etColonia?.setText(itemAddr?.colonia)
        etNoExt?.setText(itemAddr?.no_ext)

        mapView?.camera?.lookAt(
            GeoCoordinates(
                itemAddr?.latitud!!,
                itemAddr?.longitud!!
            )
        )

        if(marker != null){
            mapView?.mapScene?.removeMapMarker(marker!!)
        }

        val geoCoordinates = GeoCoordinates(itemAddr?.latitud!!,
            itemAddr?.longitud!!)
        marker = MapMarker(geoCoordinates, myImage!!)

        mapView?.mapScene?.addMapMarker(marker!!)

        if(!isEdit){
            etSearchFake?.setText(itemAddr?.nombre)
        }

        // The keyboard is hidden last, once the panel is gone and the form is filled.
        var imm: InputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // Hide the active virtual keyboard, if any
        imm.hideSoftInputFromWindow(llBusqueda?.applicationWindowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Granted permissions answering the REQUEST_PERMISSIONS code repeat the start-up path: reuse
     * the engine if it is started, then initMap.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            && requestCode == REQUEST_PERMISSIONS){
            if(presenter?.getLocationEngine()?.isStarted!!){
                locationEngine = presenter?.getLocationEngine()
            }

            initMap()
        }
    }

    /**
     * Loads the marker icon, falling back to a second drawable on IOException. It then loads the
     * day scene and centres the camera on the first usable source. The order is itemAddr when
     * etSearchFake is not blank, then the last known device location, then a fixed coordinate
     * pair.
     */
    fun initMap(){
        try {
            myImage = MapImageFactory.fromResource(this.context?.getResources(), R.drawable.ic_location_green)
        } catch (e: IOException) {
            myImage = MapImageFactory.fromResource(this.context?.getResources(), R.drawable.ic_location)
        }

        // Load a scene from the HERE SDK to render the map with a map style.
        mapView?.mapScene?.loadScene(
            MapScheme.NORMAL_DAY
        ) { mapError ->
            if (mapError == null) {
                // In edit mode etSearchFake already holds the address name, so this branch is the
                // one taken.
                if(itemAddr != null && etSearchFake?.text?.trim() != ""){
                    mapView?.camera?.lookAt(
                        GeoCoordinates(
                            itemAddr?.latitud!!,
                            itemAddr?.longitud!!
                        )
                    )

                    if(marker != null){
                        mapView?.mapScene?.removeMapMarker(marker!!)
                    }

                    // The old marker is removed only if one exists, so the first call does not
                    // touch a null marker.
                    marker = MapMarker(GeoCoordinates(itemAddr?.latitud!!,
                        itemAddr?.longitud!!), myImage!!)

                    mapView?.mapScene?.addMapMarker(marker!!)

                }else if(locationEngine?.lastKnownLocation != null){
                    mapView?.camera?.lookAt(
                        GeoCoordinates(
                            locationEngine?.lastKnownLocation?.coordinates?.latitude!!,
                            locationEngine?.lastKnownLocation?.coordinates?.longitude!!
                        )
                    )

                    if(marker != null){
                        mapView?.mapScene?.removeMapMarker(marker!!)
                    }

                    val geoCoordinates = GeoCoordinates(locationEngine?.lastKnownLocation?.coordinates?.latitude!!,
                        locationEngine?.lastKnownLocation?.coordinates?.longitude!!
                    )
                    marker = MapMarker(geoCoordinates, myImage!!)

                    mapView?.mapScene?.addMapMarker(marker!!)
                }else{
                    // Neither an address nor a device location is available, so the camera goes to
                    // a fixed coordinate pair. The marker placed there is local and is not stored
                    // in the marker field.
                    mapView?.camera?.lookAt(
                        GeoCoordinates(
                            21.14747310504187,
                            -101.68514013290407
                        )
                    )

                    val geoCoordinates = GeoCoordinates(21.14747310504187,
                        -101.68514013290407
                    )
                    val mapMarker = MapMarker(geoCoordinates, myImage!!)
                    mapView?.mapScene?.addMapMarker(mapMarker)
                }

                // The zoom level of 15.0 applies to whichever branch chose the centre.
                mapView?.camera?.zoomTo(15.0)
            } else {
                Log.d("AddFavsFragment", "onLoadScene failed: $mapError")
            }
        }
    }

    /**
     * Searches once the text is longer than six characters and again on every later change; e.g.
     * typing the 7th character fires the first query. The query is read back from etSearch rather
     * than from s.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if(s!!.length > 6){
            doSearch(etSearch?.text.toString())
        }
    }

    /**
     * A search error is only logged, and the previous list stays on screen. For each place,
     * colonia uses the district, or the title when the district is empty. calle uses the street,
     * or the district when the street is empty. The phone comes from the logged-in user and nombre
     * from the title.
     */
    private val querySearchCallback = SearchCallback { searchError, list ->
        if (searchError != null) {
            Log.e("ERROR",searchError.toString())
            return@SearchCallback
        }

        try {
            listAddr = mutableListOf()

            list?.forEach {
                val addrAddModel = AddrAddModel()
                addrAddModel.colonia = if(it.address.district?.isEmpty()!!){
                    it.title
                }else{
                    it.address.district
                }

                addrAddModel.no_ext = it.address.houseNumOrName

                addrAddModel.calle = if (it.address.street?.isEmpty()!!) {
                    it.address.district
                }else{
                    it.address.street
                }

                addrAddModel.latitud = it.geoCoordinates?.latitude!!
                addrAddModel.longitud = it.geoCoordinates?.longitude!!

                addrAddModel.telefono = LoginPresenter.getInstance().user.telefono
                addrAddModel.nombre = it.title

                listAddr.add(addrAddModel)
            }

            // The adapter gets the new list before the map is touched, so the results show even if
            // the map step below throws.
            adapter?.setList(listAddr)

            // Marks and centres on the first result with a local marker, separate from the marker
            // field. An empty result reaches get(0), throws, and the catch below logs it.
            val geoCoordinates = GeoCoordinates(list?.get(0)?.geoCoordinates?.latitude!!,
                list.get(0)?.geoCoordinates?.longitude!!
            )
            val marker = MapMarker(geoCoordinates, myImage!!)

            mapView?.mapScene?.addMapMarker(marker)

            mapView?.camera?.lookAt(
                GeoCoordinates(
                    list?.get(0)?.geoCoordinates?.latitude!!,
                    list.get(0)?.geoCoordinates?.longitude!!
                )
            )
        }catch (e: Exception){
            Log.e("ERROR","Error al llenar el listado de direcciones" + e.message)
        }
    }

    /**
     * Destroys the MapView before the fragment, matching the onCreate forwarded in onCreateView.
     */
    override fun onDestroy() {
        mapView?.onDestroy()
        super.onDestroy()
    }

    /**
     * Searches within a circle centred on the device's last known position, with a radius of 800 *
     * 1000 = 800000 metres (800 km). Results are in Mexican Spanish and capped at 10.
     */
    private fun doSearch(texto : String) {
        // Without a device location there is no centre to search around, so nothing is searched.
        val centerGeoCoordinates: GeoCoordinates =
            ServicePresenter.getInstance()?.getLocationEngine()?.lastKnownLocation?.coordinates ?: return
        val radiusInMeters = (800 * 1000).toDouble()
        val geoCircle = GeoCircle(centerGeoCoordinates, radiusInMeters)

        val area = TextQuery.Area(geoCircle)

        val query = TextQuery(texto, area)
        val searchOptions = SearchOptions()
        searchOptions.languageCode = LanguageCode.ES_MX
        searchOptions.maxItems = 10

        // The online engine is used while GeneralPresenter reports a connection, and the offline
        // engine otherwise; both report to querySearchCallback.
        if(GeneralPresenter.getInstance().isConnected()){
            searchEngine?.search(query, searchOptions, querySearchCallback)
        }else{
            offlineSearchEngine?.search(query, searchOptions, querySearchCallback)
        }
    }

    /**
     * Required by TextWatcher; searching is handled entirely in onTextChanged.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun afterTextChanged(s: Editable?) {

    }
}
