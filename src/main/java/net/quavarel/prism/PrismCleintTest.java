/*
 * Builds sample tracking events and hands them to PalmLogSender, one test per event id. Every test
 * fills a UserInfo with the same uid and a RoleInfo with the same server, role id, name, level and
 * VIP level. It then wraps the event payload in one or more Log objects, whose id names the event
 * type and whose value is a string-to-string map. Single events go through sendLog, and pairs go
 * through sendLogList with the shared user and role. test11000 skips both info objects and calls
 * sendCustomLog with a log name and a flat map. The class-wide serviceCode string is passed
 * unchanged to every send call.
 */
package net.quavarel.prism;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.quavarel.prism.service.Log;
import net.quavarel.prism.service.LogRolePropUpdate;
import net.quavarel.prism.service.RoleInfo;
import net.quavarel.prism.service.UserInfo;

import org.junit.Test;

/**
 * None of the methods assert on the returned string, so outcomes are judged from printed output or
 * from the receiving side.
 */
public class PrismCleintTest {

	/**
	 * 服务代码
	 */
	private static String serviceCode = "MTAwMDA1MzgzMTAyMTAwMDAwMDMxMDIxMDAwMzEwMjEwMDAwMDAwMDF8OGM6MzQ6ZmQ6Yjg6MDE6Y2N8LXwtfFBFLVVMMDB8NC40LjJ8MTc5NCoxMDgwfDg2Y2EzNzIyLTM4NDgtM2UxYy05YWQwLThhNTdiMDgwYzhjM3xIdWF3ZWl8NDYwMDJ8MHwzLjIuNS4xMDA1Ni4wMTF8MS4wfC18ODY1NTg1MDIyODQ0MTY1fC18LXw0LjAuMA%3D%3D";

	/**
	 * Runs a fixed subset of the tests outside JUnit, in this order. test11002, test11003,
	 * test12001, test10011 and test11000 are left out, so those run only under a JUnit runner.
	 */
	public static void main(String[] args) {

		// One instance serves every call because the tests keep no instance state; each builds its
		// own info objects.
		PrismCleintTest test = new PrismCleintTest();
		test.test10006();
		test.test10007();
		test.test10008();
		test.test10009();
		test.test10010();
		test.test100102();
		test.test10013();
		test.test10014();
		test.test11001();

	}

	/**
	 * 设备注册事件
	 */
	@Test
	public void test10006() {

		// The uid is the only user field set. The role fields below are repeated verbatim in every
		// test, so each call carries identical identity data and differs only in its Log.
		UserInfo userInfo = new UserInfo();
		userInfo.putUid("0100010000000000000000000000000090019780");

		RoleInfo roleInfo = new RoleInfo();
		roleInfo.putServer("1");
		roleInfo.putRoleId("671092810");
		roleInfo.putRoleName("马克.吐温");
		roleInfo.putRoleLevel("1");
		roleInfo.putRoleVipLevel("0");

		// No value map is attached, so this event carries only its id; test10008 and most later
		// tests call setVal.
		Log log = new Log();
		log.setId("10006");

		// The returned string is printed as-is; nothing parses it.
		String result = PalmLogSender.sendLog(serviceCode, userInfo, roleInfo, log);
		System.out.println(result);
	}
	
	/**
	 * 账户注册
	 */
	@Test
	public void test10007() {

		UserInfo userInfo = new UserInfo();
		userInfo.putUid("0100010000000000000000000000000090019780");

		RoleInfo roleInfo = new RoleInfo();
		roleInfo.putServer("1");
		roleInfo.putRoleId("671092810");
		roleInfo.putRoleName("马克.吐温");
		roleInfo.putRoleLevel("1");
		roleInfo.putRoleVipLevel("0");

		Log log = new Log();
		log.setId("10007");

		String result = PalmLogSender.sendLog(serviceCode, userInfo, roleInfo, log);
		System.out.println(result);
	}
	
