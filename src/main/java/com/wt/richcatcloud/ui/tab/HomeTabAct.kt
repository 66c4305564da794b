/*
 * Runs a five-tab home screen: a bottom RecyclerView bar picks which of five fragments fills
 * R.id.container. initView registers a broadcast receiver, builds the fragment list, sets up the
 * bar, and shows the agreement dialog while the stored flag is false. initData then builds one
 * JSONObject per tab and selects mCurrentIndex. Every tab change, whether from a tap or a
 * broadcast, goes through setCurrentItemIndex, which updates the tab data and then calls
 * showFragment. mTabAdapter is lateinit, so initRecyclerView must run before initData or
 * setCurrentItemIndex.
 */
package com.wt.richcatcloud.ui.tab

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valtavia.library.utils.SPUtils
import com.wt.richcatcloud.App
import com.wt.richcatcloud.R
import com.wt.richcatcloud.config.Configs
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.pro.ProFragment
import com.wt.richcatcloud.ui.consult.ConsultFragment
import com.wt.richcatcloud.ui.home.HomeFragement
import com.wt.richcatcloud.ui.member.MemberFragement
import com.wt.richcatcloud.ui.search.SearchFragement
import com.wt.richcatcloud.ui.vip.VipFragment
import com.wt.richcatcloud.utils.dialog.AgreementDialog
import org.json.JSONObject

class HomeTabAct : ProAct() {

    /**
     * Selected tab index, which is also the position in mFragments that showFragment displays.
     */
    private var mCurrentIndex : Int = 0
    private lateinit var mTabAdapter: TabAdapter
    /**
     * The three tab arrays and mFragments are parallel: entry i of each belongs to tab i, so all
     * must keep the same length and order.
     */
    private val mTabTitleArray = arrayListOf("首页", "找律师", "会员中心", "咨询", "我的")
    private val mTabImageArray = arrayListOf(R.mipmap.tab_home, R.mipmap.tab_search, R.mipmap.tab_vip, R.mipmap.tab_info, R.mipmap.tab_member)
    private val mTabImageCheckArray = arrayListOf(R.mipmap.tab_home_check, R.mipmap.tab_search_check, R.mipmap.tab_vip_check, R.mipmap.tab_info_check, R.mipmap.tab_member_check)
    private var mRecevier: HomePageRecevier? = null

    private var mFragmentManager : FragmentManager? = null
    /**
     * Each fragment is created once; showFragment adds it on its first display and only hides or
     * shows it after that.
     */
    private val mFragments = ArrayList<ProFragment>()
    /**
     * Starts as a placeholder so the first hide() call has a target.
     */
    private var mCurrentFragment : Fragment = Fragment()

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun initView() {
        setBackExit(true)
        registerHomePageReciver()
        initAddFragment()
        initRecyclerView()


        // The flag defaults to false, so the dialog appears on every launch until the user agrees.
        val isAgreement = SPUtils.get(Configs.Keys.isAgreement(), false) as Boolean
        if (!isAgreement){
            showAgreementDialog()
        }
    }

    override fun initData() {
        val tabList = ArrayList<JSONObject>()
        // For example, i = 2 gives tabId 2, the third title and the tab_vip icon, unselected;
        // setCurrentItemIndex marks the chosen tab afterwards.
        for (i in 0 until mTabTitleArray.size){
            val obj = JSONObject()
            obj.put("tabId", i)
            obj.put("tabTitle", mTabTitleArray[i])
            obj.put("tabImagePath", mTabImageArray[i])
            obj.put("isSelect", false)
            tabList.add(obj)
        }
        mTabAdapter.setData(tabList)
        setCurrentItemIndex(mCurrentIndex)
    }

    override fun initListener() {

    }

    private fun initAddFragment(){
        mFragments.add(HomeFragement())
        mFragments.add(SearchFragement())
        mFragments.add(VipFragment())
        mFragments.add(ConsultFragment())
        mFragments.add(MemberFragement())
    }

