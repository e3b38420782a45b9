/*
 * Mutable description of one HTTPS call; timeout is in seconds.
 */
package com.tencent.taisdkinner;

import java.util.Map;

public class HttpsRequest {
    public String url = "";
    public String method = "";
    public byte[] body;
    public Map<String, String> headers;
    public int timeout = 0;
    public int retryTimes = 0;
}
