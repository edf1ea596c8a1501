/*
 * Declares no fields, so deserializing into it keeps none of the JSON data.
 */
package com.mimevio.wigo.Servicios.Modelos;

public class AddrInfoHereModelResponse
{
}