	/**
	 * 充值事件
	 */
	@Test
	public void test10008() {

		UserInfo userInfo = new UserInfo();
		userInfo.putUid("0100010000000000000000000000000090019780");

		RoleInfo roleInfo = new RoleInfo();
		roleInfo.putServer("1");
		roleInfo.putRoleId("671092810");
		roleInfo.putRoleName("马克.吐温");
		roleInfo.putRoleLevel("1");
		roleInfo.putRoleVipLevel("0");

		// Every payload value is a string, including amounts and counts, because setVal receives a
		// Map<String, String>; "100" here is text, not a number.
		Map<String, String> dataMap = new HashMap<String, String>();

		dataMap.put("payChannelId", "3100052033100012");
		dataMap.put("orderNo", "0012014090110143611500");
		dataMap.put("currencyType", "1");
		dataMap.put("currencyAmount", "100");
		dataMap.put("itemId", "diamond");
		dataMap.put("itemName", "钻石");
		dataMap.put("itemCount", "100");

		Log log = new Log();
		log.setId("10008");
		log.setVal(dataMap);

		PalmLogSender.sendLog(serviceCode, userInfo, roleInfo, log);
	}
	
	/**
	 * 角色属性及物品变化
	 */
	@Test
	public void test10009() {

		UserInfo userInfo = new UserInfo();
		userInfo.putUid("0100010000000000000000000000000090019780");

		RoleInfo roleInfo = new RoleInfo();
		roleInfo.putServer("1");
		roleInfo.putRoleId("671092810");
		roleInfo.putRoleName("马克.吐温");
		roleInfo.putRoleLevel("1");
		roleInfo.putRoleVipLevel("0");

		// Two Logs share id 10009 but differ in updateType ("0" vs "1") and in item. One batch
		// therefore carries two records of the same event type.
		Map<String, String> dataMap1 = new HashMap<String, String>();

		dataMap1.put("updateType", "0");
		dataMap1.put("itemId", "diamond");
		dataMap1.put("itemName", "钻石");
		dataMap1.put("itemCount", "100");
		dataMap1.put("custom", "购买");

		Log log1 = new Log();
		log1.setId("10009");
		log1.setVal(dataMap1);

		Map<String, String> dataMap2 = new HashMap<String, String>();

		dataMap2.put("updateType", "1");
		dataMap2.put("itemId", "MGH_Weapon_001");
		dataMap2.put("itemName", "玛格汉铁锤");
		dataMap2.put("itemCount", "1");
		dataMap2.put("custom", "购买");

		Log log2 = new Log();
		log2.setId("10009");
		log2.setVal(dataMap2);

		// List order, log1 then log2, is the order the records are handed to sendLogList.
		List<Log> logArr = new ArrayList<Log>(2);
		logArr.add(log1);
		logArr.add(log2);

		// The call takes one userInfo and one roleInfo for the whole list, so every record in a
		// batch is sent with the same identity.
		PalmLogSender.sendLogList(serviceCode, userInfo, roleInfo, logArr);
	}
	
	/**
	 * 角色属性修改 
	 */
	@Test
	public void test10010() {

		UserInfo userInfo = new UserInfo();
		userInfo.putUid("0100010000000000000000000000000090019780");

		RoleInfo roleInfo = new RoleInfo();
		roleInfo.putServer("1");
		roleInfo.putRoleId("671092810");
		roleInfo.putRoleName("马克.吐温");
		roleInfo.putRoleLevel("1");
		roleInfo.putRoleVipLevel("0");

		// Each record names one property through propKey, with its new propValue and a
		// rangeability figure. level goes to "3" with rangeability "2", and vipLevel goes to "1"
		// with "1".
		Map<String, String> dataMap1 = new HashMap<String, String>();
		dataMap1.put("propKey", "level");
		dataMap1.put("propValue", "3");
		dataMap1.put("rangeability", "2");

		Log log1 = new Log();
		log1.setId("10010");
		log1.setVal(dataMap1);

		Map<String, String> dataMap2 = new HashMap<String, String>();
		dataMap2.put("propKey", "vipLevel");
		dataMap2.put("propValue", "1");
		dataMap2.put("rangeability", "1");

		Log log2 = new Log();
		log2.setId("10010");
		log2.setVal(dataMap2);

		List<Log> logArr = new ArrayList<Log>(2);
		logArr.add(log1);
		logArr.add(log2);

		String result = PalmLogSender.sendLogList(serviceCode, userInfo, roleInfo, logArr);
		System.out.println(result);
	}
	
