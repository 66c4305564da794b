package com.wt.richcatcloud.http

/**
 * Holds no state. Every URL lives in the companion object, so callers read them as HttpUrls.NAME
 * without making an instance.
 */
class HttpUrls {

    /**
     * All values here are set once, when the companion object is first used. They cannot change
     * while the app runs, so changing a base address means rebuilding.
     */
    companion object {
    //ip地址配置
    private val isDebug = false
    /**
     * isDebug is fixed to false, so only the second address is ever used. Every URL below that
     * starts with IP is built by plain string joining when this object loads. Flipping isDebug
     * therefore moves all of them to the other host at once. The base is joined to each path
     * exactly as written, with no slash added or removed, so whatever this value ends with is kept
     * in every URL. The system property richcatcloud.api, where set, points it at another server.
     */
    val IP = System.getProperty("richcatcloud.api") ?: if (isDebug) "https://test-api.example" else "https://api.example"
        //查询协议
        val AGREEMENT_URL = IP + "/api/index/agreement"
        //上传文件
        val UPLOAD_FILE_URL = IP + "/api/common/upload"
        //向邮箱发送验证码
        val CODE_SEND_EMAIL_URL = IP + "/api/ems/send"
        //向手机号发送验证码
        val CODE_SEND_PHONE_URL = IP + "/api/sms/send"
        //验证邮箱验证码
        val CODE_CHECK_EMAIL_URL = IP + "/api/ems/check"
        //验证手机验证码
        val CODE_CHECK_PHONE_URL = IP + "/api/sms/check"
        //登录接口  验证码登录
        val LOGIN_CODE_URL = IP + "/api/user/mobilelogin"
        //登录接口  密码登录
        val LOGIN_PWD_URL = IP + "/api/user/login"
        //登录接口  微信
        val LOGIN_WEICHAT_URL = IP + "/api/user/wxLogin"
        //登录接口  一键登录
        val LOGIN_PHONE_URL = IP + "/api/user/oneClickLogin"
        //首页动态数据
        val DYNAMIC_LIST_URL = IP + "/api/account/index_dynamic"
        //首页banner数据
    val BANNER_LIST_URL = IP + "/api/account/banner_list"
        //服务列表
    val SERVICE_LIST_URL = IP + "/api/goods/serviceList"
        //获取所有律师数据
    val LAWYER_LIST_URL = IP + "/api/lawyer/lists"
        //获取律师详情数据
    val LAWYER_DETAILS = IP + "/api/lawyer/lawyer_detail"
        //获取律师评论信息
    val COMMENT_LIST_URL = IP + "/api/lawyer/lawyer_comment"
        //法律资讯类数据
    val NEWS_LIST_URL = IP + "/api/news/news_list"
        //悬赏栏目
    val Q_A_LIST_URL = IP + "/api/reward/reward_list"
        //律所详情
    val GET_LAW_DETAILS_URL = IP + "/api/lawyer/lawfirm_detail"
        //个人用户详情
    val USER_INFO_URL = IP + "/api/user/userInfo"
        //获取邀请海报
    val USER_POSTER_URL = IP + "/api/user/sharePosters"
        //修改个人详情
    val USER_INFO_EDIT_URL = IP + "/api/user/profile"
        //修改手机号码
    val USER_MOBILE_EDIT_URL = IP + "/api/user/changemobile"
        //修改用户密码
    val USER_PASSWORD_EDIT_URL = IP + "/api/user/resetpwd"
        //绑定微信
    val USER_WEICHAT_BIND_URL = IP + "/api/user/wxBinding"
        //获取邀请列表
    val GET_INVITE_LIST_URL = IP+"/api/user/inviteList"
        //获取钱包列表数据
    val GET_MONEY_DETAILS_URL = IP + "/api/user/flowaterList"
        //获取微课列表
    val GET_COURSE_LIST_URL = IP + "/api/goods/courseList"
        //获取问题反馈类型
    val GET_ADVICE_TYPE_URL = IP + "/api/account/get_feedback_type"
        //提交反馈意见
    val TI_ADVICE_URL = IP + "/api/account/add_feedback"
        //获取二维码
    val CREATE_QR_URL = IP + "/api/common/qrCode"
        //获取优惠券列表
    val GET_YOU_HUI_URL = IP + "/api/user/couponList"
        //获取微课详情
    val COURSE_DETAILS_URL = IP + "/api/goods/courseDetails"
        //课程购买后记录课程到开始学习进度
    val COURSE_RECORD_URL = IP + "/api/goods/recordCourseChapter"
        //微课订阅
    val DING_YUE_COURSE_URL = IP + "/"
        //获取悬赏问题列表
    val GET_QUESTION_URL = IP + "/api/reward/reward_list"
        //获取悬赏问题详情
    val GET_LAW_QUESTION_URL = IP + "/api/reward/reward_detail"
        //获取法律法规列表
    val GET_LAWS_AND_REGULATION_URL = IP + "/api/news/law_list"
        //获取法律法规详情
    val GET_LAWS_AND_REGULATION_DETAILS_URL = IP + "/api/news/law_detail"
        //获取悬赏问题详情
    val GET_XUAN_MONEY_DETAILS_URL = IP + "/api/reward/reward_detail"
        //新增评论
    val ADD_COMMENT_URL = IP + "/api/account/add_comment"
        //获取VIP价格列表
    val GET_USER_VIP_LIST = IP + "/api/user/vipList"
        //获取VIP详情
    val VIP_DETAILS_URL = IP + "/api/user/vipDetails"
        //VIP下单
    val VIP_ORDER_SUBMIT_URL = IP + "/api/user/vipPlace"
        //VIP金额支付
    val VIP_PAY_URL = IP + "/api/user/vipPay"
        //我的订单列表
    val ORDER_LIST_URL = IP + "/api/order/orderList"
        //订单详情
    val ORDER_DETAILS_URL = IP + "/api/order/orderDetails"
        //提交订单工作信息
    val ORDER_WORK_SUBMIT_URL = IP + "/api/order/orderPlaceWork"
        //订单支付
    val ORDER_PAY_URL = IP + "/api/order/pay"
        //免费支付
    val ORDER_PAY_UNWANTED_URL = IP + "/api/order/freePayment"
        //订单文件发送到邮箱
    val ORDER_FILE_SEND_TO_EMAIL_URL = IP + "/api/order/sendEmailAnnex"
        //服务详情
    val SERVICE_DETAILS_URL = IP + "/api/goods/serviceDetails"
        //服务转订单确认接口
    val GET_SURE_SERVICE_URL = IP + "/api/order/confirmOrder"
        //提交订单
    val POST_SERVICE_ORDER_URL = IP + "/api/order/place"
        //获取资讯详情
    val GET_NEWS_DETAILS_URL = IP + "/api/news/new_detail"
        //获取快速咨询列表
    val CONSULT_LIST_URL = IP + "/api/index/quickConsultationList"
        //获取分类
    val CATEGORY_LIST_URL = IP + "/api/index/classificationList"
        //悬赏金额设置
    val REWARD_PRICE_URL = IP + "/api/reward/get_reward_price"
        //悬赏提交订单
    val REWARD_ORDER_SUBMIT_URL = IP + "/api/reward/add_reward"
        //悬赏订单支付
    val REWARD_ORDER_PAY_URL = IP + "/api/pay/reward_pay"
        //查询悬赏订单详情
    val REWARD_ORDER_INFO_URL = IP + "/api/reward/pay_info"
        //上传手机号订单提交
    val MOBILE_ORDER_SUBMIT_URL = IP + "/api/user/mobilePlace"
        //上传手机号支付
    val MOBILE_ORDER_PAY_URL = IP + "/api/user/mobilePay"
        //手机订单详情
    val MOBILE_ORDER_DETAILS_URL = IP + "/api/user/mobileOrderDetails"
        //合同类型列表
    val CONTRACT_BRAND_URL = IP+"/api/index/contractTypeList"
        //合同范文列表
    val CONTRACT_LIST_URL = IP +"/api/goods/contractList"
        //合同范文详情
    val CONTRACT_INFO_URL = IP + "/api/goods/contractDetails"
        //发票信息提交
    val GET_INVOICE_URL = IP +"/api/order/invoiceApply"
        //发票详情
    val GET_INVOICE_DETAILS_URL = IP + "/api/order/invoiceDetails"
        //获取城市列表
    val GET_CITY_URL = IP + "/api/common/area"
        //添加收藏
    val ADD_COLLECT_URL = IP + "/api/account/add_collect"
        //获取热门列表
    val GET_HOT_URL = IP + "/api/index/hosList"
        //好友详情信息
    val FRIEND_INFO_URL = IP + "/api/user/brieflyUserInfo"
        //绑定好友关系
    val FRIEND_BIND_URL = IP + "/api/user/inviteBinding"

        //创建聊天
        val CHAT_CREATE_URL = IP + "/admin/chat/renew"
        //获取聊天列表
        val CHAT_INFO_URL = IP + "/admin/chat/lists"
        //律所入驻接口
        val LAWFIRM_APPLY_URL = IP + "/api/lawyer/settleInLawFirm"
        //律师入驻
        val LAWYER_APPLY_URL = IP + "/api/lawyer/settleIn"

    //网页跳转链接
    const val XIYI_URL = "https://h5.example/h5/agreement.html?type=User_Service_Agreement"
    /**
     * These web links do not use IP and stay the same whichever way isDebug is set. The agreement
     * link and this privacy link point to the same page and differ only in the type query
     * parameter.
     */
    const val YINSI_URL = "https://h5.example/h5/agreement.html?type=Privacy_Policy"
    /**
     * Also a fixed compile-time constant on the same web host, not built from IP.
     */
    const val SHARE_URL = "https://h5.example/h5/download_app.html"



    }
}
