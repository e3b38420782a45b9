/*
 * Runs an HTTPS request as a task on the executor that TAIManager provides. It writes the request
 * body and hands the outcome to the callback from that worker thread. A 200 response is read as
 * text and passed on with SUCC. A non-200 status, a connect or socket timeout, or an unknown host
 * goes through handleError, which resubmits the whole request as a new task until the attempt
 * counter reaches request.retryTimes. Any other exception is reported at once without retrying.
 */
package com.tencent.taisdkinner;

import com.tencent.taisdk.TAIErrCode;
import com.tencent.taisdk.TAIManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ConnectTimeoutException;

public class HttpsSender {

    public static void send(final HttpsRequest request, final TAIHttpsCallback listener)
    {
        sendWithRetry(request, 0, listener);
    }

    /**
     * retryTimes counts the attempts already made and starts at 0 from send; with
     * request.retryTimes = 2 the request can run as attempts 0, 1 and 2, three tries in all.
     */
    private static void sendWithRetry(final HttpsRequest request, final int retryTimes, final TAIHttpsCallback listener)
    {
        TAIManager.getInstance().executorService().execute(new Runnable() {
            @Override
            public void run() {
                HttpsURLConnection urlConnection = null;
                int responseCode = -1;
                try
                {
                    //创建连接
                    URL url = new URL(request.url);
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setRequestMethod(request.method);   //设置请求方式
                    // The seconds in request.timeout become milliseconds here; a value of 0 gives
                    // 0 ms, which HttpURLConnection treats as no timeout.
                    urlConnection.setReadTimeout(request.timeout * 1000);//设置Read超时
                    urlConnection.setConnectTimeout(request.timeout * 1000);//设置连接超时
                    //设置请求头
                    Set<String> keys = request.headers.keySet();
                    for(String key:keys) {
                        String value = request.headers.get(key);
                        urlConnection.setRequestProperty(key, value);
                    }
                    urlConnection.setDoInput(true);//参数设置是否从httpUrlConnection读入，默认情况下是true
                    urlConnection.setDoOutput(true);//是否使用与发送POST或PUT请求
                    urlConnection.setUseCaches(false);//表明是否使用缓存
                    urlConnection.connect();//最后再连接

                    //向服务器写入数据
                    OutputStream outputStream = urlConnection.getOutputStream();
                    // body must be non-null, and it is fully written and closed before the status
                    // is read.
                    outputStream.write(request.body);
                    outputStream.flush();
                    outputStream.close();

                    responseCode = urlConnection.getResponseCode();
                    String responseMessage = urlConnection.getResponseMessage();

                    //获取服务器返回的数据
                    if(responseCode  == HttpsURLConnection.HTTP_OK) {
                        InputStream inputStream = urlConnection.getInputStream();
                        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                        String inputLine;
                        StringBuilder resultData = new StringBuilder();
                        // Each line gets "\r\n" appended, including the last, so any non-empty
                        // body text ends with "\r\n"; bytes are decoded with the platform default
                        // charset.
                        while ((inputLine = in.readLine()) != null) {
                            resultData.append(inputLine).append("\r\n");
                        }
                        in.close();
                        listener.onResult(TAIErrCode.SUCC, responseCode, null, retryTimes, resultData.toString());
                    }
                    else{
                        // The HTTP status is passed as errCode so that it appears in the final
                        // error text.
                        handleError(request, retryTimes, responseCode, responseCode, responseMessage, listener);
                    }

                }catch (ConnectTimeoutException connectTimeoutException){
                    handleError(request, retryTimes, TAIErrCode.HTTPS, responseCode, connectTimeoutException.getMessage(), listener);
                }catch (SocketTimeoutException socketTimeoutException){
                    handleError(request, retryTimes, TAIErrCode.HTTPS, responseCode, socketTimeoutException.getMessage(), listener);
                }catch (UnknownHostException e){
                    handleError(request, retryTimes, TAIErrCode.HTTPS, responseCode, e.getMessage(), listener);
                }catch (Exception e){
                    // This path skips handleError, so exceptions other than the three caught above
                    // are never retried.
                    listener.onResult(TAIErrCode.HTTPS, responseCode, e.getMessage(), retryTimes, null);
                }finally {
                    //断开连接
                    if(urlConnection != null) urlConnection.disconnect();
                }
            }
        });
    }

    private static void handleError(HttpsRequest request, int retryTimes, int errCode, int responseCode, String errDesc, TAIHttpsCallback listener){
        // When retries run out the callback always gets TAIErrCode.HTTPS; the HTTP status or HTTPS
        // code survives only in the description, e.g. "http error code:500, msg:Internal Server
        // Error".
        if (retryTimes < request.retryTimes) {
            sendWithRetry(request, retryTimes + 1, listener);
        }
        else {
            listener.onResult(TAIErrCode.HTTPS, responseCode, String.format("http error code:%d, msg:%s",errCode, errDesc), retryTimes, null);
        }
    }
}
