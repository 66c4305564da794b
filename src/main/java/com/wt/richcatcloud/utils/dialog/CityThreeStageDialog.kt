/*
 * Shows a bottom-anchored picker with three wheels over a nested JSON tree in which each node
 * carries an id, a name and a children array. setDataList loads the top level. setOneDataList and
 * setTwoDataList each fill their own wheel, then build the next wheel's items from the selected
 * node's children, so one call cascades down all three wheels and resets the lower two to index 0.
 * Scrolling wheel one or two reruns the same cascade from that level. On confirm, the JSON nodes
 * under the three current items go to the OnClick callback and the dialog closes.
 */
package com.wt.richcatcloud.utils.dialog

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.contrarywind.interfaces.IPickerViewData
import com.contrarywind.view.WheelView
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.pro.ProBean
import com.wt.richcatcloud.pro.ProDialog
import kotlinx.android.synthetic.main.dialog_city_three_stage.*
import org.json.JSONObject

class CityThreeStageDialog(context: Context, click: OnClick) : ProDialog(context) {
    private var mDataList: ArrayList<JSONObject>? = null
    private val onClick: OnClick = click

    override fun initWindow() {
        window!!.attributes = window!!.attributes.apply {
            width = WindowManager.LayoutParams.MATCH_PARENT
            // Height is a third of App.getPhoneHeight() using integer division, so for example
            // 1920 gives 640 and 1000 gives 333.
            height = App.getPhoneHeight() / 3
        }
        window!!.setGravity(Gravity.BOTTOM)
    }

    /**
     * Only styles the wheels and attaches listeners here; the wheels hold no items until
     * setDataList is called.
     */
    override fun initView() {
        initOneWheelView()
        initTwoWheelView()
        initThreeWheelView()
    }

    fun initOneWheelView() {
        wheelView1.setCyclic(false)
        wheelView1.setLineSpacingMultiplier(3.5f)
        wheelView1.setTextColorOut(Color.parseColor("#999999"))
        wheelView1.setTextColorCenter(Color.parseColor("#2C89F0"))
        wheelView1.setDividerColor(Color.parseColor("#00000000"))
        wheelView1.setDividerType(WheelView.DividerType.FILL)
        wheelView1.setTextSize(14f)
        wheelView1.setItemsVisibleCount(5)
        wheelView1.setTextXOffset(40)
        // Rebuilds wheel two from the children of the item now under wheel one, and setTwoDataList
        // then cascades on to wheel three, so both lower wheels restart at index 0 after every
        // top-level scroll.
        wheelView1.setOnItemSelectedListener {
            // The cast holds because every adapter in this class is built from ItemBean lists.
            val itemBean = wheelView1.adapter.getItem(it) as ItemBean
            val jsonObject = itemBean.obj!!
            val jsonArray = jsonObject.optJSONArray("children")
            val newList = ArrayList<ItemBean>()
            for (i in 0 until jsonArray.length()) {
                val temp = jsonArray.optJSONObject(i)
                val bean = ItemBean().apply {
                    id = temp.optInt("id")
                    title = temp.optString("name")
                    obj = temp
                }
                newList.add(bean)
            }
            setTwoDataList(newList, 0)
        }
    }

    fun initTwoWheelView() {
        wheelView2.setCyclic(false)
        wheelView2.setLineSpacingMultiplier(3.5f)
        wheelView2.setTextColorOut(Color.parseColor("#999999"))
        wheelView2.setTextColorCenter(Color.parseColor("#2C89F0"))
        wheelView2.setDividerColor(Color.parseColor("#00000000"))
        wheelView2.setDividerType(WheelView.DividerType.FILL)
        wheelView2.setTextSize(14f)
        wheelView2.setItemsVisibleCount(5)
        wheelView2.setTextXOffset(40)
        wheelView2.setAlphaGradient(true)
        // Same cascade one level down: the children of the item under wheel two replace wheel
        // three's items, starting at index 0, while wheel one keeps its selection.
        wheelView2.setOnItemSelectedListener {
            val itemBean = wheelView2.adapter.getItem(it) as ItemBean
            val jsonObject = itemBean.obj!!
            val jsonArray = jsonObject.optJSONArray("children")
            val newList = ArrayList<ItemBean>()
            for (i in 0 until jsonArray.length()) {
                val temp = jsonArray.optJSONObject(i)
                val bean = ItemBean().apply {
                    id = temp.optInt("id")
                    title = temp.optString("name")
                    obj = temp
                }
                newList.add(bean)
            }
            setThreeDataList(newList, 0)
        }
    }
    fun initThreeWheelView() {
        wheelView3.setCyclic(false)
        wheelView3.setLineSpacingMultiplier(3.5f)
        wheelView3.setTextColorOut(Color.parseColor("#999999"))
        wheelView3.setTextColorCenter(Color.parseColor("#2C89F0"))
        wheelView3.setDividerColor(Color.parseColor("#00000000"))
        wheelView3.setDividerType(WheelView.DividerType.FILL)
        wheelView3.setTextSize(14f)
        wheelView3.setItemsVisibleCount(5)
        wheelView3.setTextXOffset(40)
        wheelView3.setAlphaGradient(true)
        wheelView3.setOnItemSelectedListener {

        }
    }

