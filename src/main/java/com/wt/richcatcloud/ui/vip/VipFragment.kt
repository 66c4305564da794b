/*
 * Shows the user's membership page: a header with avatar, name and membership state, usage counts,
 * and the price of one membership offer. initData and pull-to-refresh both start the same two POST
 * requests, one for user info and one for the membership list. Their success callbacks fill the
 * header and counts, and the price block. The first list entry is kept in mVipInfoObj, and the
 * open button needs it before it will start VipPayAct. Most view lookups go through requireView(),
 * so the fill methods assume the fragment view still exists.
 */
package com.wt.richcatcloud.ui.vip

import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import cn.bingoogolapple.photopicker.widget.BGAImageView
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProFragment
import com.wt.richcatcloud.ui.vip.activity.VipPayAct
import org.json.JSONObject

class VipFragment : ProFragment() {
    /**
     * Holds the first entry of the membership list once it has loaded. It stays null until then,
     * and while it is null the open button does nothing.
     */
    var mVipInfoObj: JSONObject? = null
    override fun getLayoutId(): Int {
        return R.layout.tab_vip
    }

    override fun initView() {
        // Moves the title below the status bar. Top padding is the status bar height plus 8dp, and
        // bottom padding is 8dp; for example, a 72px status bar at density 3 gives 72 + 24 = 96px
        // on top.
        requireView().findViewById<BoldTextView>(R.id.textTitle).setPadding(0, getStatusBarHeight() + App.dp2px(8f), 0, App.dp2px(8f))
        initRefreshLayout()
        // The counts block starts hidden, and only setNumInfo shows it, so it stays hidden until
        // user info with a userVip object arrives.
        requireView().findViewById<LinearLayout>(R.id.parentLayout).visibility = View.GONE
    }

    override fun initListener() {
        requireView().findViewById<LinearLayout>(R.id.openVip).setOnClickListener {
            if (mVipInfoObj != null) {
                val bundle = Bundle()
                // Only the id of the stored entry is passed to the payment screen, under the key
                // vipId.
                bundle.putString("vipId", mVipInfoObj!!.optString("id"))
                onIntent(VipPayAct::class.java, bundle)
            }
        }
    }

    override fun initData() {
        // Both requests start at once without waiting for each other, and neither uses the other's
        // result.
        showLoading("")
        loadUserInfoAction()
        loadVipListAction()
    }

