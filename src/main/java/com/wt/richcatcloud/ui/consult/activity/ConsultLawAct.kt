/*
 * Lets the user pick a two-level question category and type a question, then posts it to create a
 * chat and opens ChatAct with the returned id. On start, the category request builds a list with a
 * synthetic "0" entry placed first. setBrandList then preselects the entry whose id equals the
 * intent's brandId and flags it with isSelect. showBrandDialog does nothing until that list is
 * filled; on its first call it builds the dialog and uses the flag for the starting position.
 * Submit requires a selected top-level category and non-empty text, and the selection fields
 * decide both the shown title and the consult_type sent.
 */
package com.wt.richcatcloud.ui.consult.activity

import android.graphics.Color
import android.os.Bundle
import android.view.View

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.chat.ChatAct
import com.wt.richcatcloud.utils.dialog.ListTwoStageDialog

import org.json.JSONArray
import org.json.JSONObject

class ConsultLawAct : ProAct() {

    /**
     * Top-level category, set by the intent preselection or by dialog confirm; submit refuses to
     * run while it is null.
     */
    private var mSelectBrandObj:JSONObject? = null
    /**
     * Second-level category, set only through dialog confirm.
     */
    private var mSelectChildObj:JSONObject? = null
    /**
     * Built on the first open and reused afterwards.
     */
    private var mBrandDialog: ListTwoStageDialog? = null
    /**
     * Empty until the category request succeeds; showBrandDialog depends on this.
     */
    private var mBrandList: ArrayList<JSONObject>? = null

    override fun getLayoutId(): Int {
        return R.layout.act_consult_law
    }

    override fun initView() {
        this.setTitle("法律咨询")
        this.setTitleTextColor(Color.parseColor("#FFFFFF"))
        this.setLineVisible(View.GONE)
        this.setBackBtnDrawable(R.mipmap.pic_back_white)
        this.setToolBarColor(Color.parseColor("#2C89F0"))
        mBrandList = ArrayList()
    }

    override fun initListener() {
        findViewById<MediumTextView>(R.id.textBrandTitle).setOnClickListener{
            this.showBrandDialog()
        }
        findViewById<BoldTextView>(R.id.btnSubmit).setOnClickListener {
            // Validation runs in order, category first and then question text, showing one toast
            // and stopping at the first failure.
            if (mSelectBrandObj == null){
                this.showToast("请选择问题分类")
                return@setOnClickListener
            }
            if (findViewById<MediumEditView>(R.id.editRemark).text.toString().isEmpty()){
                this.showToast("请输入您要咨询的法律问题")
                return@setOnClickListener
            }
            this.showLoading("")
            submitConsultAction()
        }
    }

    override fun initData() {
        showLoading("")
        loadCategoryListAction()
    }

    /**
     * 设置品牌选中
     */
    private fun setSelectBrandTitle(){
        // The child is checked second, so when both are set its title replaces the brand's.
        if (mSelectBrandObj != null){
            findViewById<MediumTextView>(R.id.textBrandTitle).text =
                mSelectBrandObj!!.optString("title")
        }
        if (mSelectChildObj != null){
            findViewById<MediumTextView>(R.id.textBrandTitle).text =
                mSelectChildObj!!.optString("title")
        }
    }

    /**
     * 设置品牌列表
     */
    private fun setBrandList(list:MutableList<JSONObject>){
        for (i in 0 until list.size) {
            val obj = list[i]
            // optInt turns the synthetic entry's string id "0" into 0, so a brandId of 0 selects
            // it. The -1 that getBrandId returns without extras matches no entry unless one has id
            // -1.
            if (obj.optInt("id") == (getBrandId())) {
                // showBrandDialog reads this flag to pick the dialog's starting position.
                obj.put("isSelect",true)
                this.mSelectBrandObj = obj
                this.setSelectBrandTitle() //设置选中品牌
                break
            }
        }
        // Appends rather than replaces, so this relies on being called once per screen.
        mBrandList!!.addAll(list)
    }