    fun setTipsTitle(tipsTitle: String) {
        textTitle.text = tipsTitle
    }


    fun setTipsTitle(tipsTitle: String, color: Int) {
        textTitle.text = tipsTitle
        textTitle.setTextColor(color)
    }

    /**
     * Entry point for loading data: position picks the top-level item shown first and must be a
     * valid index in list. For example, with position 2 the third item is selected, its first
     * child is selected on wheel two, and that child's children fill wheel three.
     */
    fun setDataList(list: List<JSONObject>, position: Int) {
        if (mDataList == null) {
            mDataList = ArrayList()
        }
        mDataList!!.clear()
        mDataList!!.addAll(list)
        val newList: ArrayList<ItemBean> = ArrayList<ItemBean>()
        for (temp in list) {
            val bean = ItemBean().apply {
                id = temp.optInt("id")
                title = temp.optString("name")
                obj = temp
            }
            newList.add(bean)
        }
        setOneDataList(newList, position)
    }

    /**
     * Expects the item at position to carry a JSON node with a children array; those children
     * become wheel two's items, with wheel two's first item selected.
     */
    fun setOneDataList(list: List<ItemBean>, position: Int) {
        wheelView1.setAdapter(ArrayWheelAdapter(list))
        wheelView1.setCurrentItem(position)
        val jsonObject = list[position].obj!!
        val jsonArray = jsonObject.optJSONArray("children")
        val newList = ArrayList<ItemBean>()
        for (i in 0 until jsonArray.length()) {
            val temp = jsonArray.optJSONObject(i)
            val bean = ItemBean().apply {
                id = temp.optInt("id")
                title = temp.optString("name")
                obj = temp
            }
            newList.add(bean)
        }
        setTwoDataList(newList, 0)
    }
    /**
     * Passing position 0 here, as both callers do, needs list to hold at least one item, so every
     * node on the first two levels should have a non-empty children array.
     */
    fun setTwoDataList(list: ArrayList<ItemBean>, position: Int) {
        wheelView2.setAdapter(ArrayWheelAdapter(list))
        wheelView2.setCurrentItem(position)
        val jsonObject = list[position].obj!!
        val jsonArray = jsonObject.optJSONArray("children")
        val newList = ArrayList<ItemBean>()
        for (i in 0 until jsonArray.length()) {
            val temp = jsonArray.optJSONObject(i)
            val bean = ItemBean().apply {
                id = temp.optInt("id")
                title = temp.optString("name")
                obj = temp
            }
            newList.add(bean)
        }
        setThreeDataList(newList, 0)
    }

    /**
     * Last level of the cascade: it only fills the wheel, since nothing sits below it.
     */
    fun setThreeDataList(list: ArrayList<ItemBean>, position: Int) {
        wheelView3.setAdapter(ArrayWheelAdapter(list))
        wheelView3.setCurrentItem(position)
    }

    override fun initData() {
        setOnClickListener(R.id.btnCancel)
        setOnClickListener(R.id.btnConfirm)
    }

    /**
     * Confirm reads the current item of each wheel, so all three adapters must have been set
     * through setDataList before the dialog is confirmed; cancel just closes.
     */
    override fun onViewClick(v: View) {
        when (v.id) {
            R.id.btnCancel -> {
                dismiss()
            }
            R.id.btnConfirm -> {
                val oneObj = (wheelView1.adapter.getItem(wheelView1.currentItem) as ItemBean).obj!!
                val twoObj = (wheelView2.adapter.getItem(wheelView2.currentItem) as ItemBean).obj!!
                val threeObj = (wheelView3.adapter.getItem(wheelView3.currentItem) as ItemBean).obj!!
                onClick.onConfirmClick(oneObj, twoObj, threeObj)
                dismiss()
            }
        }
    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_city_three_stage
    }

    interface OnClick {
        /** 确定点击方法 */
        fun onConfirmClick(oneObj:JSONObject,twoObj:JSONObject,threeObj:JSONObject)
    }

    /**
     * Wheel item that keeps its source JSON node in obj, so the cascade can reach that node's
     * children and confirm can hand the node back; the wheel shows title through
     * getPickerViewText.
     */
    class ItemBean: ProBean(), IPickerViewData {

        var id = 0
        var title = ""
        var obj: JSONObject? = null

        override fun getPickerViewText(): String {
            return title
        }
    }
}