	/**
	 * 角色属性修改新接口
	 */
	@Test
	public void test100102() {

		UserInfo userInfo = new UserInfo();
		userInfo.putUid("0100010000000000000000000000000090019780");

		RoleInfo roleInfo = new RoleInfo();
		roleInfo.putServer("1");
		roleInfo.putRoleId("671092810");
		roleInfo.putRoleName("马克.吐温");
		roleInfo.putRoleLevel("1");
		roleInfo.putRoleVipLevel("0");
		
		// Instead of one record per property, the whole property set is given twice, before and
		// after. Here level changes from 3 to 4, hp and mp from 1000 to 1500, and vipLevel stays
		// at 1.
		Map<String, String> propMapOld = new HashMap<String, String>();
		
		propMapOld.put("level", "3");
		propMapOld.put("vipLevel", "1");
		propMapOld.put("hp", "1000");
		propMapOld.put("mp", "1000");
		
		Map<String, String> propMapNew = new HashMap<String, String>();
		
		propMapNew.put("level", "4");
		propMapNew.put("vipLevel", "1");
		propMapNew.put("hp", "1500");
		propMapNew.put("mp", "1500");
		
		// No setId call is made on this object, unlike every plain Log in this class. It goes into
		// a List<Log>, so LogRolePropUpdate is a Log subtype.
		LogRolePropUpdate log = new LogRolePropUpdate();
		log.setPropMapOld(propMapOld);
		log.setPropMapNew(propMapNew);

		// The list is created with room for two but holds this one record. The capacity is only an
		// initial size and does not change what is sent.
		List<Log> logArr = new ArrayList<Log>(2);
		logArr.add(log);

		String result = PalmLogSender.sendLogList(serviceCode, userInfo, roleInfo, logArr);
		System.out.println(result);
	}
	
	/**
	 * 装备事件
	 */
	@Test
	public void test10013() {

		UserInfo userInfo = new UserInfo();
		userInfo.putUid("0100010000000000000000000000000090019780");

		RoleInfo roleInfo = new RoleInfo();
		roleInfo.putServer("1");
		roleInfo.putRoleId("671092810");
		roleInfo.putRoleName("马克.吐温");
		roleInfo.putRoleLevel("1");
		roleInfo.putRoleVipLevel("0");

		Map<String, String> dataMap = new HashMap<String, String>();

		// Item identity and a property change travel in the same record, pairing the weapon id
		// used in test10009 with a level change to "2".
		dataMap.put("itemId", "MGH_Weapon_001");
		dataMap.put("itemName", "玛格汉铁锤");
		dataMap.put("propKey", "level");
		dataMap.put("propValue", "2");
		dataMap.put("rangeability", "1");

		Log log = new Log();
		log.setId("10013");
		log.setVal(dataMap);

		PalmLogSender.sendLog(serviceCode, userInfo, roleInfo, log);
	}
	
