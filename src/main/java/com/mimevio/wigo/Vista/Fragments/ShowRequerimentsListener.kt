/*
 * Supplies a stateless IEnabledCars implementation that can be created wherever that interface is
 * needed.
 */
package com.mimevio.wigo.Vista.Fragments

import com.mimevio.wigo.Vista.Interfaces.IEnabledCars

// Listener handed out when the requirements are shown; enabling cars does nothing here.
internal class ShowRequerimentsListener : IEnabledCars {
    override fun enableCars() {

    }
}
