/*
 * Two no-argument callbacks that signal success or failure of a method change.
 */
package com.mimevio.wigo.Vista.Interfaces

interface IChangeMethod {
    fun successMethod()
    fun failMethod()
}
