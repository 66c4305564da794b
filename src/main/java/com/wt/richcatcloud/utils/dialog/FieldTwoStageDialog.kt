/*
 * Shows a bottom-anchored picker with two linked wheels: the first lists parent JSON objects and
 * the second lists the selected parent's "children" array. setDataList wraps each parent in an
 * ItemBean and passes them to setOneDataList. That method fills the first wheel, adds a "不限领域"
 * entry with id "0" to the parent's children if it is not already last, and fills the second wheel
 * from index 0. Scrolling the first wheel repeats this rebuild for the new parent, and confirm
 * returns the centered JSON object of each wheel.
 */
package com.wt.richcatcloud.utils.dialog

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.contrarywind.interfaces.IPickerViewData
import com.contrarywind.view.WheelView
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.pro.ProBean
import com.wt.richcatcloud.pro.ProDialog
import kotlinx.android.synthetic.main.dialog_list_two_stage.*
import org.json.JSONArray
import org.json.JSONObject

class FieldTwoStageDialog(context: Context, click: OnClick) : ProDialog(context) {
    private val onClick: OnClick = click
    /**
     * Holds a copy of the last list given to setDataList; it is cleared and refilled on each call
     * rather than replaced.
     */
    private var mDataList: ArrayList<JSONObject>? = null

    override fun initWindow() {
        // 设置window属性
        val lp = window!!.attributes
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        // The height is one third of App.getPhoneHeight(), so a value of 2400 gives 800, and the
        // width fills the screen.
        lp.height = App.getPhoneHeight() / 3
        // 设置居中或者底部
        window!!.attributes = lp
        window!!.setGravity(Gravity.BOTTOM)
    }

    override fun initView() {
        initOneWheelView()
        initTwoWheelView()
    }

    fun initOneWheelView() {
        wheelView1.apply {
            setCyclic(false)// 是否循环滚动
            setLineSpacingMultiplier(3.5f)// 设置分割线之间的间距
            setTextColorOut(Color.parseColor("#999999"))// 设置未选中项文字颜色
            setTextColorCenter(Color.parseColor("#2C89F0"))// 设置选中项文字颜色
            setDividerColor(Color.parseColor("#00000000"))// 设置分割线的颜色
            setDividerType(WheelView.DividerType.FILL)// 设置分割线的类型
            setTextSize(14f)
            setItemsVisibleCount(5)// 设置每页显示的item数
            setTextXOffset(40)
            // The listener receives the index of the newly centered parent. The child wheel is
            // rebuilt from that parent's JSON and reset to index 0, so an earlier child choice is
            // not kept.
            setOnItemSelectedListener {
                val obj = (wheelView1.adapter.getItem(it) as ItemBean).obj!!
                val childArray = obj.optJSONArray("children")
                val childObj = JSONObject().apply {
                    put("id", "0")
                    put("title", "不限领域")
                    put("children", JSONArray())
                }
                // Appended to the parent's own children array once, as setOneDataList does, so
                // every sub-field stays choosable.
                if (childArray.optJSONObject(childArray.length() - 1)?.optString("id") != "0") childArray.put(childObj)
                // Each child keeps its own JSONObject in obj so the confirm handler can hand it
                // back unchanged.
                val list = ArrayList<ItemBean>()
                for (index in 0 until childArray.length()) {
                    val tObj = childArray.optJSONObject(index)
                    list.add(ItemBean().apply {
                        this.id = tObj.optInt("id")
                        this.title = tObj.optString("title")
                        this.obj = tObj
                    })
                }
                setTwoDataList(list, 0)
            }
        }
    }

    fun initTwoWheelView() {
        wheelView2.apply {
            setCyclic(false)// 是否循环滚动
            setLineSpacingMultiplier(3.5f)// 设置分割线之间的间距
            setTextColorOut(Color.parseColor("#999999"))// 设置未选中项文字颜色
            setTextColorCenter(Color.parseColor("#2C89F0"))// 设置选中项文字颜色
            setDividerColor(Color.parseColor("#00000000"))// 设置分割线的颜色
            setDividerType(WheelView.DividerType.FILL)// 设置分割线的类型
            setTextSize(14f)
            setItemsVisibleCount(5)// 设置每页显示的item数
            setTextXOffset(40)
            setAlphaGradient(true)
            setOnItemSelectedListener {

            }
        }
    }