    private fun initRecyclerView(){
        // A span count of 5 puts all five tabs in one row.
        findViewById<RecyclerView>(R.id.tabBar).layoutManager = GridLayoutManager(getContext(), 5)
        mTabAdapter = TabAdapter(findViewById<RecyclerView>(R.id.tabBar))
        findViewById<RecyclerView>(R.id.tabBar).adapter = mTabAdapter
        findViewById<RecyclerView>(R.id.tabBar).itemAnimator = DefaultItemAnimator()
        // The adapter position equals tabId because the list is built in index order.
        mTabAdapter.setOnItemChildClickListener { _, view, position ->
            run {
                if (view.id == R.id.itemTab) {
                    setCurrentItemIndex(position)
                }
            }
        }
    }

    /**
     * 设置选中的选项卡
     */
    fun setCurrentItemIndex(index: Int){
        mCurrentIndex = index
        // For example, index 1 marks tab 1 selected with tab_search_check and resets the other
        // four to their unchecked icons.
        for (tab in mTabAdapter.getData()){
            val id = tab.optInt("tabId")
            if (id == index){
                tab.put("isSelect", true)
                tab.put("tabImagePath", mTabImageCheckArray[index])
            }else{
                tab.put("isSelect", false)
                tab.put("tabImagePath", mTabImageArray[tab.optInt("tabId")])
            }
        }
        // A full refresh is used because the old and new selected items both change.
        mTabAdapter.notifyDataSetChanged()
        showFragment()
    }

    private fun showFragment(){
        if (mFragmentManager == null){
            mFragmentManager = supportFragmentManager
        }
        val fragmentTransaction = mFragmentManager!!.beginTransaction()
        val fragment = mFragments[mCurrentIndex]
        // On the first visit the fragment is added with its index as tag, for example "2"; later
        // visits only show it.
        if (!fragment.isAdded){
            fragmentTransaction.hide(mCurrentFragment).add(R.id.container, fragment as Fragment, "$mCurrentIndex")
        } else {
            fragmentTransaction.hide(mCurrentFragment).show(fragment as Fragment)
        }
        mCurrentFragment = fragment as Fragment
        // Runs only when the VIP tab is revisited; on the first visit it is skipped. The cast
        // depends on index 2 holding a VipFragment.
        if (fragment.isAdded && mCurrentIndex == 2){
            (fragment as VipFragment).loadUserInfoAction()
        }
        // Allows the switch even after the activity state is saved, for example when a broadcast
        // arrives while the screen is in the background.
        fragmentTransaction.commitAllowingStateLoss()
    }

    /**
     * 弹出同意的弹窗
     */
    private fun showAgreementDialog(){
        val dialog = AgreementDialog(getContext(), object : AgreementDialog.OnClick{
            override fun onRefuseClick() {
                // Refusing stores false, so the dialog returns on the next launch, and then closes
                // the activities.
                SPUtils.put(Configs.Keys.isAgreement(), false)
                closeAllactivity()
            }

            override fun onAgreeClick() {
                // Initialization through App runs only after consent has been stored.
                SPUtils.put(Configs.Keys.isAgreement(), true)
                //初始化环信
                App.getInstance().initHXSdk()
            }
        })
        // The dialog cannot be dismissed without a choice.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()

    }

    /**
     * "goHomePage" closes the other activities and selects tab 0, and "goVipPage" selects tab 2;
     * any other action is ignored.
     */
    class HomePageRecevier(var act: HomeTabAct) : BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            if ("goHomePage".equals(intent.action)){
                act.closeAllactivity(HomeTabAct::class.java)
                act.setCurrentItemIndex(0)
            }else if ("goVipPage".equals(intent.action)){
                act.closeAllactivity(HomeTabAct::class.java)
                act.setCurrentItemIndex(2)
            }
        }
    }

    private fun registerHomePageReciver(){
        mRecevier = HomePageRecevier(this)
        val filter = IntentFilter()
        filter.addAction("goHomePage")
        filter.addAction("goVipPage")
        // Registered in initView and unregistered in onDestroy.
        registerReceiver(mRecevier, filter)
    }

    override fun onDestroy() {
        // The null check covers an activity that is destroyed before the receiver was registered.
        mRecevier?.let { unregisterReceiver(it) }
        super.onDestroy()
    }

}
