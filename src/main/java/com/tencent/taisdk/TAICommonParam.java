/*
 * Holds the app credentials and HTTP settings that the math-correction and oral-evaluation request
 * parameter classes inherit, plus fields for a precomputed signature.
 */
package com.tencent.taisdk;

import android.content.Context;

public class TAICommonParam {
    
    public transient Context context;  //context
    public String appId; //腾讯云AppId
    public String secretId; //腾讯云SecretId
    public String secretKey; //腾讯云SecretKey
    public int timeout = TAIConstant.TIMEOUT_DEFAULT; //http超时时间
    public int retryTimes = 0;  //http重试次数,0表示不重试

    public long timestamp = 0;
    public String signature;
    public String token;
}
