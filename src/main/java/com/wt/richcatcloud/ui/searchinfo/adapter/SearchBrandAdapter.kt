/*
 * Binds JSON brand objects to rows that each have a title and a nested list built from the
 * object's "children" array. The "status" field sets how a row looks: 1 expands it and any other
 * value collapses it. Tapping a child title marks that child as the only selected one in its row.
 * Every child click is then passed, together with its parent brand object, to the listener set
 * through setChildItemClickListener. ChildAdapter renders the children and colours each one by its
 * "isSelect" flag.
 */
package com.wt.richcatcloud.ui.searchinfo.adapter

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.wt.richcatcloud.R
import org.json.JSONObject

class SearchBrandAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_search_brand) {
    /**
     * Both fonts load once per adapter, when it is constructed. createFromAsset throws if a font
     * file is missing from assets.
     */
    val boldTypeface = Typeface.createFromAsset(
        mContext.assets,
        "fonts/bold.TTF"
    )
    val mediumTypeface = Typeface.createFromAsset(
        mContext.assets,
        "fonts/medium.TTF"
    )

    override fun setItemChildListener(helper: BGAViewHolderHelper?, viewType: Int) {
        // Registers row clicks on itemLayout. Only the listener set on this adapter receives them.
        helper!!.setItemChildClickListener(R.id.itemLayout)
    }

    /**
     * While this is null, a child click only updates the selection.
     */
    var mChildItemClickListener: IChildItemClickListener ?= null
    public fun setChildItemClickListener(listener: IChildItemClickListener){
        mChildItemClickListener = listener
    }

    /**
     * A new ChildAdapter is made on every bind. Selection still survives rebinding, because
     * "isSelect" is written into the JSONObjects inside model's own "children" array.
     */
    override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: JSONObject?) {
        var itemlayout = helper!!.getView(R.id.bgLayout) as LinearLayout
        var itemlayoutBottom = helper!!.getView(R.id.itemLayoutBottom) as LinearLayout
        var textTitle = helper!!.getTextView(R.id.titleText)
        textTitle.text = model?.optString("title")
        var vCursor = helper!!.getView(R.id.vCursor)
        var recyclerView = helper!!.getView(R.id.recyclerView) as RecyclerView
        // Nested scrolling is off, so the child list lays out inside the row and does not scroll
        // on its own.
        recyclerView!!.setHasFixedSize(true);
        recyclerView!!.setNestedScrollingEnabled(false);
        recyclerView!!.setFocusableInTouchMode(false);
        recyclerView!!.setLayoutManager(LinearLayoutManager(mContext));
        val childAdapter = ChildAdapter(recyclerView)
        recyclerView.setAdapter(childAdapter)
        recyclerView.setItemAnimator(DefaultItemAnimator())
        childAdapter.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(
                parent: ViewGroup?,
                childView: View?,
                position: Int
            ) {
                val clickChildModel = childAdapter.getItem(position)
                if(childView!!.id == R.id.textChildTitle){
                    // Clears every other child in the row. For three children, a tap at position 1
                    // leaves isSelect as false, true, false. With no children the range is empty.
                    for(index in 0..childAdapter.data!!.size-1){
                        val childb = childAdapter.getItem(index)
                        if(index == position){
                            childb!!.put("isSelect",true)
                        }
                        else{
                            childb!!.put("isSelect", false)
                        }
                    }
                    childAdapter.notifyDataSetChanged()
                }

                // ChildAdapter registers only textChildTitle, so a click that reaches here always
                // comes from that view.
                if(mChildItemClickListener != null){
                    mChildItemClickListener!!.onChilditemClick(model!!,clickChildModel!!)
                }
            }

        })
        var list = ArrayList<JSONObject>()
        // optJSONArray returns null when "children" is missing, and the !! then throws.
        val childrenArray = model!!.optJSONArray("children")!!
        for(index in 0..childrenArray.length()-1){
            // optJSONObject gives null for an entry that is not an object. That null goes into the
            // list, and ChildAdapter's model!! throws when it binds it.
            val childbj = childrenArray.optJSONObject(index)
            list.add(childbj)
        }
        childAdapter.setData(list)
        // optInt returns 0 when "status" is absent, so such a row gets the status 0 look.
        var status = model!!.optInt("status")
        if(status==1){
            vCursor.visibility = View.VISIBLE
            textTitle.typeface = boldTypeface
            recyclerView.visibility = View.VISIBLE
            // Every branch sets the same top colour and differs only in the bottom background.
            itemlayout.setBackgroundColor(Color.parseColor("#F5F5F5"))
            itemlayoutBottom.setBackgroundColor(Color.parseColor("#00000000"))
        }
        else{
            vCursor.visibility = View.INVISIBLE
            textTitle.typeface = mediumTypeface
            recyclerView.visibility = View.GONE
            // A collapsed row gets a bottom background by status: 2 rounds the top-right corner, 0
            // rounds the bottom-right corner, and any other value uses plain white.
            when(status){
                2->{
                    itemlayout.setBackgroundColor(Color.parseColor("#F5F5F5"))
                    itemlayoutBottom.setBackgroundResource(R.drawable.base_radius_fill_white_right_top_10)
                }
                0->{
                    itemlayout.setBackgroundColor(Color.parseColor("#F5F5F5"))
                    itemlayoutBottom.setBackgroundResource(R.drawable.base_radius_fill_white_right_bottom_10)
                }
                else->{
                    itemlayout.setBackgroundColor(Color.parseColor("#F5F5F5"))
                    itemlayoutBottom.setBackgroundColor(Color.parseColor("#FFFFFF"))
                }
            }
        }
    }

    /**
     * Callback for child clicks. It receives the parent brand object and the clicked child.
     */
    interface IChildItemClickListener{
        fun onChilditemClick(brandObj: JSONObject, childbj: JSONObject)
    }

    /**
     * Renders one row's children and reports clicks on each child's title text.
     */
    class ChildAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<JSONObject>(recyclerView,  R.layout.item_search_child){
        override fun setItemChildListener(helper: BGAViewHolderHelper?, viewType: Int) {
            helper!!.setItemChildClickListener(R.id.textChildTitle)
        }

        override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: JSONObject?) {
            val textChild = helper!!.getTextView(R.id.textChildTitle)
            textChild.text = model!!.optString("title")
            // A missing "isSelect" counts as false, so a child shows as unselected until it is
            // tapped.
            if(model!!.optBoolean("isSelect",false)){
                textChild.setTextColor(Color.parseColor("#3292EB"))
            }
            else{
                textChild.setTextColor(Color.parseColor("#666666"))
            }
        }

    }
}
