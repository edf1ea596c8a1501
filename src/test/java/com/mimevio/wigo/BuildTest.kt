package com.mimevio.wigo

import com.google.gson.Gson
import com.mimevio.wigo.Servicios.Modelos.GetWaitTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BuildTest {
    @Test
    fun resourcesAndModelsLoad() {
        assertEquals("Taxi", RuntimeEnvironment.getApplication().getString(R.string.app_name))
        val wait = Gson().fromJson("""{"tC":3,"tCC":5,"tME":7,"r":10,"SA":1,"PPA":1}""", GetWaitTime::class.java)
        assertEquals(5, wait.tiempoCallCenter)
        assertEquals(7, wait.tiempoCancelar)
        assertEquals(10, wait.reload)
    }
}
