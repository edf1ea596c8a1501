package com.mimevio.wigo.Vista.Interfaces

interface IReloadService {
    /**
     * Single callback that takes a reload Boolean.
     */
    fun reloadService(reload:Boolean)
}
