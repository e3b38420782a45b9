/*
 * Plain mutable record grouping identifiers, error code and text, timeout and retry settings,
 * timing values, HTTP status, server error details, and evaluation and work mode flags. Every
 * numeric field defaults to 0 and every string to null, and nothing in the class fills them in.
 */
package com.tencent.taisdkinner;

public class TAIReportParam {
    public String eventId;
    public String appId;
    public String soeAppId;
    public String secretId;
    public int seqId = 0;
    public String sessionId;
    public String requestId;
    public int errorCode = 0;
    public String errorDesc;
    public int timeout = 0;
    public int retryTimes = 0;
    public int isTimeout = 0;
    public long timeCost = 0;
    public long requestTime = 0;
    public long responseTime = 0;
    public long serverCost = 0;
    public long serverRequestStart = 0;
    public long serverRequestEnd = 0;
    public int serverType = 0;
    public int httpCode = 0;
    public String serverErrorCode;
    public String serverErrorMessage;
    public int evalMode = 0;
    public String refText;
    public int isEnd = 0;
    public int textMode = 0;
    public int workMode = 0;
}
