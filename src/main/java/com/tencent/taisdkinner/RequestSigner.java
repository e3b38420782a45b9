/*
 * Produces TC3-HMAC-SHA256 signed POST requests that carry a JSON body. buildStringToSign derives
 * the canonical request and the string to sign from the host, the service and a Unix timestamp in
 * seconds. buildRequest either takes a caller-supplied signature or derives a signing key from the
 * secret key and signs that string itself. It then assembles the Authorization and X-TC headers
 * into an HttpsRequest. The scope date, the string to sign and the X-TC-Timestamp header must all
 * come from the same timestamp.
 */
package com.tencent.taisdkinner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

public class RequestSigner {
    public static String buildStringToSign(String domain, String service, long timestamp){
        //构建规范请求字符串
        String contentType = "content-type:application/json";
        String host = "host:" + domain;
        String canonicalHeader = String.format("%s\n%s\n", contentType, host);
        String signedHeaders = "content-type;host";
        // The payload hash is taken over the literal "UNSIGNED-PAYLOAD", matching the
        // X-TC-Content-SHA256 header, so the body bytes are not part of the signature.
        String hashedRequestPayload = new String(Hex.encodeHex(DigestUtils.sha256("UNSIGNED-PAYLOAD")));
        // The fields are method, path "/", empty query, the header block (which already ends in a
        // newline, leaving a blank line), the signed header names, and the payload hash.
        String canonicalRequest = String.format(Locale.getDefault(), "%s\n%s\n%s\n%s\n%s\n%s",
                "POST", "/", "", canonicalHeader, signedHeaders, hashedRequestPayload);

        //构建待签名字符串
        SimpleDateFormat date=new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        // timestamp is in seconds, hence the factor of 1000; the day is taken in UTC, so 86400
        // gives 1970-01-02.
        String dateStr = date.format (new Date(timestamp * 1000));
        String credentialScope = String.format("%s/%s/%s", dateStr,service,"tc3_request");
        String hashedCanonicalRequest = new String(Hex.encodeHex(DigestUtils.sha256(canonicalRequest)));
        String algorithm = "TC3-HMAC-SHA256";
        return String.format(Locale.US, "%s\n%d\n%s\n%s",
                algorithm, timestamp, credentialScope, hashedCanonicalRequest);
    }

    public static HttpsRequest buildRequest(JSONObject json, String domain, String service, String action, String callerSignature, String secretId, String secretKey, String token, long timestamp, int timeout, int retryTimes, String version)
    {
        try {
            String url = String.format("https://%s/", domain);
            String contentType = "application/json";
            String algorithm = "TC3-HMAC-SHA256";
            String signedHeaders = "content-type;host";
            SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            date.setTimeZone(TimeZone.getTimeZone("UTC"));
            String dateStr;
            String authorization;
            String signature;

            //生成签名
            if (callerSignature != null && secretId != null){
                // The caller's timestamp is kept, so the supplied signature must have been made
                // over buildStringToSign for this same domain, service and timestamp.
                signature = callerSignature;
                // The scope date is the UTC day of the timestamp that was signed.
                dateStr = date.format(new Date(timestamp * 1000));
            }
            else {
                // The parameter is overwritten with the current time, so the X-TC-Timestamp header
                // below carries the value that was actually signed.
                timestamp = System.currentTimeMillis() / 1000;
                dateStr = date.format(new Date(timestamp * 1000));
                String stringToSign = buildStringToSign(domain, service, timestamp);
                // The HMACs are chained: "TC3" plus secretKey signs the date, that result signs
                // the service, that signs "tc3_request", and the final key signs the string to
                // sign.
                byte[] secretKeyDate = HmacSigner.hmacSha256(String.format("%s%s","TC3", secretKey).getBytes("UTF-8"), dateStr);
                byte[] secretKeyService = HmacSigner.hmacSha256(secretKeyDate, service);
                byte[] signingKey = HmacSigner.hmacSha256(secretKeyService, "tc3_request");
                signature = new String(Hex.encodeHex(HmacSigner.hmacSha256(signingKey, stringToSign))).toLowerCase();
            }

            //生成授权串
            String credentialScope = String.format("%s/%s/%s", dateStr,service,"tc3_request");
            // Credential is secretId followed by the scope date/service/tc3_request.
            authorization = String.format("%s Credential=%s/%s, SignedHeaders=%s, Signature=%s", algorithm,secretId,credentialScope, signedHeaders,signature);

            //构建http header
            Map<String, String> requestHeader = new HashMap<>();
            requestHeader.put("Authorization", authorization);
            requestHeader.put("Content-Type", contentType);
            requestHeader.put("Host", domain);
            requestHeader.put("X-TC-Action", action);
            requestHeader.put("X-TC-Version",version);
            // Locale.US keeps the digits ASCII whatever the device locale.
            requestHeader.put("X-TC-Timestamp", String.format(Locale.US, "%d", timestamp));
            requestHeader.put("X-TC-Content-SHA256", "UNSIGNED-PAYLOAD");
            requestHeader.put("X-TC-Region", "");
            if (token != null){
                requestHeader.put("X-TC-Token", token);
            }

            HttpsRequest ret = new HttpsRequest();
            ret.url = url;
            ret.method = "POST";
            // getBytes() without a charset encodes with the platform default.
            ret.body = json.toString().getBytes();
            ret.headers = requestHeader;
            ret.timeout = timeout;
            ret.retryTimes = retryTimes;
            return ret;
        }catch (Exception e){
        }

        // Any exception during signing or assembly ends here with a null return instead of a
        // thrown exception.
        return null;
    }
}