	/**
	 * 升星事件
	 */
	@Test
	public void test10014() {
		
		UserInfo userInfo = new UserInfo();
		userInfo.putUid("0100010000000000000000000000000090019780");

		RoleInfo roleInfo = new RoleInfo();
		roleInfo.putServer("1");
		roleInfo.putRoleId("671092810");
		roleInfo.putRoleName("马克.吐温");
		roleInfo.putRoleLevel("1");
		roleInfo.putRoleVipLevel("0");

		Map<String, String> dataMap = new HashMap<String, String>();

		// Unlike test10010, the before and after values are given directly as oldValue and
		// newValue, and they are free text rather than numbers.
		dataMap.put("cardId", "blr_man_001");
		dataMap.put("cardName", "李星云");
		dataMap.put("propKey", "level");
		dataMap.put("newValue", "蓝+1");
		dataMap.put("oldValue", "绿");

		Log log = new Log();
		log.setId("10014");
		log.setVal(dataMap);

		PalmLogSender.sendLog(serviceCode, userInfo, roleInfo, log);
	}
	
	/**
	 * 引导流程 
	 */
	@Test
	public void test11001() {

		UserInfo userInfo = new UserInfo();
		userInfo.putUid("0100010000000000000000000000000090019780");

		RoleInfo roleInfo = new RoleInfo();
		roleInfo.putServer("1");
		roleInfo.putRoleId("671092810");
		roleInfo.putRoleName("马克.吐温");
		roleInfo.putRoleLevel("1");
		roleInfo.putRoleVipLevel("0");

		// The two records share taskId and taskName and differ only in detail, "accept" then
		// "complete". The pair marks the start and end of one task in list order.
		Map<String, String> dataMap1 = new HashMap<String, String>();

		dataMap1.put("taskId", "guide1");
		dataMap1.put("taskName", "引导流程1");
		dataMap1.put("detail", "accept");

		Log log1 = new Log();
		log1.setId("11001");
		log1.setVal(dataMap1);

		Map<String, String> dataMap2 = new HashMap<String, String>();

		dataMap2.put("taskId", "guide1");
		dataMap2.put("taskName", "引导流程1");
		dataMap2.put("detail", "complete");

		Log log2 = new Log();
		log2.setId("11001");
		log2.setVal(dataMap2);

		List<Log> logArr = new ArrayList<Log>(2);
		logArr.add(log1);
		logArr.add(log2);

		PalmLogSender.sendLogList(serviceCode, userInfo, roleInfo, logArr);
	}
	
	/**
	 * 副本流程 
	 */
	@Test
	public void test11002() {

		UserInfo userInfo = new UserInfo();
		userInfo.putUid("0100010000000000000000000000000090019780");

		RoleInfo roleInfo = new RoleInfo();
		roleInfo.putServer("1");
		roleInfo.putRoleId("671092810");
		roleInfo.putRoleName("马克.吐温");
		roleInfo.putRoleLevel("1");
		roleInfo.putRoleVipLevel("0");

		// Same pattern as test11001: one stageId with detail "begin", then "end".
		Map<String, String> dataMap1 = new HashMap<String, String>();

		dataMap1.put("stageId", "deadMine");
		dataMap1.put("stageName", "副本-死亡矿井");
		dataMap1.put("detail", "begin");

		Log log1 = new Log();
		log1.setId("11002");
		log1.setVal(dataMap1);

		Map<String, String> dataMap2 = new HashMap<String, String>();

		dataMap2.put("stageId", "deadMine");
		dataMap2.put("stageName", "副本-死亡矿井");
		dataMap2.put("detail", "end");

		Log log2 = new Log();
		log2.setId("11002");
		log2.setVal(dataMap2);

		List<Log> logArr = new ArrayList<Log>(2);
		logArr.add(log1);
		logArr.add(log2);

		PalmLogSender.sendLogList(serviceCode, userInfo, roleInfo, logArr);
	}
	
	/**
	 * 活动流程 
	 */
	@Test
	public void test11003() {

		UserInfo userInfo = new UserInfo();
		userInfo.putUid("0100010000000000000000000000000090019780");

		RoleInfo roleInfo = new RoleInfo();
		roleInfo.putServer("1");
		roleInfo.putRoleId("671092810");
		roleInfo.putRoleName("马克.吐温");
		roleInfo.putRoleLevel("1");
		roleInfo.putRoleVipLevel("0");

		// Only a "begin" record is built, and the single Log goes through sendLog rather than a
		// list.
		Map<String, String> dataMap = new HashMap<String, String>();
		dataMap.put("actId", "fight-0001");
		dataMap.put("actName", "进入战斗-克尔苏加德");
		dataMap.put("detail", "begin");

		Log log = new Log();
		log.setId("11003");
		log.setVal(dataMap);

		PalmLogSender.sendLog(serviceCode, userInfo, roleInfo, log);
	}
	
