package com.mimevio.wigo.Vista.Interfaces

/**
 * Two no-argument calls, one that locks a drawer and one that unlocks it.
 */
interface ILockDrawer {
    fun lockDrawer()
    fun unLockDrawer()
}
