/*
 * Two no-argument callbacks that report success or failure of a resend.
 */
package com.mimevio.wigo.Vista.Interfaces

interface IDatasActivate {
    fun successResend()
    fun failResend()
}
