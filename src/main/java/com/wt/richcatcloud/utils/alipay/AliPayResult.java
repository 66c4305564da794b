package com.wt.richcatcloud.utils.alipay;

import java.util.Map;

/**
 * The result map of Alipay's PayTask.payV2: its resultStatus ("9000" is success).
 */
public class AliPayResult {

    private String resultStatus;

    public AliPayResult(Map<String, String> rawResult) {
        if (rawResult == null) return;
        resultStatus = rawResult.get("resultStatus");
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
