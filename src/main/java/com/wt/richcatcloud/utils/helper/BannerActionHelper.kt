/*
 * Turns a banner's link type and value into navigation from the held activity. Types 2 to 6 open a
 * detail screen with linkValue as the id extra, 8 and 9 open the certification forms, 7 sends a
 * broadcast, and any other type does nothing.
 */
package com.wt.richcatcloud.utils.helper

import android.content.Intent
import android.os.Bundle
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.home.activity.ContractInfoAct
import com.wt.richcatcloud.ui.home.activity.CourseDetailsAct
import com.wt.richcatcloud.ui.home.activity.ServiceDetailsActivity
import com.wt.richcatcloud.ui.info.NewsDetailsAct
import com.wt.richcatcloud.ui.member.activity.ApplyLawFirmAct
import com.wt.richcatcloud.ui.member.activity.ApplyLawyerPage1Act
import com.wt.richcatcloud.ui.search.activity.LawDetailsActivity

class BannerActionHelper(act: ProAct) {

    var mAct: ProAct? = act

    /**
     * Extra keys differ per screen: serviceId, contractId, courseId, id and newsId. For example,
     * (4, "12") opens CourseDetailsAct with courseId "12".
     */
    fun onClickAction(linkType: Int, linkValue: String) {
        when(linkType){
            2->{
                // linkValue is non-null here, so this only stops on an empty string, returning
                // before any screen starts.
                if(linkValue.isNullOrEmpty())return
                var intent = Intent(mAct, ServiceDetailsActivity::class.java)
                intent.putExtra("serviceId",linkValue)
                mAct!!.startActivity(intent)
            }
            3->{
                if(linkValue.isNullOrEmpty())return
                val bundle=Bundle()
                bundle.putString("contractId",linkValue)
                mAct!!.onIntent(ContractInfoAct::class.java,bundle)
            }
            4->{
                if(linkValue.isNullOrEmpty())return
                val bundle=Bundle()
                bundle.putString("courseId",linkValue)
                mAct!!.onIntent(CourseDetailsAct::class.java,bundle)
            }
            5->{
                if(linkValue.isNullOrEmpty())return
                var intent = Intent(mAct, LawDetailsActivity::class.java)
                intent.putExtra("id",linkValue)
                mAct!!.startActivity(intent)
            }
            6->{
                if(linkValue.isNullOrEmpty())return
                var intent = Intent(mAct, NewsDetailsAct::class.java)
                intent.putExtra("newsId",linkValue)
                mAct!!.startActivity(intent)
            }
            //律所认证
            8->{
                // Types 8 and 9 ignore linkValue.
                mAct!!.onIntent(ApplyLawFirmAct::class.java)
            }
            //认证律师
            9->{
                mAct!!.onIntent(ApplyLawyerPage1Act::class.java)
            }

        }
        // Type 7 passes through the when untouched. The intent carries only the action goVipPage,
        // so it reaches receivers registered for that action.
        if(linkType==7){
            var intent = Intent("goVipPage")
            mAct!!.sendBroadcast(intent)
        }
    }


}
