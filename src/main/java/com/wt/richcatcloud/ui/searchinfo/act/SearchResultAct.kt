/*
 * Shows keyword search results in a scrollable tab bar, with one fragment per tab kept in
 * mFragments at the same index as its label in mSearchTabArray. initData copies an optional
 * "keywords" extra into the edit field, builds the fragments from that text and selects tab 0. Tab
 * selection goes through showItemIndex, which after a short delay adds or shows the fragment for
 * mCurrentIndex in flContainer. The clear button and the keyboard's search action both call
 * onRefreshDataAction, which passes the field's trimmed text to the current fragment.
 */
package com.wt.richcatcloud.ui.searchinfo.act

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.androidkun.xtablayout.XTabLayout
import com.wt.richcatcloud.R
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.pro.ProFragment
import com.wt.richcatcloud.ui.searchinfo.fragment.SearchContractFragment
import com.wt.richcatcloud.ui.searchinfo.fragment.SearchCourseFragment
import com.wt.richcatcloud.ui.searchinfo.fragment.SearchLawyerFragment
import com.wt.richcatcloud.ui.searchinfo.fragment.SearchNewsFragment
import com.wt.richcatcloud.ui.searchinfo.fragment.SearchQuestionFragment
import com.wt.richcatcloud.ui.searchinfo.fragment.SearchRegulationFragment
import com.wt.richcatcloud.ui.searchinfo.fragment.SearchServiceFragment
import kotlinx.android.synthetic.main.act_search_result.*

class SearchResultAct : ProAct() {
    // Fetched on first use in showFragment and reused after that.
    private var mFragmentManager: FragmentManager? = null

    // The order must match initAddFragment and the branches of onRefreshDataAction: index 3 is a
    // SearchNewsFragment built with 3, index 6 one built with 1 and index 7 one built with 2.
    private val mSearchTabArray = arrayListOf("服务","合同","律师","资讯","问答","法规","讲堂","科普","课程")
    private var mCurrentIndex = 0
    private val mFragments = ArrayList<ProFragment>()
    // Starts as a placeholder held in no list, so onRefreshDataAction finds index -1 until the
    // first showFragment.
    private var mCurrentFragment: Fragment = Fragment()

    override fun initView() {
        setTitle("搜索")
        initTabLayout()
        imgClear.visibility = View.GONE
    }

