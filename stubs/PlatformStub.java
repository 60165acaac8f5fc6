/*
 * Stand-in for the log platform, which can't be had here: a small server on 127.0.0.1 for the three
 * parts of it that the client library calls. It is not the platform itself.
 *   /monitor/log  the log receiver (monitor.url): takes the URL-encoded JSON request that Task posts
 *                 and answers the URL-encoded {"reset":..,"desc":..} that Task reads.
 *   /sms          the SMS gateway (alerter.mms.url): GET method=sendCommonSms&sys_flag=06&message=..
 *   /upload       the log file upload receiver (log.upload.url): POST ?fileName=.. with the content.
 * Run: java stubs/PlatformStub.java [port] [folder]      (defaults: 18090 and stubs/received)
 * It prints what it receives and keeps it in the folder: requests.log, sms.log and uploads/<name>.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class PlatformStub {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/received");
        Files.createDirectories(folder.resolve("uploads"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);

        server.createContext("/monitor/log", exchange -> {
            String body = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8").trim();
            boolean isLogRequest = body.startsWith("{") && body.endsWith("}") && body.contains("\"logArr\":");
            String reply;
            if (isLogRequest) {
                keep(folder.resolve("requests.log"), body);
                System.out.println("log request: " + body);
                reply = "{\"reset\":\"1000\",\"desc\":\"accepted\"}";
            } else {
                System.out.println("refused, not a log request: " + body);
                reply = "{\"reset\":\"1001\",\"desc\":\"the body is not a JSON object with logArr\"}";
            }
            answer(exchange, 200, URLEncoder.encode(reply, "UTF-8"));
        });

        server.createContext("/sms", exchange -> {
            String message = parameter(exchange, "message");
            if (message == null) {
                answer(exchange, 400, "no message");
                return;
            }
            keep(folder.resolve("sms.log"), message);
            System.out.println("sms: " + message);
            answer(exchange, 200, "sms sent");
        });

        server.createContext("/upload", exchange -> {
            String fileName = parameter(exchange, "fileName");
            if (fileName == null) {
                answer(exchange, 400, "no fileName");
                return;
            }
            Path target = folder.resolve("uploads").resolve(Paths.get(fileName).getFileName());
            Files.write(target, exchange.getRequestBody().readAllBytes());
            System.out.println("upload: " + target + " (" + Files.size(target) + " bytes)");
            answer(exchange, 200, "uploaded");
        });

        server.start();
        System.out.println("platform stand-in on http://127.0.0.1:" + port + ", keeping what it receives in " + folder);
    }

    private static String parameter(HttpExchange exchange, String name) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    private static synchronized void keep(Path file, String line) throws IOException {
        Files.write(file, (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
