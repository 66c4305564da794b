/*
 * Mutable data holder with no behaviour: every property starts as an empty string or zero, so a
 * field never filled in reads as blank or 0 rather than null.
 */
package com.wt.richcatcloud.info

class ServiceInfo {
    var id:String=""
    var title:String=""
    var banner_chart:String=""
    var content:String=""

    var species=0
    var introduce:String=""
    var selling_price:String=""
    var vip_price:String=""
    var market_price:String=""
    var sold:String=""
    var views=0
    var time_limit_text:String=""
    var limit_time_text:String=""
    var list_chart:String=""
    var head_type=0
    var limit_time:String=""
    var time_limit=0

    var enterprise_name:String=""
    var taxpayer_number:String=""

    var personal_name:String=""
    var addressee:String=""
    var contact_number:String=""
    var receiving_region:String=""
    var invoice_content:String=""
    var invoice_money:String=""


    var createtime_text:String=""

    /**
     * The type is inferred as String from the empty default, the same as the explicitly typed
     * fields.
     */
    var handle_time_text=""

    var status=0

}
