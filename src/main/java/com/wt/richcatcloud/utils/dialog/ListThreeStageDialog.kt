/*
 * Shows a bottom sheet with three wheel pickers, each filled with a list of strings and read back
 * by position. Callers load the wheels with setOneList, setTwoList and setThreeList. Each wheel's
 * selection listener stores its position in oneIndex, twoIndex or threeIndex and forwards it to
 * OnChoose, so a caller can react to a change in one stage by loading a new list into the next
 * stage. The confirm button reports the three stored positions, and only the cancel button closes
 * the dialog.
 */
package com.wt.richcatcloud.utils.dialog

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.contrarywind.view.WheelView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.pro.ProDialog

class ListThreeStageDialog : ProDialog {
    /**
     * All three indices start at 0. They change only through the wheel listeners, except that
     * setTwoList also resets twoIndex.
     */
    private var oneIndex = 0
    private var twoIndex = 0
    private var threeIndex = 0
    private var onChoose: OnChoose? = null
    fun setOnChoose(onChoose: OnChoose?) { this.onChoose = onChoose }

    constructor(context: Context) : super(context)

    override fun initWindow() {
        val lp = window!!.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        // Sets the height to two fifths of the screen height in integer pixels. Multiplying before
        // dividing keeps more precision: for 1999 it gives 3998 / 5 = 799, while dividing first
        // would give 399 * 2 = 798.
        lp.height = App.getPhoneHeight() * 2 / 5
        window!!.attributes = lp
        window!!.setGravity(Gravity.BOTTOM)
    }

    override fun initView() {
        initWheel1()
        initWheel2()
        initWheel3()
        findViewById<MediumTextView>(R.id.threeBtnCancel).setOnClickListener {
            dismiss()
        }
        // Reports the stored positions without dismissing, so the listener or the caller decides
        // when the sheet closes.
        findViewById<MediumTextView>(R.id.threeBtnConfirm).setOnClickListener {
            onChoose?.onSure(oneIndex, twoIndex, threeIndex)
        }
    }

    /**
     * Only swaps the adapter. oneIndex and the wheel's current position are left as they were.
     */
    fun setOneList(list: ArrayList<String>) {
        findViewById<WheelView>(R.id.threeWheelView1).setAdapter(ArrayWheelAdapter(list))
    }

    /**
     * Reloading the second stage moves its wheel back to the first item and resets twoIndex to
     * match. A confirm right after a reload therefore reports 0 for this stage.
     */
    fun setTwoList(list: ArrayList<String>) {
        findViewById<WheelView>(R.id.threeWheelView2).setAdapter(ArrayWheelAdapter(list))
        findViewById<WheelView>(R.id.threeWheelView2).setCurrentItem(0)
        twoIndex = 0
    }

    fun setThreeList(list: ArrayList<String>) {
        findViewById<WheelView>(R.id.threeWheelView3).setAdapter(ArrayWheelAdapter(list))
    }

    override fun initData() {
    }

    private fun initWheel1() {
        findViewById<WheelView>(R.id.threeWheelView1).setCyclic(false)
        findViewById<WheelView>(R.id.threeWheelView1).setLineSpacingMultiplier(3.5f)
        findViewById<WheelView>(R.id.threeWheelView1).setTextColorOut(Color.parseColor("#999999"))
        findViewById<WheelView>(R.id.threeWheelView1).setTextColorCenter(Color.parseColor("#2C89F0"))
        findViewById<WheelView>(R.id.threeWheelView1).setDividerColor(Color.parseColor("#00000000"))
        findViewById<WheelView>(R.id.threeWheelView1).setDividerType(WheelView.DividerType.FILL)
        findViewById<WheelView>(R.id.threeWheelView1).setTextSize(14f)
        findViewById<WheelView>(R.id.threeWheelView1).setItemsVisibleCount(5)
        findViewById<WheelView>(R.id.threeWheelView1).setTextXOffset(40)
        // The listener receives the position of the selected item within the adapter's list.
        // Storing it here is what the confirm button later reports.
        findViewById<WheelView>(R.id.threeWheelView1).setOnItemSelectedListener {
            oneIndex = it
            onChoose?.onOneIndex(it)
        }

    }

    private fun initWheel2() {
        findViewById<WheelView>(R.id.threeWheelView2).setCyclic(false)
        findViewById<WheelView>(R.id.threeWheelView2).setLineSpacingMultiplier(3.5f)
        findViewById<WheelView>(R.id.threeWheelView2).setTextColorOut(Color.parseColor("#999999"))
        findViewById<WheelView>(R.id.threeWheelView2).setTextColorCenter(Color.parseColor("#2C89F0"))
        findViewById<WheelView>(R.id.threeWheelView2).setDividerColor(Color.parseColor("#00000000"))
        findViewById<WheelView>(R.id.threeWheelView2).setDividerType(WheelView.DividerType.FILL)
        findViewById<WheelView>(R.id.threeWheelView2).setTextSize(14f)
        findViewById<WheelView>(R.id.threeWheelView2).setItemsVisibleCount(5)
        findViewById<WheelView>(R.id.threeWheelView2).setTextXOffset(40)
        // Passes oneIndex along with the new position, so the listener knows which first-stage
        // entry this second-stage choice belongs to.
        findViewById<WheelView>(R.id.threeWheelView2).setOnItemSelectedListener {
            twoIndex = it
            onChoose?.onTwoIndex(oneIndex, it)
        }

    }

    private fun initWheel3() {
        findViewById<WheelView>(R.id.threeWheelView3).setCyclic(false)
        findViewById<WheelView>(R.id.threeWheelView3).setLineSpacingMultiplier(3.5f)
        findViewById<WheelView>(R.id.threeWheelView3).setTextColorOut(Color.parseColor("#999999"))
        findViewById<WheelView>(R.id.threeWheelView3).setTextColorCenter(Color.parseColor("#2C89F0"))
        findViewById<WheelView>(R.id.threeWheelView3).setDividerColor(Color.parseColor("#00000000"))
        findViewById<WheelView>(R.id.threeWheelView3).setDividerType(WheelView.DividerType.FILL)
        findViewById<WheelView>(R.id.threeWheelView3).setTextSize(14f)
        findViewById<WheelView>(R.id.threeWheelView3).setItemsVisibleCount(5)
        findViewById<WheelView>(R.id.threeWheelView3).setTextXOffset(40)
        findViewById<WheelView>(R.id.threeWheelView3).setOnItemSelectedListener {
            threeIndex = it
            onChoose?.onThreeIndex(it)
        }

    }


    override fun onViewClick(v: View?) {
    }

    override fun initLayoutId(): Int {
        return R.layout.three_wheel_dialog_layout
    }

    /**
     * The host implements this to receive the final positions on confirm, plus a call each time
     * any single wheel's selection changes.
     */
    interface OnChoose {
        fun onSure(oneIndex: Int, twoIndex: Int, threeIndex: Int)
        fun onOneIndex(index: Int)
        fun onTwoIndex(oneIndex: Int, twoIndex: Int)
        fun onThreeIndex(index: Int)
    }
}
