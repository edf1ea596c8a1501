/*
 * signinSuccess carries no data, and errorToSignin passes an integer error code.
 */
package com.mimevio.wigo.Vista.Interfaces

interface IDatasSignin {
    fun signinSuccess()
    fun errorToSignin(error:Int)
}
