/*
 * Shows a bottom-anchored single-wheel picker over a list of JSON objects and returns the chosen
 * object on confirm. setBrandDataList builds display items from each object's id and title and
 * stores the objects in mBrandList in the same order. It also seeds the selection from position,
 * and the wheel listener then maps each scroll index back into mBrandList. Cancel only dismisses,
 * while confirm passes the current selection to OnClick and then dismisses.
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
import kotlinx.android.synthetic.main.dialog_list.*
import org.json.JSONObject

class ListDialog(context: Context?, click: OnClick) : ProDialog(context) {
    private val onClick: OnClick = click
    private var mBrandList: ArrayList<JSONObject> = ArrayList()
    /**
     * Updated by setBrandDataList and by the wheel listener; confirm sends whatever this holds at
     * that moment.
     */
    private var mSelectBrandObj: JSONObject? = null

    override fun initWindow() {
        // 设置window属性
        val lp = window!!.attributes
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        // Sized the same way as the two-stage dialog: full width and one third of
        // App.getPhoneHeight().
        lp.height = App.getPhoneHeight() / 3
        // 设置居中或者底部
        window!!.attributes = lp
        window!!.setGravity(Gravity.BOTTOM)
    }

    override fun initView() {
        initBrandWheelView()
    }

    fun initBrandWheelView() {
        wheelView.apply {
            setCyclic(false)// 是否循环滚动
            setLineSpacingMultiplier(3.5f)// 设置分割线之间的间距
            setTextColorOut(Color.parseColor("#999999"))// 设置未选中项文字颜色
            setTextColorCenter(Color.parseColor("#2C89F0"))// 设置选中项文字颜色
            setDividerColor(Color.parseColor("#00000000"))// 设置分割线的颜色
            setDividerType(WheelView.DividerType.FILL)// 设置分割线的类型
            setTextSize(14f)
            setItemsVisibleCount(5)// 设置每页显示的item数
            setTextXOffset(40)
            setOnItemSelectedListener {
                // Index it lines up with mBrandList because the adapter items and mBrandList are
                // built from the same list in the same order.
                mSelectBrandObj = mBrandList[it]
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

    fun setDataList(list: List<JSONObject>, position: Int) {
        setBrandDataList(list, position)
    }

    fun setBrandDataList(list: List<JSONObject>, position: Int) {
        val ids = ArrayList<ItemBean>()
        list.forEach {
            ids.add(ItemBean().apply {
                this.id = it.optInt("id")
                this.title = it.optString("title")
            })
        }
        // ItemBean carries no JSON here, so the selection is looked up by index in mBrandList
        // rather than taken from the adapter item.
        wheelView.adapter = ArrayWheelAdapter(ids)
        wheelView.currentItem = position
        mBrandList.clear()
        mBrandList.addAll(list)
        // Setting this directly means confirm returns the item at position even if the wheel is
        // never scrolled. position must be within list, or this throws IndexOutOfBoundsException.
        mSelectBrandObj = list[position]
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
                // mSelectBrandObj holds a value only after setBrandDataList has run.
                onClick?.onConfirmClick(mSelectBrandObj!!)
                dismiss()
            }
        }
    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_list
    }

    interface OnClick {
        fun onConfirmClick(brand: JSONObject)
    }

    /**
     * Display-only wheel item whose title is the text drawn on the wheel.
     */
    class ItemBean : ProBean(), IPickerViewData {
        var id: Int = 0
        var title: String = ""

        // 滚轮上显示的文字
        override fun getPickerViewText(): String {
            return title
        }
    }
}
