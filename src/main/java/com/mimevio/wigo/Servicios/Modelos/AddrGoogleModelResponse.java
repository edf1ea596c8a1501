/*
 * Reply type of the Google geocode call (IServices.getAddrByCordinates). Nothing calls it, so no
 * member is read and the class declares none.
 */
package com.mimevio.wigo.Servicios.Modelos;

public class AddrGoogleModelResponse {
}
