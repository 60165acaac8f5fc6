package net.quavarel.prism;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.quavarel.prism.client.utils.Configs;
import net.quavarel.prism.service.Log;
import net.quavarel.prism.service.RoleInfo;
import net.quavarel.prism.service.UserInfo;

/**
 * The platform's three parts on 127.0.0.1 for tests, at the URLs of the test settings bundle. It
 * keeps what it receives and answers as the test sets it. Starting it clears the test folders, so
 * each test class (in a JVM of its own) begins with no tapes and no log files.
 */
public class PlatformReceiver {

    public static final String UID = "0100010000000000000000000000000090019780";
    /** Base64 and URL-encoded, pCode 10000538310210000003102100031021000000001 and 17 more fields. */
    public static final String SERVICE_CODE = "MTAwMDA1MzgzMTAyMTAwMDAwMDMxMDIxMDAwMzEwMjEwMDAwMDAwMDF8OGM6MzQ6ZmQ6Yjg6MDE6Y2N8LXwtfFBFLVVMMDB8NC40LjJ8MTc5NCoxMDgwfDg2Y2EzNzIyLTM4NDgtM2UxYy05YWQwLThhNTdiMDgwYzhjM3xIdWF3ZWl8NDYwMDJ8MHwzLjIuNS4xMDA1Ni4wMTF8MS4wfC18ODY1NTg1MDIyODQ0MTY1fC18LXw0LjAuMA%3D%3D";
    public static final File TAPE_HOME = new File("target/test-tape");
    public static final File LOG_DIR = new File("target/test-logs");

    /** URL-decoded bodies of the log requests. */
    public final List<String> logs = new CopyOnWriteArrayList<String>();
    public final List<String> sms = new CopyOnWriteArrayList<String>();
    /** File name to content. */
    public final Map<String, String> uploads = new ConcurrentHashMap<String, String>();
    /** The reset code that the log receiver answers. */
    public volatile String reset = "1000";
    public volatile int uploadStatus = 200;

    private final HttpServer server;

    public PlatformReceiver() throws IOException {
        deleteTree(TAPE_HOME);
        deleteTree(LOG_DIR);
        URL monitorUrl = new URL(Configs.getString("monitor.url"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", monitorUrl.getPort()), 0);
        server.createContext(monitorUrl.getPath(), exchange -> {
            logs.add(URLDecoder.decode(read(exchange.getRequestBody()), "UTF-8"));
            answer(exchange, 200, URLEncoder.encode("{\"reset\":\"" + reset + "\",\"desc\":\"test\"}", "UTF-8"));
        });
        server.createContext(new URL(Configs.getString("alerter.mms.url")).getPath(), exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            sms.add(URLDecoder.decode(query.substring(query.indexOf("message=") + 8), "UTF-8"));
            answer(exchange, 200, "ok");
        });
        server.createContext(new URL(Configs.getString("log.upload.url")).getPath(), exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String content = read(exchange.getRequestBody());
            if (uploadStatus == 200) {
                uploads.put(URLDecoder.decode(query.substring(query.indexOf("fileName=") + 9), "UTF-8"), content);
            }
            answer(exchange, uploadStatus, "");
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** A log request body such as Task posts, marked so that a test can find it. */
    public static String logRequest(String marker) {
        return "{\"logArr\":[{\"id\":\"10008\",\"val\":{\"orderNo\":\"" + marker + "\"}}]}";
    }

    /** Sends a 10008 log through PalmLogSender; the first send in a JVM starts the client. */
    public static String sendLog(String orderNo) {
        UserInfo userInfo = new UserInfo();
        userInfo.putUid(UID);
        Log log = new Log();
        log.setId("10008");
        log.setVal(Collections.singletonMap("orderNo", orderNo));
        return PalmLogSender.sendLog(SERVICE_CODE, userInfo, new RoleInfo(), log);
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** Waits up to 15 s for a log request that contains the text. */
    public String awaitLog(String text) {
        return await(logs, text);
    }

    public String awaitSms(String text) {
        return await(sms, text);
    }

    private static String await(List<String> received, String text) {
        for (int i = 0; i < 150; i++) {
            for (String body : received) {
                if (body.contains(text)) {
                    return body;
                }
            }
            sleep(100);
        }
        fail("nothing received with " + text + " in " + received);
        return null;
    }

    /** Waits up to 15 s for the file to be gone. */
    public static boolean awaitGone(File file) {
        for (int i = 0; i < 150 && file.exists(); i++) {
            sleep(100);
        }
        return !file.exists();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
