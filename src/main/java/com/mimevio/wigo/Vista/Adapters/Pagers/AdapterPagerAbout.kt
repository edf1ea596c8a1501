/*
 * Backs a four-page about pager. getItem returns fragments from a fixed array that is built once
 * when the adapter is created.
 */
package com.mimevio.wigo.Vista.Adapters.Pagers

import android.os.Bundle
import android.os.Parcelable

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.mimevio.wigo.Vista.Fragments.ConditionsFragment
import com.mimevio.wigo.Vista.Fragments.EnterpriseFragment
import com.mimevio.wigo.Vista.Fragments.PrivacityFragment
import com.mimevio.wigo.Vista.Fragments.QuestionsFragment

class AdapterPagerAbout(val fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    /**
     * getItem returns these same instances and never creates new ones, so only positions 0 to 3
     * are valid.
     */
    internal var fragments: Array<Fragment>? = arrayOf(EnterpriseFragment(), ConditionsFragment(), QuestionsFragment(), PrivacityFragment())
    override fun getItem(position: Int): Fragment {
        return fragments!![position]
    }

    override fun getCount(): Int {
        return fragments?.size ?: 0
    }


    /**
     * Writes null over the saved array of per-page fragment states. restoreState then finds no
     * page states to apply, and the pages start fresh after a restore.
     */
    override fun saveState(): Parcelable? {
        val bundle = super.saveState() as Bundle?
        bundle?.putParcelableArray("states", null)
        return bundle
    }

}
