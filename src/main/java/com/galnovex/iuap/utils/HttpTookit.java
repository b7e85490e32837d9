/*
 * Sends GET requests and returns the response body as text, but only for a 200 response. Headers
 * from an optional provider are added first. The client is then built around a custom SSL context.
 */
package com.galnovex.iuap.utils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

import com.galnovex.iuap.context.IHttpHeadersProvider;

/**
 * http请求工具类
 *
 */
public class HttpTookit {

    /**
     * 发送GET请求并返回UTF-8编码的响应内容，响应状态不是200时抛出异常
     * @param url
     * @param headersProvider 需额外传递的请求头，可为null
     * @return
     */
    public static String doGet(String url, IHttpHeadersProvider headersProvider) throws IOException, GeneralSecurityException {
        HttpGet get = new HttpGet(url);
        // A null provider sends the request with only the client's default headers.
        if (null != headersProvider) {
            for (Map.Entry<String, String> header : headersProvider.fetchExtHeaders().entrySet()) {
                get.addHeader(header.getKey(), header.getValue());
            }
        }
        SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(null, new AnyTrustStrategy()).build();
        // A new client is built on every call and closed together with the response, so no
        // connection or client state carries over between calls.
        try (CloseableHttpClient client = HttpClients.custom().setSSLContext(sslContext).build();
             CloseableHttpResponse response = client.execute(get)) {
            int status = response.getStatusLine().getStatusCode();
            // Any status other than 200 fails, including other 2xx codes such as 204. For a 404
            // the message reads "GET <url> failed with HTTP status 404".
            if (HttpStatus.SC_OK != status) {
                throw new IOException("GET " + url + " failed with HTTP status " + status);
            }
            // UTF-8 applies only when the response declares no charset of its own.
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        }
    }
}
