/*
 * Callback through which a completed AddrAddModel is handed over for saving.
 */
package com.mimevio.wigo.Negocio.Interfaces;

import com.mimevio.wigo.Negocio.Modelos.AddrAddModel;

public interface IListenerAddAddr {
    void saveAddr(AddrAddModel data);


}
