/*
 * Exercises PalmLogSender's sendLog, sendLogList and sendCustomLog against the local
 * PlatformReceiver. Each call returns a JSON result string, and a good call also posts a request
 * whose parts the tests read back through awaitLog. user, role and log build the inputs, propMap
 * reads one key of a part's propMap, and encode builds Base64 service codes for the format checks.
 * A success answers status 1 with code 1 followed by the log id. A failure answers status 0 with
 * code 0 followed by the log id and the check message.
 */
package net.quavarel.prism;

import static net.quavarel.prism.PlatformReceiver.SERVICE_CODE;
import static net.quavarel.prism.PlatformReceiver.UID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import net.quavarel.prism.service.Log;
import net.quavarel.prism.service.LogRolePropUpdate;
import net.quavarel.prism.service.RoleInfo;
import net.quavarel.prism.service.UserInfo;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class PalmLogSenderTest {

    private static PlatformReceiver platform;

    @BeforeClass
    public static void startPlatform() throws Exception {
        platform = new PlatformReceiver();
    }

    @AfterClass
    public static void stopPlatform() {
        platform.stop();
    }

    private static UserInfo user(String uid) {
        UserInfo userInfo = new UserInfo();
        userInfo.putUid(uid);
        return userInfo;
    }

    private static RoleInfo role() {
        RoleInfo roleInfo = new RoleInfo();
        roleInfo.putServer("1");
        roleInfo.putRoleId("671092810");
        return roleInfo;
    }

    /**
     * Keys and values alternate; for example, log("10008", "orderNo", "order-1") gives val
     * {orderNo=order-1}. With no pairs, val is an empty map.
     */
    private static Log log(String id, String... keysAndValues) {
        Map<String, String> val = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            val.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        Log log = new Log();
        log.setId(id);
        log.setVal(val);
        return log;
    }

    /**
     * optString with a null default returns null when the key is absent, which is how an absent
     * field shows up.
     */
    private static String propMap(JSONObject request, String part, String key) {
        return request.getJSONObject(part).getJSONObject("propMap").optString(key, null);
    }

    @Test
    public void sendLogPostsTheRequestBuiltFromTheServiceCode() {
        // The cfgProp and clientInfo values checked below all come from SERVICE_CODE; only the uid
        // comes from the user.
        String result = PalmLogSender.sendLog(SERVICE_CODE, user(UID), role(), log("10008", "orderNo", "order-1"));

        assertEquals("{\"code\":\"110008\",\"message\":\"成功\",\"status\":\"1\"}", result);
        JSONObject request = JSONObject.fromObject(platform.awaitLog("order-1"));
        assertEquals("1000053831021000000", propMap(request, "cfgProp", "serviceId"));
        assertEquals("3102100031021000", propMap(request, "cfgProp", "channelId"));
        assertEquals("0000", propMap(request, "cfgProp", "deviceGroupId"));
        assertEquals("01", propMap(request, "cfgProp", "localeId"));
        assertEquals("0", propMap(request, "cfgProp", "platformId"));
        assertEquals("8c:34:fd:b8:01:cc", propMap(request, "clientInfo", "mac"));
        // the device UDID is put after the unique id and takes its place
        assertEquals("86ca3722-3848-3e1c-9ad0-8a57b080c8c3", propMap(request, "clientInfo", "deviceUniqueId"));
        assertEquals("865585022844165", propMap(request, "clientInfo", "deviceImei"));
        // "-" marks an absent field
        assertEquals(null, propMap(request, "clientInfo", "idfa"));
        assertEquals(UID, propMap(request, "userInfo", "uid"));
        assertEquals("10008", request.getJSONArray("logArr").getJSONObject(0).getString("id"));
    }

    @Test
    public void sendLogListTurnsARoleUpdateInto10010Entries() {
        Map<String, String> propMapOld = new HashMap<String, String>();
        propMapOld.put("level", "3");
        propMapOld.put("hp", "1000");
        propMapOld.put("title", "knight");
        propMapOld.put("mp", "-5");
        Map<String, String> propMapNew = new HashMap<String, String>();
        propMapNew.put("level", "5");
        propMapNew.put("hp", "900");
        propMapNew.put("title", "lord");
        propMapNew.put("mp", "10");
        List<Log> logs = new ArrayList<Log>();
        logs.add(new LogRolePropUpdate(propMapOld, propMapNew));

        String result = PalmLogSender.sendLogList(SERVICE_CODE, user(UID), role(), logs);

        assertEquals("{\"code\":\"110010\",\"message\":\"成功\",\"status\":\"1\"}", result);
        // awaitLog matches the raw request text, here the JSON text of the hp entry's new value.
        JSONArray logArr = JSONObject.fromObject(platform.awaitLog("\"propValue\":\"900\"")).getJSONArray("logArr");
        Map<String, String> rangeability = new HashMap<String, String>();
        for (int i = 0; i < logArr.size(); i++) {
            JSONObject entry = logArr.getJSONObject(i);
            assertEquals("10010", entry.getString("id"));
            JSONObject val = entry.getJSONObject("val");
            assertEquals(propMapNew.get(val.getString("propKey")), val.getString("propValue"));
            rangeability.put(val.getString("propKey"), val.getString("rangeability"));
        }
        // Only level and hp end up in logArr, each with rangeability equal to new minus old: 5 - 3
        // = 2 and 900 - 1000 = -100. The title and mp changes make no entry.
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("level", "2");
        expected.put("hp", "-100");
        assertEquals(expected, rangeability);
    }

    @Test
    public void sendCustomLogPostsAn11000LogWithItsCustomId() {
        Map<String, String> val = new HashMap<String, String>();
        val.put("Itemsn", "79001");

        // sendCustomLog takes no user or role; the custom id travels in the log's customId beside
        // id 11000.
        String result = PalmLogSender.sendCustomLog(SERVICE_CODE, "ItemUpshelf", val);

        assertEquals("{\"code\":\"111000\",\"message\":\"成功\",\"status\":\"1\"}", result);
        JSONObject request = JSONObject.fromObject(platform.awaitLog("ItemUpshelf"));
        assertEquals("10000538", propMap(request, "cfgProp", "defaultProduct"));
        assertEquals("01", propMap(request, "cfgProp", "localeId"));
        JSONObject log = request.getJSONArray("logArr").getJSONObject(0);
        assertEquals("11000", log.getString("id"));
        assertEquals("ItemUpshelf", log.getString("customId"));
        assertEquals("79001", log.getJSONObject("val").getString("Itemsn"));
    }

    @Test
    public void theSampleEventsRunAsJUnitTestsAndReachThePlatform() {
        // Runs the sample class PrismCleintTest in this JVM. All 14 of its tests must pass, and a
        // request from it must reach this platform.
        Result result = JUnitCore.runClasses(PrismCleintTest.class);

        assertEquals(result.getFailures().toString(), 14, result.getRunCount());
        assertTrue(result.wasSuccessful());
        platform.awaitLog("0012014090110143611500");
    }

    private static void assertFailure(String result, String code, String message) {
        JSONObject json = JSONObject.fromObject(result);
        assertEquals("0", json.getString("status"));
        assertEquals(code, json.getString("code"));
        assertEquals(message, json.getString("message"));
    }

    /**
     * Plain Base64 of the UTF-8 bytes, without the URL encoding that SERVICE_CODE carries.
     */
    private static String encode(String serviceStr) throws Exception {
        return Base64.encodeBase64String(serviceStr.getBytes("UTF-8"));
    }

    @Test
    public void badInputAnswersFailureWithTheCheckMessage() throws Exception {
        // Each case breaks one check in turn: an empty code, a code with only three '|' fields, a
        // short pCode, platformId 5, an empty customId, a log with no val and a short uid. The
        // failure code is 0 followed by the log id.
        assertFailure(PalmLogSender.sendLog("", user(UID), role(), log("10006")), "010006", "serviceCode不能为空!");
        assertFailure(PalmLogSender.sendLog(encode("10000538310210000003102100031021000000001|-|-"), user(UID), role(),
            log("10006")), "010006", "serviceCode格式不正确!");
        assertFailure(PalmLogSender.sendLog(encode("1000053831|-|-|-|-|-|-|-|-|-|0|-|-|-|-|-|-|1.0"), user(UID), role(),
            log("10006")), "010006", "serviceCode中的pCode格式不正确：pCode=1000053831");
        assertFailure(PalmLogSender.sendLog(encode("10000538310210000003102100031021000000001|-|-|-|-|-|-|-|-|-|5|-|-|-|-|-|-|1.0"),
            user(UID), role(), log("10006")), "010006", "CfgProp中platformId格式不对！5");
        assertFailure(PalmLogSender.sendCustomLog(SERVICE_CODE, "", Collections.singletonMap("Itemsn", "79001")), "011000",
            "11000日志customId不能为空！");
        assertFailure(PalmLogSender.sendLog(SERVICE_CODE, user(UID), role(), log("10008")), "010008",
            "Log中val不能为空并且大小不能为0！");
        assertFailure(PalmLogSender.sendLog(SERVICE_CODE, user("0100010"), role(), log("10008", "orderNo", "order-2")),
            "010008", "UserInfo中uid格式不对！0100010");
        // Gives a post of the order-2 log time to arrive, so that its absence shows the failed uid
        // check sent nothing.
        PlatformReceiver.sleep(500);
        for (String body : platform.logs) {
            assertFalse(body, body.contains("order-2"));
        }
    }
}
