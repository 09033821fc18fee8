package me.talredex.jinhuobao.alipay;

/**
 * The pay service's answer "resultStatus={9000};memo={...};result={...}", of which AlipayUtil
 * reads resultStatus: "9000" paid, "8000" awaiting confirmation, anything else not paid.
 */
public class Result {
    public String resultStatus;

    public Result(String rawResult) {
        for (String part : rawResult.split(";")) {
            if (part.startsWith("resultStatus={") && part.endsWith("}")) {
                resultStatus = part.substring("resultStatus={".length(), part.length() - 1);
            }
        }
    }
}
