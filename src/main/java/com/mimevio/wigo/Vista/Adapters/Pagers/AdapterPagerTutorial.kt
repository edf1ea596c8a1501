/*
 * Shows one tutorial image per page from a list of drawable resource ids. Each page inflates the
 * item layout, and Picasso loads the image into it. The inflated root view is both the page key
 * and the view that is later removed.
 */
package com.mimevio.wigo.Vista.Adapters.Pagers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.mimevio.wigo.R
import com.squareup.picasso.Picasso

import android.widget.FrameLayout

class AdapterPagerTutorial(val resource: List<Int>, val context: Context) : PagerAdapter() {
    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        // Inflated without attaching to the container, then added by hand on the next lines. The
        // same view is returned as the key that isViewFromObject compares.
        val convertView = LayoutInflater.from(context).inflate(R.layout.layout_item_pager_tutorial, container, false) as ViewGroup
        val ivImage = convertView.findViewById<ImageView>(R.id.iv_image_tutorial)
        // fit() scales the image to the ImageView's measured size and waits until the view is laid
        // out before loading.
        Picasso.with(context).load(resource[position]).fit().into(ivImage)
        container.addView(convertView)

        return convertView
    }
    /**
     * The casts need the item layout's root to be a FrameLayout and the container to be a
     * ViewPager. Any other type throws ClassCastException.
     */
    override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
        (container as ViewPager).removeView(page as FrameLayout)
    }
    override fun getCount(): Int {
        return resource.size
    }
    /**
     * The page key is the view itself, so a view matches its page only when they are the same
     * object.
     */
    override fun isViewFromObject(view: View, page: Any): Boolean {
        return view == page as FrameLayout
    }

}
