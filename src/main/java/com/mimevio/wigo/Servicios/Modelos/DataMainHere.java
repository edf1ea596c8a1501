/*
 * Wraps the items container under a "data" key, taken from the field's own name.
 */
package com.mimevio.wigo.Servicios.Modelos;

public class DataMainHere {
    public AddrMainHereResponseModel data;
}
