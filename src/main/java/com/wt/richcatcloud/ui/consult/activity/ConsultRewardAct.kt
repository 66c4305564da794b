/*
 * Lets the user pick a consultation category (a parent plus one of its children), type a question
 * and choose one reward amount from a three-column grid, then submits an order and opens
 * ConsultRewardOrderPayAct with the returned order id. initData starts two POST requests: one
 * fills the price adapter, the other fills mBrandList, which feeds the two-stage dialog. Selection
 * state lives in two places: the "isSelect" flag on each price item, and the parent and child
 * objects stored by the dialog's confirm callback. The submit handler checks all of these before
 * submitOrderAction builds its request from them.
 */
package com.wt.richcatcloud.ui.consult.activity

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import com.lzy.okgo.model.HttpParams
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.consult.adapter.ConsultRewardPriceAdapter
import com.wt.richcatcloud.utils.dialog.ListTwoStageDialog
import com.wt.richcatcloud.utils.recyclerview.GridSpacingItemDecoration
import kotlinx.android.synthetic.main.act_consult_reward.*
import org.json.JSONArray
import org.json.JSONObject

class ConsultRewardAct : ProAct() {

    /**
     * Category list shown in the dialog; it starts empty in initView and is only ever appended to
     * by setBrandList.
     */
    private var mBrandList: ArrayList<JSONObject>? = null
    private var mPriceAdapter: ConsultRewardPriceAdapter? = null

    private var mBrandDialog: ListTwoStageDialog? = null
    /**
     * Parent and child chosen in the dialog; both are assigned together, and only in
     * onConfirmClick.
     */
    private var mSelectBrandObj: JSONObject? = null
    private var mSelectChildObj: JSONObject? = null

    override fun getLayoutId(): Int {
        return R.layout.act_consult_reward
    }

    override fun initView() {
        setTitle("法律咨询")
        setTitleTextColor(Color.parseColor("#FFFFFF"))
        setLineVisible(View.GONE)
        setBackBtnDrawable(R.mipmap.pic_back_white)

        setToolBarColor(Color.parseColor("#2C89F0"))
        initRecyclerView()
        mBrandList = ArrayList()
    }

    override fun initListener() {
        textBrandTitle.setOnClickListener {
            showBrandDialog()
        }

        btnSubmit.setOnClickListener {
            // Checks run in order and the first failure shows a toast and stops, so the order
            // request is only sent when category, question and price are all present.
            if(mSelectBrandObj == null) {
                showToast("请选择咨询类型")
                return@setOnClickListener
            }
            if(mSelectChildObj == null) {
                showToast("请选择咨询类型")
                return@setOnClickListener
            }
            if(editRemark.text.toString().isEmpty()) {
                showToast("请输入您要咨询的问题")
                return@setOnClickListener
            }
            if(getSelectPriceItem() == null) {
                showToast("请选择打赏金额")
                return@setOnClickListener
            }

            //提交订单
            submitOrderAction()
        }
    }

    override fun initData() {
        showLoading("")
        loadRewardPriceAction()
        loadCategoryListAction()
    }

