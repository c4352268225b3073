/*
 * Builds the server endpoint URLs and sends blocking GET or POST requests whose reply is parsed as
 * one JSON object. Both methods follow the same path: open an HttpURLConnection with a 5 s read
 * and 8 s connect timeout, pick the normal or error stream by status code, read a single line,
 * parse it with fastjson, then close the reader and stream in finally. Network or URL errors are
 * printed and give a null result, so callers must check for null.
 */
package com.mirarex.usbcamlive.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class HttpRequestUtil {

    /**
     * The base address can be replaced with the usbcamlive.server system property; every endpoint
     * constant below is concatenated from it once, when the class is initialised, so setting the
     * property later has no effect.
     */
    private static final String server = System.getProperty("usbcamlive.server", "http://203.0.113.10:8088");

    public static final String registerOrResetPw = server + "/registerOrResetPw";

    public static final String getVerificationCode = server + "/getVerificationCode";

    public static final String login = server + "/login";

    public static final String ResetPwBindPhone = server + "/ResetPwBindPhone";

    public static final String updatePassword = server + "/updatePassword";

    public static final String getCodeForPassword = server + "/getCodeForPassword";

    public static final String updatePhone = server + "/updatePhone";

    public static final String getCodeBindPhone = server + "/getCodeBindPhone";

    public static final String getWeChatInfo = server + "/getWeChatInfo";

    /**
     * Url must be a full address, such as one of the constants above with any query string
     * appended by the caller.
     */
    public static JSONObject sendGetHttp(String Url) {
        JSONObject resultJson = null;
        BufferedReader bufferedReader = null;
        InputStream is = null;

        try {
            URL url = new URL(Url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(8000);
            // Any status other than 200 still reads the body through the error stream, so the
            // server's JSON error reply reaches the caller.
            if (conn.getResponseCode() == 200) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }
            //解析返回值（出错且无返回内容时没有流，结果为null）
            if (is != null) {
                bufferedReader = new BufferedReader(new InputStreamReader(is));
                // Only the first line is parsed; a reply spread over several lines loses the rest.
                String result = bufferedReader.readLine();
                resultJson = JSONObject.parseObject(result);
            }
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return resultJson;
    }

    /**
     * The parameter string is sent as the raw request body and must not be null, since a
     * NullPointerException is not caught here.
     */
    public static JSONObject sendPostHttp(String Url, String parameter) {
        JSONObject resultJson = null;
        BufferedReader bufferedReader = null;
        InputStream is = null;

        try {
            URL url = new URL(Url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(8000);
            conn.setDoOutput(true);
            //写入请求参数
            OutputStream os = conn.getOutputStream();
            // getBytes uses the platform default charset; getResponseCode then completes the
            // exchange and reads the status.
            os.write(parameter.getBytes());
            if (conn.getResponseCode() == 200) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }
            //解析返回值（出错且无返回内容时没有流，结果为null）
            if (is != null) {
                bufferedReader = new BufferedReader(new InputStreamReader(is));
                String result = bufferedReader.readLine();
                resultJson = JSONObject.parseObject(result);
            }
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return resultJson;
    }

}
