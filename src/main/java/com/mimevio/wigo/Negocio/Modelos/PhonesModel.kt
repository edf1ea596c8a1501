/*
 * Pairs a phone string with a name string, both reassignable after construction.
 */
package com.mimevio.wigo.Negocio.Modelos

data class PhonesModel(
    var phone: String,
    var name: String
)
