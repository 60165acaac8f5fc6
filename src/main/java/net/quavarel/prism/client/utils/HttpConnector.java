/*
 * Sends one GET request to url?params and returns the response body decoded as UTF-8. When asked,
 * it first URL-encodes each value of the query. The client and the response are closed in the
 * finally block whether the request succeeds or fails.
 */
package net.quavarel.prism.client.utils;

import java.net.URLEncoder;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 报警使用的http请求工具
 */
public class HttpConnector {

    /**
     * 发送GET请求 url?params，返回响应内容
     * 
     * @param encode true: params中每个值先做UTF-8的URL编码; false: params原样发送
     */
    public static String requestGet(String url, String params, boolean encode) throws Exception {
        if (encode) {
            StringBuilder sb = new StringBuilder();
            // Each pair keeps its key and the first '=' as given, and only the part after that '='
            // is encoded; for example "msg=a b" becomes "msg=a+b". A pair with no '=' has i = -1,
            // so the whole pair is encoded and nothing is kept in front of it.
            for (String pair : params.split("&")) {
                int i = pair.indexOf('=');
                sb.append(sb.length() == 0 ? "" : "&").append(pair.substring(0, i + 1))
                    .append(URLEncoder.encode(pair.substring(i + 1), "UTF-8"));
            }
            params = sb.toString();
        }
        // 与其它请求一样，超时时间为30秒
        RequestConfig config = RequestConfig.custom().setConnectTimeout(30000).setSocketTimeout(30000).build();
        CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build();
        CloseableHttpResponse response = null;
        try {
            response = client.execute(new HttpGet(url + "?" + params));
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } finally {
            Utils.closeQuietly(response);
            Utils.closeQuietly(client);
        }
    }
}