    /**
     * 显示分类选择弹窗
     */
    private fun showBrandDialog(){
        // A tap before the categories arrive, or after their request failed, opens nothing.
        if (mBrandList!!.isEmpty()) return
        if (mBrandDialog == null){
            mBrandDialog = ListTwoStageDialog(getContext(),
                object : ListTwoStageDialog.OnClick {
                    override fun onConfirmClick(
                        brandObj: JSONObject,
                        childObj: JSONObject
                    ) {
                        mSelectBrandObj = brandObj
                        mSelectChildObj = childObj
                        setSelectBrandTitle()
                    }

                    override fun onBrandChangeListener(brandObj: JSONObject) {
                        // Rebuilds the second-level list from the chosen brand's "children" and
                        // resets its selection to 0. The synthetic entry has an empty array, so
                        // its list is empty.
                        val childList: ArrayList<JSONObject> = java.util.ArrayList()
                        val childArray = brandObj.optJSONArray("children")
                        for (j in 0 until childArray!!.length()) {
                            childList.add(childArray.optJSONObject(j))
                        }
                        mBrandDialog!!.setChildDataList(childList,0)
                    }

                    override fun onChildChangeListener(brandObj: JSONObject) {
                    }
                })
            mBrandDialog!!.show()
            mBrandDialog!!.setTipsTitle("选择分类")
            // Defaults to 0, the synthetic entry, when no category carries the isSelect flag.
            var selectPos = 0
            for (i in 0 until mBrandList!!.size) {
                if (mBrandList!![i].optBoolean("isSelect")) {
                    selectPos = i
                    break
                }
            }
            // Data is set only when the dialog is created, and later opens show the existing
            // dialog state.
            mBrandDialog!!.setDataList(mBrandList!!, selectPos)
        }else{
            mBrandDialog!!.show()
        }
    }

    private fun getBrandId():Int{
        val bundle: Bundle? = intent.extras
        if (bundle == null) return -1

        return bundle.getInt("brandId",-1)
    }

    /**
     * 获取分类列表
     */
    private fun loadCategoryListAction(){
        val httpParams = HttpParams()
        httpParams.put("type",1)
        onPostRequestAction(HttpUrls.CATEGORY_LIST_URL,httpParams,object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                val array = jsonObject!!.optJSONObject("data")!!.optJSONArray("recursion")
                val brandList: MutableList<JSONObject> = java.util.ArrayList()
                // Placed at index 0, ahead of the server's data.recursion entries, with an empty
                // children array.
                val obj = JSONObject()
                obj.put("id","0")
                obj.put("title","不限领域")
                obj.put("children",JSONArray())
                brandList.add(obj)
                for (i in 0 until array!!.length()) {
                    brandList.add(array.optJSONObject(i))
                }
                setBrandList(brandList)
            }

            override fun onRequestError(response: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }

    /**
     * 创建法律咨询
     */
    private fun submitConsultAction(){
        val httpParams = HttpParams()
        httpParams.put("user_id",getUid())
        // The ids are joined as strings. For example, brand "3" with child "12" gives "312", while
        // brand "3" alone gives "3".
        var type = if (mSelectBrandObj != null) mSelectBrandObj!!.optString("id") else ""
        if (mSelectChildObj != null) type += mSelectChildObj!!.optString("id")
        httpParams.put("consult_type",type)
        httpParams.put("consult_content",findViewById<MediumEditView>(R.id.editRemark).text.toString())
        httpParams.put("type",1)
        onPostRequestAction(HttpUrls.CHAT_CREATE_URL,httpParams,object :
            IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // The returned data.id goes to ChatAct as consultId, together with chatType 1.
                val id: String? = jsonObject!!.optJSONObject("data")!!.optString("id")
                val bundle = Bundle()
                bundle.putString("consultId",id)
                bundle.putInt("chatType",1)
                onIntent(ChatAct::class.java,bundle)
            }

            override fun onRequestError(response: JSONObject?) {
            }

            override fun onRequestFinish() {
            }

        })
    }

}
