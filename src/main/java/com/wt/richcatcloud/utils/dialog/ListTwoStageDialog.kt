/*
 * Shows a bottom sheet with two wheels that pick a parent JSON object and one of its children.
 * setDataList fills the first wheel from the given objects and the second wheel from the chosen
 * object's "children" array. Every child list gets a leading entry with id 0. Each wheel shows
 * ItemBean titles, but the dialog keeps the source JSONObjects in mBrandList and mChildList, so a
 * wheel position maps straight back to its object. Confirm hands both selected objects to OnClick
 * and then closes the dialog.
 */
package com.wt.richcatcloud.utils.dialog

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.annotation.ColorInt
import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.contrarywind.interfaces.IPickerViewData
import com.contrarywind.view.WheelView
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.pro.ProBean
import com.wt.richcatcloud.pro.ProDialog
import kotlinx.android.synthetic.main.dialog_list_two_stage.*
import org.json.JSONObject

class ListTwoStageDialog : ProDialog {

    private val onClick: OnClick?
    private val mBrandList: ArrayList<JSONObject>
    /**
     * Holds the child objects in wheel order, including the leading id-0 entry, so wheel position
     * i is mChildList[i].
     */
    private val mChildList: ArrayList<JSONObject>
    /**
     * Set by the data setters and by wheel scrolls. Confirm dereferences both with !!, so a data
     * setter must run before the confirm button is pressed.
     */
    private var mSelectBrandObj : JSONObject? = null
    private var mSelectChildObj : JSONObject? = null


    constructor(context: Context?, click: OnClick) : super(context) {
        this.onClick = click
        mBrandList = ArrayList()
        mChildList = ArrayList()
    }

    override fun initWindow() {
        val lp = window!!.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        // Sets the height to one third of the screen height, using integer division, e.g. 2000 / 3
        // = 666 pixels.
        lp.height = App.getPhoneHeight() / 3
        window!!.attributes = lp
        window!!.setGravity(Gravity.BOTTOM)
    }

    override fun initView() {
        initBrandWheelView()
        initChildWheelView()
    }

    fun initBrandWheelView() {
        wheelView1.setCyclic(false)
        wheelView1.setLineSpacingMultiplier(3.5f)
        wheelView1.setTextColorOut(Color.parseColor("#999999"))
        wheelView1.setTextColorCenter(Color.parseColor("#2C89F0"))
        wheelView1.setDividerColor(Color.parseColor("#00000000"))
        wheelView1.setDividerType(WheelView.DividerType.FILL)
        wheelView1.setTextSize(14f)
        wheelView1.setItemsVisibleCount(5)
        wheelView1.setTextXOffset(40)
        wheelView1.setOnItemSelectedListener {
            // Maps the wheel position back to the stored object. The dialog does not refresh the
            // child wheel itself; a listener can pass the new brand's children to
            // setChildDataList.
            mSelectBrandObj = mBrandList[it]
            onClick?.let {
                it.onBrandChangeListener(mSelectBrandObj!!)
            }
        }
    }

    fun initChildWheelView() {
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
        wheelView2.setOnItemSelectedListener {
            mSelectChildObj = mChildList[it]
            onClick?.let {
                it.onChildChangeListener(mSelectChildObj!!)
            }
        }
    }

    fun setTipsTitle(tipsTitle: String) {
        textTitle.text = tipsTitle
    }

    fun setTipsTitle(tipsTitle: String, @ColorInt color: Int) {
        textTitle.text = tipsTitle
        textTitle.setTextColor(color)
    }

    /**
     * position selects the parent object. If it has no "children" array, len is 0 and the child
     * wheel shows only the id-0 entry. For example, with a parent whose children are [A, B], the
     * child wheel shows [id 0, A, B] with the id-0 entry selected.
     */
    fun setDataList(list: List<JSONObject>, position: Int) {
        setBrandDataList(list, position)
        val childList = ArrayList<JSONObject>()
        val childArray = list[position].optJSONArray("children")
        val len = childArray?.length() ?: 0
        for (i in 0 until len) {
            val childObj = childArray.optJSONObject(i)
            childList.add(childObj)
        }
        setChildDataList(childList, 0)
    }

    /**
     * Builds display beans from "id" and "title" while keeping the full objects in mBrandList.
     * position must be a valid index into list.
     */
    fun setBrandDataList(list: List<JSONObject>, position: Int) {
        val beanList = ArrayList<ItemBean>()
        for (json in list) {
            val bean = ItemBean()
            bean.id = json.optInt("id")
            bean.title = json.optString("title")
            beanList.add(bean)
        }
        wheelView1.setAdapter(ArrayWheelAdapter(beanList))
        wheelView1.setCurrentItem(position)
        mBrandList.clear()
        mBrandList.addAll(list)
        mSelectBrandObj = list[position]
    }

    /**
     * Inserts the id-0 entry into the caller's list itself, so the list passed in grows by one.
     * Position 0 now selects that entry, and an original child at index k moves to k + 1.
     */
    fun setChildDataList(list: ArrayList<JSONObject>, position: Int) {

        // Leading "no restriction" entry with id 0
        val jsonObject = JSONObject()
        // The id is stored as the string "0". optInt still reads it as 0 when the bean is built.
        jsonObject.put("id", "0")
        jsonObject.put("title", "不限领域")
        list.add(0, jsonObject)

        val beanList = ArrayList<ItemBean>()
        for (json in list) {
            val bean = ItemBean()
            bean.id = json.optInt("id")
            bean.title = json.optString("title")
            beanList.add(bean)
        }
        wheelView2.setAdapter(ArrayWheelAdapter(beanList))
        wheelView2.setCurrentItem(position)
        mChildList.clear()
        mChildList.addAll(list)
        mSelectChildObj = list[position]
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
                onClick?.let {
                    // Sends both selected objects and then dismisses. A child selection of the
                    // id-0 entry means no specific child was chosen.
                    it.onConfirmClick(mSelectBrandObj!!, mSelectChildObj!!)
                }
                dismiss()
            }
        }
    }

    /**
     * Wheel item that shows only title. id is copied from the JSON but the wheel never reads it.
     */
    class ItemBean : ProBean(), IPickerViewData {
        var id = 0
        var title = ""
        override fun getPickerViewText(): String {
            return title
        }

    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_list_two_stage
    }

    interface OnClick {
        fun onConfirmClick(brand: JSONObject, child: JSONObject)
        fun onBrandChangeListener(brand: JSONObject)
        fun onChildChangeListener(brand: JSONObject)
    }


}