    private fun initRecyclerView() {
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.isFocusableInTouchMode = false

        val space = App.dp2px(14F)
        recyclerView.addItemDecoration(GridSpacingItemDecoration(3, space, false))
        recyclerView.layoutManager = GridLayoutManager(getContext(), 3)
        mPriceAdapter = ConsultRewardPriceAdapter(recyclerView)
        recyclerView.adapter = mPriceAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()

        // Single selection: every item is rewritten on each tap, e.g. tapping position 2 of six
        // items sets item 2 to true and items 0, 1, 3, 4, 5 to false, then the whole grid is
        // redrawn.
        mPriceAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            val jsonObject = mPriceAdapter!!.getItem(position)
            when(view.id) {
                R.id.itemLayout -> {
                    for(i in 0 until mPriceAdapter!!.data.size) {
                        val item = mPriceAdapter!!.getItem(i)
                        if(i == position) {
                            item.put("isSelect", true)
                        } else {
                            item.put("isSelect", false)
                        }
                    }
                    mPriceAdapter!!.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * When both objects are set, the child's title is assigned last and is the one displayed.
     */
    private fun setSelectBrandTitle() {
        if(mSelectBrandObj != null) {
            textBrandTitle.text = mSelectBrandObj!!.optString("title")
        }
        if(mSelectChildObj != null) {
            textBrandTitle.text = mSelectChildObj!!.optString("title")
        }
    }

    /**
     * Returns the first item flagged "isSelect"; optBoolean treats a missing key as false, so this
     * gives null until the user has tapped a price.
     */
    private fun getSelectPriceItem(): JSONObject? {
        for(i in 0 until mPriceAdapter!!.data.size) {
            val item = mPriceAdapter!!.getItem(i)
            if(item.optBoolean("isSelect"))
                return item
        }
        return null
    }

    /**
     * Appends without clearing, so entries from any earlier call stay in the list.
     */
    private fun setBrandList(list: MutableList<JSONObject>) {
        mBrandList!!.addAll(list)
    }

    private fun setRewardPriceList(list: MutableList<JSONObject>) {
        mPriceAdapter!!.setData(list)
    }

    /**
     * The dialog is built once, on the first open with data, and reused afterwards; later opens
     * only call show, so the dialog keeps its previous list and position. Nothing opens until the
     * category request has filled mBrandList.
     */
    private fun showBrandDialog() {
        if (mBrandList!!.isEmpty()) return
        if(mBrandDialog == null) {
            mBrandDialog = ListTwoStageDialog(getContext(), object : ListTwoStageDialog.OnClick {
                override fun onConfirmClick(fatherObj: JSONObject, childObj: JSONObject) {
                    mSelectBrandObj = fatherObj
                    mSelectChildObj = childObj
                    setSelectBrandTitle()
                }

                // When the highlighted parent changes, the child column is rebuilt from that
                // parent's "children" array and reset to index 0.
                override fun onBrandChangeListener(fatherObj: JSONObject) {
                    val childList = ArrayList<JSONObject>()
                    val childArray = fatherObj.optJSONArray("children")
                    for(i in 0 until childArray.length()) {
                        childList.add(childArray.optJSONObject(i))
                    }
                    mBrandDialog!!.setChildDataList(childList, 0)
                }

                override fun onChildChangeListener(childObj: JSONObject) {
                }

            })
            mBrandDialog!!.show()
            mBrandDialog!!.setTipsTitle("选择分类")
            mBrandDialog!!.setDataList(mBrandList!!, 0)
        } else {
            mBrandDialog!!.show()
        }
    }

    //获取打赏金额列表
    private fun loadRewardPriceAction() {
        val mParams = HttpParams()
        mParams.put("category", 1)
        // On success, each object in the "data" array becomes one grid item; the errors and finish
        // callbacks do nothing here.
        onPostRequestAction(HttpUrls.REWARD_PRICE_URL, mParams, object : IRequestCallback {
            override fun onRequestSuccess(msgString: String?, responseData: JSONObject?) {
                val dataArray = responseData!!.optJSONArray("data")
                val monthList = ArrayList<JSONObject>()
                for (i in 0 until dataArray.length()) {
                    monthList.add(dataArray.optJSONObject(i))
                }
                setRewardPriceList(monthList)
            }

            override fun onRequestError(data: JSONObject?) {
            }

            override fun onRequestFinish() {
            }

        })
    }

    //获取分类列表
    private fun loadCategoryListAction() {
        val mParams = HttpParams()
        mParams.put("type", 1)
        onPostRequestAction(HttpUrls.CATEGORY_LIST_URL, mParams, object : IRequestCallback {
            override fun onRequestSuccess(msgString: String?, responseData: JSONObject?) {
                // The list comes from data.recursion, and a synthetic entry with id "0" and an
                // empty children array is put first. For example, 4 categories from the server
                // give a list of 5.
                val dataArray = responseData!!.optJSONObject("data").optJSONArray("recursion")
                val mList = ArrayList<JSONObject>()
                val mItem = JSONObject()
                mItem.put("id", "0")
                mItem.put("title", "不限领域")
                mItem.put("children", JSONArray())
                mList.add(mItem)
                for(i in 0 until dataArray.length()) {
                    mList.add(dataArray.optJSONObject(i))
                }
                setBrandList(mList)
            }

            override fun onRequestError(data: JSONObject?) {
            }

            override fun onRequestFinish() {
            }

        })
    }

    //提交订单
    private fun submitOrderAction() {
        showLoading("", false, true)
        val mParams = HttpParams()
        mParams.put("uid", getUid())
        // The non-null assertions rely on the submit listener having checked these same values
        // just before this call; type1 and type2 carry the parent and child ids.
        mParams.put("type1", mSelectBrandObj!!.optString("id"))
        mParams.put("type2", mSelectChildObj!!.optString("id"))
        mParams.put("content", editRemark.text.toString())
        mParams.put("price_id", getSelectPriceItem()!!.optString("id"))
        onPostRequestAction(HttpUrls.REWARD_ORDER_SUBMIT_URL, mParams, object : IRequestCallback {
            override fun onRequestSuccess(msgString: String?, responseData: JSONObject?) {
                val dataObj = responseData!!.optJSONObject("data")
                val mBundle = Bundle()
                // The server's "ids" field is passed on under the key "orderId" to the payment
                // screen.
                mBundle.putString("orderId", dataObj.optString("ids"))
                onIntent(ConsultRewardOrderPayAct::class.java, mBundle)
            }

            override fun onRequestError(data: JSONObject?) {
                // The server's "msg" text is shown to the user as is.
                showToast(data!!.optString("msg"))
            }

            override fun onRequestFinish() {
            }

        })
    }
}
