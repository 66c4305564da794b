/*
 * Shows a two-column grid of consult categories, loaded from the server in pages of 20, with
 * pull-to-refresh and load-more. The current page lives in mPage. The refresh and load-more
 * listeners change mPage, then call loadConsultListAction. On success, setConsultList either
 * replaces or extends the adapter's rows and stops load-more once the server's total is reached.
 * Tapping a card opens ConsultLawAct with the card's "one_type" value, which that screen uses to
 * preselect a category.
 */
package com.wt.richcatcloud.ui.consult

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProFragment
import com.wt.richcatcloud.ui.consult.activity.ConsultLawAct
import com.wt.richcatcloud.utils.recyclerview.GridSpacingItemDecoration

import org.json.JSONObject

class ConsultFragment : ProFragment() {

    /**
     * Page sent to the server. Initial load and refresh set it to 1 and load-more increments it,
     * while a failed request steps it back so the next load-more retries the same page.
     */
    private var mPage = 1
    /**
     * Created in initRecyclerView and later used with !!, so initView must run before any list
     * response is handled.
     */
    private var mItemAdapter: ItemAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.tab_consult
    }

    override fun initView() {
        // Top padding equal to the status bar height keeps the title bar content below the status
        // bar.
        requireView().findViewById<LinearLayout>(R.id.titleBarLayout).setPadding(0,getStatusBarHeight(),0,0)
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
    }

    override fun processLogic(savedInstanceState: Bundle?) {
    }

    override fun initData() {
        showLoading("")
        mPage = 1
        loadConsultListAction()
    }

    private fun initRefreshLayout() {
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            // Resetting to page 1 makes setConsultList replace the rows instead of appending them.
            mPage = 1
            this.loadConsultListAction()
        }
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            // The page is advanced before the request and rolled back in onRequestError if the
            // request fails.
            mPage++
            this.loadConsultListAction()
        }
    }

    private fun initRecyclerView() {
        val spacing = App.dp2px(10f)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
            GridSpacingItemDecoration(2,
                spacing,
                true)
        )
        val layoutManager = GridLayoutManager(context,2)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager

        mItemAdapter =
            ItemAdapter(requireView().findViewById(R.id.recyclerView))
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mItemAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        // Only itemLayout is registered in setItemChildListener, so this handler reacts to taps on
        // the whole card. The row's "one_type" is passed as "brandId" and compared with category
        // ids in ConsultLawAct.
        mItemAdapter!!.setOnItemChildClickListener { recyclerView: ViewGroup?, childView: View, position: Int ->
            val obj = mItemAdapter!!.getItem(position) as JSONObject
            if (childView.id == R.id.itemLayout){
                val bundle = Bundle()
                bundle.putInt("brandId",obj.optInt("one_type"))
                onIntent(ConsultLawAct::class.java,bundle)
            }
        }
    }

    private fun loadConsultListAction(){
        val httpParams = HttpParams()
        httpParams.put("page",mPage)
        httpParams.put("limit",20)
        onPostRequestAction(HttpUrls.CONSULT_LIST_URL,httpParams,object : IRequestCallback{
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // The handler expects data.lists and data.total; a missing data object or lists
                // array throws at the !!.
                val obj = jsonObject!!.optJSONObject("data")
                val array = obj!!.optJSONArray("lists")
                val count = obj!!.optInt("total")
                val list: MutableList<JSONObject> = ArrayList()
                for (i in 0 until array!!.length()) {
                    val objItem = array.optJSONObject(i)
                    list.add(objItem)
                }
                setConsultList(list,count)
            }

            override fun onRequestError(response: JSONObject?) {
                // Page 1 is never decremented, so a failed first load keeps mPage at 1.
                if (mPage > 1) mPage--
            }

            override fun onRequestFinish() {
                // Both are called whichever gesture started the request, so the active indicator
                // always stops.
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }

        })
    }

    private fun setConsultList(list: MutableList<JSONObject>, totalCount: Int) {
        if (mPage == 1) mItemAdapter!!.setData(list)
        else mItemAdapter!!.addMoreData(list)

        val listSize: Int = this.mItemAdapter!!.getData().size
        // Example with total 45: pages 1 and 2 give 40 rows and load-more stays on. Page 3 adds 5
        // rows, making 45, so no more data is signalled.
        if (listSize >= totalCount) {
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
        }
    }

    /**
     * Binds each JSONObject row to item_consult and reports child clicks through the fragment's
     * listener.
     */
    class ItemAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<JSONObject>(recyclerView,R.layout.item_consult) {

        override fun setItemChildListener(helper: BGAViewHolderHelper?, viewType: Int) {
            helper!!.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: JSONObject?) {
            var imgIcon: ImageView = helper!!.getImageView(R.id.imgIcon)
            // The row's "icon" string goes to ImageUtil as the image source and "title" fills the
            // text.
            ImageUtil.getInstance().loadImage(mContext,imgIcon,model!!.optString("icon"))
            helper.setText(R.id.textTitle,model.optString("title"))
        }
    }

}