	/**
	 * 社交事件
	 */
	@Test
	public void test12001() {

		UserInfo userInfo = new UserInfo();
		userInfo.putUid("0100010000000000000000000000000090019780");

		RoleInfo roleInfo = new RoleInfo();
		roleInfo.putServer("1");
		roleInfo.putRoleId("671092810");
		roleInfo.putRoleName("马克.吐温");
		roleInfo.putRoleLevel("1");
		roleInfo.putRoleVipLevel("0");

		Map<String, String> dataMap = new HashMap<String, String>();

		dataMap.put("interactId", "addfriend");
		dataMap.put("interactName", "添加好友");
		dataMap.put("targetType", "1");
		dataMap.put("targetCode", "0010000067543");
		dataMap.put("targetInfo", "珍妮.爱荷华");
		dataMap.put("detail", "SUCC");

		Log log = new Log();
		log.setId("12001");
		log.setVal(dataMap);

		PalmLogSender.sendLog(serviceCode, userInfo, roleInfo, log);
	}
	
	/**
	 * 网络错误 
	 */
	@Test
	public void test10011() {

		UserInfo userInfo = new UserInfo();
		userInfo.putUid("0100010000000000000000000000000090019780");

		RoleInfo roleInfo = new RoleInfo();
		roleInfo.putServer("1");
		roleInfo.putRoleId("671092810");
		roleInfo.putRoleName("马克.吐温");
		roleInfo.putRoleLevel("1");
		roleInfo.putRoleVipLevel("0");

		// The map repeats the event id under key "id" alongside log.setId. detail holds a JSON
		// object pre-serialized into one string, because the map's values cannot nest.
		Map<String, String> dataMap = new HashMap<String, String>();
		dataMap.put("id", "10011");
		dataMap.put("code", "505");
		dataMap.put("message", "connection time out");
		dataMap.put("detail", "{\"serverIp\":\"203.0.113.10\",\"port\":\"13556\",\"proxy\":\"null\",\"clientIp\":\"203.0.113.20\",\"mac\":\"00:00:5e:00:53:01\"}");

		Log log = new Log();
		log.setId("10011");
		log.setVal(dataMap);

		PalmLogSender.sendLog(serviceCode, userInfo, roleInfo, log);
	}
	
	/**
	 * Custom logs take no UserInfo or RoleInfo. The log name "ItemUpshelf" and a flat map of
	 * string fields are the whole payload, so any role or time data must be written into the map
	 * by hand, as Time and roleid are here.
	 */
	@Test
	public void test11000() {

		Map<String, String> dataMap = new HashMap<String, String>();

		dataMap.put("Time", "2016-05-31 12:01:00");
		dataMap.put("roleid", "11000");
		dataMap.put("rolename", "艾亚诺");
		dataMap.put("occupation", "战士");
		dataMap.put("lev", "10");
		dataMap.put("fightvalue", "5");
		dataMap.put("logintime", "2016-05-31 11:01:00");
		dataMap.put("Vip", "1");
		dataMap.put("Coin", "50000");
		dataMap.put("Diamond", "10");
		dataMap.put("Gold", "200");
		dataMap.put("Itemsn", "79001");
		dataMap.put("Price", "300");
		dataMap.put("Tax", "45");
		
		// sendCustomLog returns a string like the other send methods; here it is only printed.
		String result = PalmLogSender.sendCustomLog(serviceCode, "ItemUpshelf", dataMap);
		
		System.out.println(result);
	}
	
}
