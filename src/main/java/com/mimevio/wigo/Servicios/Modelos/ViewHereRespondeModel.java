/*
 * Declares no fields, so deserializing into it keeps no data.
 */
package com.mimevio.wigo.Servicios.Modelos;

public class ViewHereRespondeModel
{
}
