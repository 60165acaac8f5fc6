/*
 * Sends alerts through up to three channels, each switched by a static flag: a crash report via
 * PalmLogSender, an SMS request over HTTP, and an email request over HTTP. allAlerter fires them
 * in the order SMS, email, log. sendMessage builds a pipe-separated alert text holding the product
 * ID, the public IP and the client version. The SMS endpoint and the version string are read from
 * Configs once, when the class loads.
 */
package net.quavarel.prism.client.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import net.quavarel.prism.PalmLogSender;
import net.quavarel.prism.service.Initialization;

/**
 * 报警器
 * 
 * 
 * 
 */
public class Alerter {
    private static LoggerWrapper logger = LoggerWrapper.getInstance();

    /**
     * With the default flags, SMS and log alerts are on and email is off. When its flag is off,
     * the SMS or log alert prints to stdout instead, and email does nothing.
     */
    private static boolean openMMS = true;
    private static boolean openE_Mail = false;//邮件报警
    private static boolean openLog = true;//日志报警
    private static String mmsURL = Configs.getString("alerter.mms.url");
    public static String prismClientVersion = Configs.getString("prismclient.version");
    private static String emailURL = "http://203.0.113.10:8100/EmailAlerter/EmailAlerterServlet";

    /**
     * 
     * @param msg 出错内容
     * @param e 出错异常
     * @param others 其它报警信息
     * @throws Exception
     */
    public static void logAlerter(String msg,Throwable e,String ... others) throws Exception{
        ByteArrayOutputStream bos = null;
        PrintStream printStream = null;
        StringBuffer desc = null;
        try {
            bos = new ByteArrayOutputStream();
            printStream = new PrintStream(bos);
            // The stack trace is rendered into memory so it can travel as text. The other values
            // follow it, each one after " | ".
            e.printStackTrace(printStream);
            
            desc = new  StringBuffer();
            desc.append(bos.toString());
            desc.append("----》其它信息：");
            for(String string: others){
                desc.append(" | ");
                desc.append(string);
            }
        }
        finally {
            bos.close();
            printStream.close();
        }
        
        if(openLog) PalmLogSender.sendCrashInfo("500",msg,desc.toString());
        else System.out.println("日志报警：" + msg + " |desc:" + desc.toString());
    }
    
    /**
     * 短信报警
     * @param msg 报警内容
     * @throws Exception
     */
    public static void mmsAlerter(String msg) throws Exception{
        // 产品ID还没有创建 不发短信
    	if(!Initialization.isCreateProductId()){
    		// SMS alerts are skipped, even with openMMS on, until Initialization reports that the
    		// product ID has been created.
    		return ;
    	}
    	if (openMMS) {
			//避免乱码
    		msg = URLEncoder.encode(msg, "UTF-8");
			// The message was URL-encoded as UTF-8 first, so non-ASCII text survives in the query
			// string. The response is only printed.
			String result = HttpConnector.requestGet(mmsURL, "method=sendCommonSms&sys_flag=06&message="+msg, false);
			System.out.println(result);
		}else{
			System.out.println("短息报警：" + msg);
		}
    }
    
    /**
     * 邮件报警
     * @param msg 除Exception外的其它报警信息
     * @param e 异常
     * @throws Exception
     */
    public static void emailAlerter(String msg,Throwable e) throws Exception{
        if (openE_Mail) {
            ByteArrayOutputStream bos = null;
            PrintStream printStream = null;
            try {
                bos = new ByteArrayOutputStream();
                printStream = new PrintStream(bos);
                e.printStackTrace(printStream);
                
                // The stack trace follows the message after a CRLF, and the whole text is sent as
                // the msg query parameter.
                msg = msg + "\r\n" + bos.toString();//利用\r\n换行
                HttpConnector.requestGet(emailURL, "msg="+msg, false);
            }
            finally {
                bos.close();
                printStream.close();
            }
        }
    }
    
    public static void allAlerter(String msg,Throwable e) throws Exception{
        // Each channel may throw. An exception stops the chain, so the later channels are not
        // tried.
        mmsAlerter(msg);
        emailAlerter(msg,e);
        logAlerter(msg,e);
    }
    
    public static String sendMessage(String msg, Throwable e){
        
        // getIP can block for up to 30 seconds each on connect and on read, and it returns an
        // empty string on failure.
        String ip = getIP();
        
        StringBuilder sb = new StringBuilder();
        sb.append(msg);
        sb.append("|productId=");
        sb.append(Initialization.getProductId());
        sb.append("|ip:");
        sb.append(ip);
        sb.append("|prismClientVersion:");
        sb.append(prismClientVersion);
        if(e!=null){
            sb.append("|异常：");
            sb.append(e.toString());
        }
        sb.append("|");
        // A random eight-character hex suffix from a UUID makes otherwise identical messages
        // distinct. For example, "disk full" with no exception gives "disk
        // full|productId=P1|ip:…|prismClientVersion:…|1a2b3c4d".
        sb.append(UUID.randomUUID().toString().substring(0, 8));
        
        return sb.toString();
    }
    
    private static String getIP(){
        HttpURLConnection conn = null;
        OutputStreamWriter out = null;
        BufferedReader in = null;
        String ip = "";
        String url = "http://1212.ip138.com/ic.asp";
        try {
            URL urlEntity = new URL(url);
            conn = (HttpURLConnection) urlEntity.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.connect();
            
            String line = "";
            in = new BufferedReader(new InputStreamReader(conn.getInputStream(),  "gb2312"));
            // Lines are decoded as GB2312 and scanned until one holds the marker text. The IP is
            // the text between that line's first "[" and "]".
            while ((line = in.readLine()) != null) {
                if (!line.contains("您的IP是")) continue;
                break;
            }
            // If no line matches, line is null here. The resulting exception is caught below, and
            // ip stays empty.
            ip =  line.substring(line.indexOf("[") + 1, line.indexOf("]"));
        }
        catch (Exception e) {
            logger.error("获取ip异常", e);
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException e) {
                    logger.error("关闭流异常", e);
                }
            }
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    logger.error("关闭流异常", e);
                }
            }
        }
        return ip;
    }
    
    public static void main(String[] args){
        try {
            // This manual check sends a single SMS through mmsAlerter.
            mmsAlerter("100538");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
