/*
 * Backs a two-page history pager, with finished trips at position 0 and canceled trips at position
 * 1. Both fragments are built once with the adapter.
 */
package com.mimevio.wigo.Vista.Adapters.Pagers

import android.content.Context
import android.os.Bundle
import android.os.Parcelable

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.mimevio.wigo.Vista.Fragments.HistoryCanceledFragment
import com.mimevio.wigo.Vista.Fragments.HistoryFinishFragment

class AdapterPagerHistory(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    internal var context: Context? = null
    var fm: FragmentManager = fm
    internal var fragments: Array<Fragment>? = arrayOf(HistoryFinishFragment(), HistoryCanceledFragment())

    /**
     * Hands back the prebuilt fragment, so positions other than 0 or 1 throw an index error.
     */
    override fun getItem(position: Int): Fragment {
        return fragments!![position]
    }

    override fun getCount(): Int {
        return fragments?.size ?: 0
    }

    /**
     * Clears the saved per-page states before returning the bundle, so pages are not restored from
     * earlier state.
     */
    override fun saveState(): Parcelable? {

        var bundle = super.saveState() as Bundle?
        bundle?.putParcelableArray("states", null)
        return bundle

    }

}
