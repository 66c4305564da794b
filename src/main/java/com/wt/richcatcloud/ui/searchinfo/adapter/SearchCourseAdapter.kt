/*
 * Renders course search categories as rows. Selecting a row expands a nested list of its child
 * types, and a tapped child is reported to a listener. fillData runs for each bound row. For the
 * selected row it stores that row's model in mSelectOneType, builds a fresh child adapter, and
 * fills it through setChildList. A child tap re-runs setChildList with that child's index so it is
 * highlighted, then passes the child's JSON to the registered onChildItemClickListener.
 */
package com.wt.richcatcloud.ui.searchinfo.adapter

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.utils.recyclerview.GridSpacingItemDecoration
import org.json.JSONObject
import java.util.ArrayList

/**
 * Rows are JSONObjects carrying "title", "isSelect" and, for selectable rows, a "children" array.
 */
class SearchCourseAdapter : BGARecyclerViewAdapter<JSONObject> {
    /**
     * Holds the child adapter from the most recent selected bind. It is replaced each time a
     * selected row is bound.
     */
    private var mSonTypeAdapter: SearchCourseTypeAdapter? = null
    private var childItemClickListener: onChildItemClickListener? = null
    /**
     * Shared across all rows: it holds whichever selected model was bound last, and setChildList
     * reads its children.
     */
    private var mSelectOneType: JSONObject? = null

    constructor(recyclerView: RecyclerView?) : super(recyclerView, R.layout.item_search_course)

    /**
     * Registering itemLayout routes whole-row taps to the adapter's item child click listener,
     * which the host sets.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    fun setChildItemListener(listener: onChildItemClickListener) {
        this.childItemClickListener = listener
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        val mTextTitle = helper.getTextView(R.id.mtvTitle)
        val mLayoutContainer = helper.getView(R.id.itemLayout) as LinearLayout
        val mViewTiao = helper.getView(R.id.tiaoView)
        val mRecyclerChildType = helper.getView(R.id.childTypeView) as RecyclerView

        mTextTitle.text = model.optString("title")
        // setChildList reads its children from mSelectOneType, so the selected branch below assigns
        // it first. getBoolean there throws if "isSelect" is missing, unlike the opt
        // reads.

        // The selected category expands to show its child types
        if (model.getBoolean("isSelect")) {
            mLayoutContainer.setBackgroundColor(Color.parseColor("#F5F5F5"))
            mViewTiao.visibility = View.VISIBLE
            mRecyclerChildType.visibility = View.VISIBLE
            mSelectOneType = model
            initRecyclerView(mRecyclerChildType)
            // Passing -1 clears every child's flag, so each rebind of the selected row starts with
            // no child highlighted.
            setChildList(-1)
        } else {
            // -1 as an ARGB int is opaque white.
            mLayoutContainer.setBackgroundColor(-1)
            mViewTiao.visibility = View.GONE
            mRecyclerChildType.visibility = View.GONE
        }
    }

    private fun initRecyclerView(childTypeView: RecyclerView) {
        childTypeView.setHasFixedSize(true)
        childTypeView.isNestedScrollingEnabled = false
        childTypeView.isFocusableInTouchMode = false
        val spacingHeight = App.dp2px(11f)
        // The check adds the spacing decoration only once, so reused view holders do not stack
        // spacing.
        if (childTypeView.itemDecorationCount == 0)
            childTypeView.addItemDecoration(GridSpacingItemDecoration(1, spacingHeight, false))
        childTypeView.setLayoutManager(GridLayoutManager(mContext, 1))
        // A new adapter is made on every selected bind. The click handler below reads the
        // mSonTypeAdapter field, so it looks items up in whichever adapter the field holds when
        // the tap happens.
        mSonTypeAdapter = SearchCourseTypeAdapter(childTypeView)
        childTypeView.adapter = mSonTypeAdapter!!
        childTypeView.itemAnimator = DefaultItemAnimator()


        mSonTypeAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(parent: ViewGroup?, childView: View?, position: Int) {
                val model = mSonTypeAdapter!!.getItem(position)

                when (childView!!.id) {
                    R.id.itemLayout -> {
                        // Re-marks the flags so the tapped child renders as selected, then
                        // notifies the host with that child's model.
                        setChildList(position)
                        if (childItemClickListener != null)
                            childItemClickListener!!.onItemClick(model)
                    }
                }
            }
        })
    }

    // Marks the child at the given index as selected (-1 clears the selection)
    private fun setChildList(index: Int) {
        // The selected model must carry a "children" array, since its length is read directly. For
        // example, with three children and index 1 the flags become false, true, false.
        val mSonList = mSelectOneType!!.optJSONArray("children")
        var newList = ArrayList<JSONObject>()
        for (i in 0 until mSonList.length()) {
            var valObject = mSonList.optJSONObject(i)
            if (i == index)
                // put mutates the objects inside the parent's array, so the flags stay on
                // mSelectOneType's children.
                valObject.put("isSelect", true)
            else
                valObject.put("isSelect", false)

            newList.add(valObject)
        }
        // setData replaces the child list, and every child is re-rendered with its new flag.
        mSonTypeAdapter!!.setData(newList)
    }

    interface onChildItemClickListener {
        fun onItemClick(model: JSONObject)
    }
}