    private fun initRefreshLayout() {
        // Load-more is switched off here, so only pull-to-refresh is active, and a refresh reruns
        // the same two requests as initData.
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            loadUserInfoAction()
            loadVipListAction()
        }
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            // This listener loads nothing; after 500 ms it only marks load-more as finished with
            // no more data.
            Handler().postDelayed({
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
            }, 500)
        }
    }

    override fun processLogic(savedInstanceState: Bundle?) {}

    private fun setUserInfo(obj: JSONObject) {
        ImageUtil.getInstance().loadImage(context, requireView().findViewById<BGAImageView>(R.id.imgHeader), obj.optString("avatar"), R.mipmap.user_head)
        requireView().findViewById<BoldTextView>(R.id.textUserName).setText(obj.optString("nickname"))
        // optInt gives 0 when vipStatus is missing, so such a user gets the first branch. A value
        // that matches no branch leaves the header views as they were.
        when (obj.optInt("vipStatus")) {
            0 -> { // 普通用户
                requireView().findViewById<ImageView>(R.id.imgVipType).setVisibility(View.GONE)
                requireView().findViewById<MediumTextView>(R.id.textDuration).setText("\u666e\u901a\u7528\u6237")
                requireView().findViewById<MediumTextView>(R.id.textDuration).setTextColor(Color.parseColor("#7A7A7A"))
                requireView().findViewById<ImageView>(R.id.imgVipLable).setVisibility(View.GONE)
                requireView().findViewById<LinearLayout>(R.id.priceLayout).setVisibility(View.VISIBLE)
                requireView().findViewById<BoldTextView>(R.id.btnBuy).setText("\u8d2d\u4e70\u5f8b\u53cb\u5305")
            }
            2, 3 -> { // vip未过期
                // Statuses 2 and 3 share one layout: the expiry text built from viptime_text plus
                // a fixed suffix, the label icon shown and the price block hidden.
                requireView().findViewById<ImageView>(R.id.imgVipType).setImageResource(R.mipmap.pic_vip_icon)
                requireView().findViewById<ImageView>(R.id.imgVipType).setVisibility(View.VISIBLE)
                requireView().findViewById<MediumTextView>(R.id.textDuration).setText(obj.optString("viptime_text") + "\u5230\u671f")
                requireView().findViewById<MediumTextView>(R.id.textDuration).setTextColor(Color.parseColor("#7A7A7A"))
                requireView().findViewById<ImageView>(R.id.imgVipLable).setVisibility(View.VISIBLE)
                requireView().findViewById<LinearLayout>(R.id.priceLayout).setVisibility(View.GONE)
                requireView().findViewById<BoldTextView>(R.id.btnBuy).setText("\u7acb\u5373\u7eed\u8d39")
            }
            1 -> { // vip已过期
                // The expired state uses its own icon and a highlight colour for the notice, and
                // shows the price block again, as status 0 does.
                requireView().findViewById<ImageView>(R.id.imgVipType).setImageResource(R.mipmap.pic_vip_overdue_icon)
                requireView().findViewById<ImageView>(R.id.imgVipType).setVisibility(View.VISIBLE)
                requireView().findViewById<MediumTextView>(R.id.textDuration).setText("\u60a8\u7684VIP\u6743\u76ca\u5df2\u5931\u6548\uff0c\u7eed\u8d39\u66f4\u591a\u60ca\u559c")
                requireView().findViewById<MediumTextView>(R.id.textDuration).setTextColor(Color.parseColor("#EC6A41"))
                requireView().findViewById<ImageView>(R.id.imgVipLable).setVisibility(View.GONE)
                requireView().findViewById<LinearLayout>(R.id.priceLayout).setVisibility(View.VISIBLE)
                requireView().findViewById<BoldTextView>(R.id.btnBuy).setText("\u7acb\u5373\u7eed\u8d39")
            }
        }
        // Counts are updated only when the response carries a userVip object. Otherwise the
        // earlier counts and the visibility of the counts block stay unchanged.
        val obj1 = obj.optJSONObject("userVip")
        if (obj1 != null) {
            setNumInfo(obj1)
        }
    }

    /**
     * Writes each count as its string value plus a fixed suffix. optString returns an empty string
     * for a missing key, so a missing count shows only the suffix.
     */
    fun setNumInfo(obj: JSONObject) {
        requireView().findViewById<MediumTextView>(R.id.vip1Text1).setText(obj.optString("consult") + "\u6b21")
        requireView().findViewById<MediumTextView>(R.id.vip1Text2).setText(obj.optString("service") + "\u6b21")
        requireView().findViewById<MediumTextView>(R.id.vip1Text3).setText(obj.optString("contract") + "\u6b21")
        // The fourth slot is always cleared instead of being filled from the response.
        requireView().findViewById<MediumTextView>(R.id.vip1Text4).setText("")
        requireView().findViewById<MediumTextView>(R.id.vip1Text5).setText(obj.optString("course") + "\u6b21")
        // Showing the block here is the only step that undoes the hiding done in initView.
        requireView().findViewById<LinearLayout>(R.id.parentLayout).visibility = View.VISIBLE
    }

    private fun setVipPriceInfo(list: ArrayList<JSONObject>) {
        // An empty list changes nothing, so mVipInfoObj and the price views keep their earlier
        // values. When there are entries, only the first one is used.
        if (list.size > 0) {
            mVipInfoObj = list.get(0)
            requireView().findViewById<BoldTextView>(R.id.textPrice).setText(mVipInfoObj!!.optString("price"))
            requireView().findViewById<MediumTextView>(R.id.marketPrice).setText("\u00a5" + mVipInfoObj!!.optString("market_price"))
            // Assigning flags replaces every paint flag with strike-through alone, so
            // anti-aliasing has to be turned back on in the next line.
            requireView().findViewById<MediumTextView>(R.id.marketPrice).paint.flags = Paint.STRIKE_THRU_TEXT_FLAG //中间横线
            requireView().findViewById<MediumTextView>(R.id.marketPrice).paint.setAntiAlias(true);//抗锯齿
        }
    }

    /**
     * 获取用户信息
     */
    fun loadUserInfoAction() {
        val params = HttpParams()
        onPostRequestAction(HttpUrls.USER_INFO_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // Requires a data object in the response; the !! operators throw if resObj or data
                // is absent.
                val obj = resObj!!.optJSONObject("data")!!
                val userInfo = obj.optJSONObject("userinfo")
                setUserInfo(userInfo)
            }

            override fun onRequestError(resObj: JSONObject?) {
            }

            override fun onRequestFinish() {
                // Uses view?. because this callback may run after the fragment view is gone, and
                // then nothing happens. Both requests call finishRefresh, so whichever finishes
                // first ends the refresh indicator.
                view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh()
            }
        })
    }

    private fun loadVipListAction() {
        val params = HttpParams()
        onPostRequestAction(HttpUrls.GET_USER_VIP_LIST, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                val obj = resObj!!.optJSONObject("data")!!
                val array = obj.optJSONArray("lists")
                val list = ArrayList<JSONObject>()
                // Copies the lists array in order, so index 0 of the response becomes the offer
                // that is shown and bought.
                val length = array.length()
                for (i in 0 until length) {
                    list.add(array.optJSONObject(i))
                }
                setVipPriceInfo(list)
            }

            override fun onRequestError(resObj: JSONObject?) {
            }

            override fun onRequestFinish() {
                view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh()
            }

        })
    }
}
