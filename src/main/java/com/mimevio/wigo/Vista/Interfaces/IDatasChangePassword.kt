/*
 * Two no-argument callbacks that report whether a password change succeeded or failed.
 */
package com.mimevio.wigo.Vista.Interfaces

interface IDatasChangePassword {
    fun successChangePassword()
    fun failChangePassword()
}