    /**
     * 提示文字
     */
    fun setTipsTitle(tipsTitle: String) {
        textTitle.text = tipsTitle
    }

    /**
     * 提示文字
     */
    fun setTipsTitle(tipsTitle: String, color: Int) {
        textTitle.text = tipsTitle
        textTitle.setTextColor(color)
    }

    /**
     * position must be a valid index into list, because setOneDataList reads list[position]
     * directly.
     */
    fun setDataList(list: ArrayList<JSONObject>, position: Int) {
        if (mDataList == null) {
            mDataList = ArrayList()
        }
        mDataList!!.clear()
        mDataList!!.addAll(list)

        val ids = ArrayList<ItemBean>()
        list.forEach {
            ids.add(ItemBean().apply {
                this.id = it.optInt("id")
                this.title = it.optString("title")
                this.obj = it
            })
        }
        setOneDataList(ids, position)
    }

    fun setOneDataList(list: ArrayList<ItemBean>, position: Int) {
        wheelView1.adapter = ArrayWheelAdapter(list)
        wheelView1.currentItem = position
        // This needs obj to be set on the ItemBean; items built in setDataList always set it.
        val obj = list[position].obj!!
        val childArray = obj.optJSONArray("children")
        val childObj = JSONObject().apply {
            put("id", "0")
            put("title", "不限领域")
            put("children", JSONArray())
        }
        // Only the last element is checked, so repeated calls add the entry once: children with
        // ids 5 and 7 become three entries, and a later call finds id "0" last and adds nothing.
        // The entry is added to the caller's own JSON, so it stays in their data afterward.
        if (childArray.optJSONObject(childArray.length() - 1)?.optString("id") != "0") childArray.put(childObj)
        val ids = ArrayList<ItemBean>()
        for (index in 0 until childArray.length()) {
            val tObj = childArray.optJSONObject(index)
            ids.add(ItemBean().apply {
                this.id = tObj.optInt("id")
                this.title = tObj.optString("title")
                this.obj = tObj
            })
        }
        // The child wheel always starts at its first entry, whatever position was passed in.
        setTwoDataList(ids, 0)
    }

    fun setTwoDataList(list: ArrayList<ItemBean>, position: Int) {
        wheelView2.adapter = ArrayWheelAdapter(list)
        wheelView2.currentItem = position
    }

    override fun initData() {
        setOnClickListener(R.id.btnCancel)
        setOnClickListener(R.id.btnConfirm)
    }

    override fun onViewClick(v: View) {
        when (v.id) {
            R.id.btnCancel -> {
                dismiss()
            }
            R.id.btnConfirm -> {
                // This reads currentItem rather than a value saved by a listener, so the centered
                // items are used even if the user never scrolled.
                val oneItem =
                    wheelView1.adapter.getItem(wheelView1.currentItem) as ItemBean
                val oneObj = oneItem.obj!!
                val twoItem =
                    wheelView2.adapter.getItem(wheelView2.currentItem) as ItemBean
                val twoObj = twoItem.obj!!
                // These are the same instances stored in the wheel items, so choosing the added
                // entry delivers an object with id "0" and title "不限领域".
                onClick?.onConfirmClick(oneObj, twoObj)
                dismiss()
            }
        }
    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_list_two_stage
    }

    interface OnClick {
        fun onConfirmClick(oneObj: JSONObject, twoObj: JSONObject)
    }

    /**
     * Wheel item whose title is drawn on the wheel, while obj keeps the source JSON for the
     * listener and the confirm handler.
     */
    class ItemBean : ProBean(), IPickerViewData {
        var id: Int = 0
        var title: String = ""
        var obj: JSONObject? = null

        // 滚轮上显示的文字
        override fun getPickerViewText(): String {
            return title
        }
    }
}
