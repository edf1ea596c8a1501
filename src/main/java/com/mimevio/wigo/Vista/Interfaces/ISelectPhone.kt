package com.mimevio.wigo.Vista.Interfaces

/**
 * Single callback that passes a phone string through selecPhone.
 */
interface ISelectPhone {

    fun selecPhone(phone:String)
}
