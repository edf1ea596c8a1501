/*
 * Callback with two argument-free navigation hooks, goToMap and goToStart.
 */
package com.mimevio.wigo.Negocio.Interfaces;

public interface IListenerServices {

    void goToMap();
    void goToStart();

}
