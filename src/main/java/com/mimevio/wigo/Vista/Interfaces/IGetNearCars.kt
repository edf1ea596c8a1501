package com.mimevio.wigo.Vista.Interfaces

import com.mimevio.wigo.Servicios.Modelos.NearCarsModelResponse

/**
 * setNearCars takes an ArrayList of NearCarsModelResponse together with an IDatasWait receiver.
 */
interface IGetNearCars {
    fun setNearCars(listCars:ArrayList<NearCarsModelResponse>,fragment:IDatasWait?)
}
