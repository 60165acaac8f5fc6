/*
 * Checks the 10110 crash alerts that the client posts to the local PlatformReceiver: first after a
 * send fails before the client has started, then through sendCrashInfo and sendErrLog after a good
 * send. The name prefixes a_ and b_ fix the order, because the first test must meet a client that
 * has sent nothing yet. crashLog finds each alert among the received requests, checks its cfgProp
 * and returns the log's val. defaultProduct is empty before the first good send and 10000538 after
 * it.
 */
package net.quavarel.prism;

import static net.quavarel.prism.PlatformReceiver.LOG_DIR;
import static net.quavarel.prism.PlatformReceiver.UID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import net.quavarel.prism.client.LogSender;
import net.quavarel.prism.service.Log;
import net.quavarel.prism.service.RoleInfo;
import net.quavarel.prism.service.UserInfo;
import net.sf.json.JSONObject;

/** Runs in a JVM of its own, so the first test meets a client that has not started. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CrashReportTest {

    private static PlatformReceiver platform;

    @BeforeClass
    public static void startPlatform() throws Exception {
        platform = new PlatformReceiver();
    }

    @AfterClass
    public static void stopPlatform() {
        platform.stop();
    }

    /** The val of the 10110 log in the request that contains the text, after checking its cfgProp. */
    private static JSONObject crashLog(String text, String productId) {
        // awaitLog fails the test if no request containing the text arrives within 15 s. The alert
        // must be the first entry of logArr.
        JSONObject request = JSONObject.fromObject(platform.awaitLog(text));
        JSONObject cfgProp = request.getJSONObject("cfgProp").getJSONObject("propMap");
        assertEquals(productId, cfgProp.getString("defaultProduct"));
        assertEquals("01", cfgProp.getString("localeId"));
        JSONObject log = request.getJSONArray("logArr").getJSONObject(0);
        assertEquals("10110", log.getString("id"));
        return log.getJSONObject("val");
    }

    @Test
    public void a_badInputBeforeStartAnswersFailureAndRaisesA10110Alert() {
        UserInfo userInfo = new UserInfo();
        userInfo.putUid(UID);
        Log log = new Log();
        log.setId("10008");

        // The send fails on the empty service code before any product is known, which is why
        // crashLog below expects an empty defaultProduct.
        String result = PalmLogSender.sendLog("", userInfo, new RoleInfo(), log);

        assertEquals("0", JSONObject.fromObject(result).getString("status"));
        JSONObject val = crashLog("sendLogList10008发送异常！", "");
        assertEquals("500", val.getString("code"));
        assertTrue(val.getString("message"), val.getString("message").startsWith("sendLogList10008发送异常！"));
        assertTrue(val.getString("detail"), val.getString("detail").contains("serviceCode不能为空!"));
    }

    @Test
    public void b_afterAGoodSendCrashReportsCarryTheProductAndTheProductLogHoldsTheRequest() throws Exception {
        // A good send comes first, so that the alerts after it carry product 10000538.
        PlatformReceiver.sendLog("crash-first-send");
        platform.awaitLog("crash-first-send");

        PalmLogSender.sendCrashInfo("404", "crash-info", "crash-detail");
        JSONObject val = crashLog("crash-info", "10000538");
        assertEquals("404", val.getString("code"));
        assertEquals("crash-detail", val.getString("detail"));

        LogSender.getInstance().sendErrLog(new IllegalStateException("err-cause"), "err-desc", "tape-1");
        val = crashLog("err-desc", "10000538");
        assertEquals("500", val.getString("code"));
        assertEquals("err-desc,[tape-1]", val.getString("message"));
        assertTrue(val.getString("detail"), val.getString("detail").contains("IllegalStateException: err-cause"));

        // The product's own log file takes the product id as its suffix. It must contain the
        // 开始发送日志 line that mentions the first send.
        String productLog = PlatformReceiver.read(new File(LOG_DIR, "prism-client.log.10000538"));
        assertTrue(productLog, productLog.matches("(?s).*开始发送日志[^\n]*crash-first-send.*"));
    }
}
