/*
 * Posts files one at a time to the upload URL from the settings, each as the raw request body with
 * its URL-encoded name in the query. One HTTP client is built for each call and closed in the
 * finally block.
 */
package net.quavarel.prism.client.utils;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * 把日志文件上传到统计平台
 */
public class FileUpLoadUtils {

    private static LoggerWrapper logger = LoggerWrapper.getInstance();

    private static final String UPLOAD_URL = Configs.getString("log.upload.url");

    /**
     * 逐个上传文件：文件名放在参数fileName中，文件内容作为请求体
     * 
     * @return 所有文件都被平台接收(200)时返回true，否则返回false
     */
    public static boolean upLoadFile(File[] files) throws IOException {
        RequestConfig config = RequestConfig.custom().setConnectTimeout(30000).setSocketTimeout(30000).build();
        CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build();
        try {
            // The loop stops at the first file that does not get status 200 and returns false, so
            // later files are not sent in that call. An empty array returns true. If execute
            // throws, the exception leaves the method, and the client is still closed.
            for (File file : files) {
                HttpPost post = new HttpPost(UPLOAD_URL + "?fileName=" + URLEncoder.encode(file.getName(), "UTF-8"));
                post.setEntity(new FileEntity(file));
                CloseableHttpResponse response = client.execute(post);
                int responseCode = response.getStatusLine().getStatusCode();
                // Only the status code is needed, so it is read first and the response is closed
                // before it is checked.
                Utils.closeQuietly(response);
                if (responseCode != 200) {
                    logger.error("上传日志文件失败 responseCode:" + responseCode + " file:" + file);
                    return false;
                }
            }
            return true;
        } finally {
            Utils.closeQuietly(client);
        }
    }
}
