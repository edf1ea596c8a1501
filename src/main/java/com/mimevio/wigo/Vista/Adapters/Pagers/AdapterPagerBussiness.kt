/*
 * Backs a two-page pager. Requisition users come first and active users second, and both fragments
 * are built once from the same list passed to the constructor.
 */
package com.mimevio.wigo.Vista.Adapters.Pagers

import android.content.Context
import android.os.Bundle
import android.os.Parcelable

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.mimevio.wigo.Negocio.Modelos.UserPartnerModel
import com.mimevio.wigo.Vista.Fragments.ActiveUserFragment
import com.mimevio.wigo.Vista.Fragments.RequisitionUsersFragment

class AdapterPagerBussiness(fm: FragmentManager, usersList: MutableList<UserPartnerModel>) : FragmentStatePagerAdapter(fm) {
    internal var context: Context? = null
    var fm: FragmentManager = fm
    /**
     * Both fragments receive the same usersList reference. A change to that list made through one
     * fragment is visible to the other.
     */
    internal var fragments: Array<Fragment>? = arrayOf(RequisitionUsersFragment(usersList), ActiveUserFragment(usersList))

    /**
     * Returns the prebuilt instance and does not create a new one, so only positions 0 and 1 are
     * valid.
     */
    override fun getItem(position: Int): Fragment {
        return fragments!![position]
    }

    override fun getCount(): Int {
        return fragments?.size ?: 0
    }

    /**
     * Nulls the saved per-page fragment states in the bundle, so restoreState brings back no page
     * state.
     */
    override fun saveState(): Parcelable? {
        val bundle = super.saveState() as Bundle?
        bundle?.putParcelableArray("states", null)
        return bundle
    }

}