    override fun initListener() {
        imgClear.setOnClickListener {
            editKeyword.setText("")
            // Refreshes the current fragment with the now empty keyword.
            onRefreshDataAction()
        }

        editKeyword.addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // Checks the trimmed text, so a field holding only spaces keeps the clear button
                // hidden.
                if(getEditKeyword().isNotEmpty()){
                    imgClear.visibility = View.VISIBLE
                }
                else{
                    imgClear.visibility = View.GONE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        editKeyword.setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(p0: TextView?, p1: Int, p2: KeyEvent?): Boolean {
                if (p1 == EditorInfo.IME_ACTION_SEARCH) {
                    // 当按了搜索之后关闭软键盘
                    onRefreshDataAction()
                    hideWindowSoft(editKeyword,getContext())
                    // Consuming the search action stops default handling, and any other action
                    // returns false so it keeps its normal behaviour.
                    return true
                }
                return false
            }

        })
    }

    override fun initData() {
        val keyword = getKeyword()
        // With no extra, or an empty one, the field keeps its layout text. Setting the text also
        // fires afterTextChanged.
        if(keyword.isNotEmpty()){
            setTitle("搜索")
            editKeyword.visibility = View.VISIBLE
            imgClear.visibility = View.VISIBLE
            editKeyword.setText(keyword)
        }

        // Must come after setText, because the fragments are built from the field's text.
        initAddFragment()
        showItemIndex(0)
    }

    private fun initTabLayout(){
        xTabLayout.tabMode = XTabLayout.MODE_SCROLLABLE // 设置为滚动模式
        for (s in mSearchTabArray) {
            xTabLayout.addTab(xTabLayout.newTab().setText(s))
        }
        xTabLayout.addOnTabSelectedListener(object : XTabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: XTabLayout.Tab) {
                showItemIndex(tab.position)
            }

            override fun onTabUnselected(tab: XTabLayout.Tab) {
            }

            override fun onTabReselected(tab: XTabLayout.Tab) {
            }

        })

    }

    // Each call creates nine new instances in tab order. showFragment calls this again and then
    // puts back the instances that are already added.
    private fun initAddFragment(){
        val content = getEditKeyword()
        mFragments.add(SearchServiceFragment(content!!))
        mFragments.add(SearchContractFragment(content!!))
        mFragments.add(SearchLawyerFragment(content!!))
        mFragments.add(SearchNewsFragment(content!!,3))
        mFragments.add(SearchQuestionFragment(content!!))
        mFragments.add(SearchRegulationFragment(content!!))
        mFragments.add(SearchNewsFragment(content!!,1))
        mFragments.add(SearchNewsFragment(content!!,2))
        mFragments.add(SearchCourseFragment(content!!))
    }

    // Trims the text, so "  law " becomes "law".
    private fun getEditKeyword(): String{
        return editKeyword.text.toString().trim()
    }

    // Returns "" when there are no extras or no "keywords" key.
    private fun getKeyword(): String{
        val args: Bundle? = intent.extras
        if(args!=null){
            val keyword = args.getString("keywords","")
            return keyword
        }
        return ""
    }

    // The runnable reads mCurrentIndex only when it runs. If tabs 2 and 5 are tapped within 300
    // ms, both runnables show tab 5.
    fun showItemIndex(index: Int){
        mCurrentIndex = index
        // The index must be 0 to 8, or getTabAt returns null and the !! throws.
        xTabLayout.getTabAt(index)!!.select()
        Handler().postDelayed( Runnable {
            showFragment()
        },300)
    }

    private fun showFragment() {
        if (mFragmentManager == null) {
            mFragmentManager = getSupportFragmentManager()
        }
        val ft = mFragmentManager!!.beginTransaction()
        var fragment = mFragments.get(mCurrentIndex)
        if (!fragment.isAdded) {
            // A tab shown for the first time is built again, so it loads the field's current text.
            val shown = ArrayList(mFragments)
            mFragments.clear()
            initAddFragment()
            // Keeps the instances that are already attached, so an added fragment is never
            // replaced or added twice. Only slots that were not added get the new instances.
            shown.forEachIndexed { i, f -> if (f.isAdded) mFragments[i] = f }
            fragment = mFragments.get(mCurrentIndex)
            // The fragment is tagged with its index as text, for example "4".
            ft.hide(mCurrentFragment)
                .add(R.id.flContainer, fragment!!, mCurrentIndex.toString() + "")
        } else {
            // The fragment is already in the container, so it is only swapped in for visibility.
            ft.hide(mCurrentFragment).show(fragment)
        }

        // This must be set before onRefreshDataAction, which casts mCurrentFragment by its
        // position in mFragments.
        mCurrentFragment = fragment as Fragment
        // isAdded is read before commit, so a fragment added by this transaction is not refreshed
        // here. It loads with its constructor keyword, the field's current text. Fragments shown
        // again are refreshed with that text.
        if (fragment!!.isAdded) {
            onRefreshDataAction()
        }
        // The commit runs 300 ms after a tap and may come after state has been saved. Allowing
        // state loss avoids the exception a plain commit would throw in that case.
        ft.commitAllowingStateLoss()
    }

    // The branch is the position of mCurrentFragment in mFragments; the casts rely on it. Before
    // any fragment is shown (-1), nothing happens.
    private fun onRefreshDataAction(){
        // Matches by identity (===), so only the exact instance held in mFragments counts.
        when (mFragments.indexOfFirst { it === mCurrentFragment }) {
            0 -> (mCurrentFragment as SearchServiceFragment).onRefreshData(getEditKeyword())
            1 -> (mCurrentFragment as SearchContractFragment).onRefreshData(getEditKeyword())
            2 -> (mCurrentFragment as SearchLawyerFragment).onRefreshData(getEditKeyword())
            3 -> (mCurrentFragment as SearchNewsFragment).onRefreshData(getEditKeyword())
            4 -> (mCurrentFragment as SearchQuestionFragment).onRefreshData(getEditKeyword())
            5 -> (mCurrentFragment as SearchRegulationFragment).onRefreshData(getEditKeyword())
            6 -> (mCurrentFragment as SearchNewsFragment).onRefreshData(getEditKeyword())
            7 -> (mCurrentFragment as SearchNewsFragment).onRefreshData(getEditKeyword())
            8 -> (mCurrentFragment as SearchCourseFragment).onRefreshData(getEditKeyword())
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.act_search_result
    }
}
