/*
 * Scratch checks around the send path and its inputs: a timestamp format, decoding the service
 * code, a single send, a custom log, an exception's printed forms and a load loop of concurrent
 * sends. serviceCode is a static, non-final field shared by every method here. testServiceCode
 * overwrites it with its URL-decoded form, so later uses in the same JVM see that value.
 */
package net.quavarel.prism;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.quavarel.prism.service.Log;
import net.quavarel.prism.service.RoleInfo;
import net.quavarel.prism.service.UserInfo;
import org.apache.commons.codec.binary.Base64;

import org.junit.Test;

public class UtilTest {

	static String serviceCode = "MTAwMDEwNTMzMTAyMzAwMDAwMDMxMDIzMDAwMzEwMjMwMDAwMDAyMDF8LXxGNEREOUJGOS0yM0JBLTQ1NUItQjNFQS1GNDc3MkU5RDgzRkJ8LXxpUGhvbmU3LDJ8MTAuMC4yfDc1MHgxMzM0fC18YXBwbGV8LXwyfC18MS4wLjF8LXwtfC18LXwxLjAuMQ";

	@Test
	public void test01() {
		Date date = new Date(1479110779000L);

		// No time zone is given to the formatter, so the printed text depends on the JVM's default
		// zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		System.out.println(sdf.format(date));
	}

	@Test
	public void testServiceCode() {

		try {
			// URL decoding runs before Base64 decoding so that escapes such as "%3D" become "=".
			// URLDecoder also turns "+" into a space.
			serviceCode = URLDecoder.decode(serviceCode, "UTF-8");

			System.out.println(serviceCode);

			byte[] serviceCodeDecode = Base64.decodeBase64(serviceCode);
			String serviceStr = new String(serviceCodeDecode, "UTF-8");
			System.out.println(serviceStr);

		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this catch exists only because the exception is
			// checked.
			e.printStackTrace();
		}
	}

	public static void main(String[] args) throws InterruptedException {
		testSendLog();
	}
	
	public static void test() {
		
	}

	public static void testTape() {

		// Twenty threads serve twenty tasks, so each task gets its own thread. No task returns, so
		// the pool stays busy until the process ends.
		ExecutorService threadPool = Executors.newFixedThreadPool(20);

		for (int i = 0; i < 20; i++) {

			Runnable command = new Runnable() {

				public void run() {
					while (true) {

						try {
							// Sleeps 0 to 9999 ms, since the random factor is below 1 and the
							// product stays below 10000 before the int cast. An interrupt only
							// cuts the sleep short; the loop then sends anyway.
							Thread.sleep((int) (Math.random() * 10000));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						testSendLog();
					}
				}

			};

			threadPool.execute(command);
		}
	}
	
	public static void testCustomLog() {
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

		// The returned string is dropped here, unlike in testSendLog.
		PalmLogSender.sendCustomLog(serviceCode, "test", dataMap);
	}

	public static void testSendLog() {
		UserInfo userInfo = new UserInfo();
		userInfo.putUid("0100010000000000000000000000000090019780");

		RoleInfo roleInfo = new RoleInfo();
		roleInfo.putServer("1");
		roleInfo.putRoleId("671092810");
		roleInfo.putRoleName("马克.吐温");
		roleInfo.putRoleLevel("1");
		roleInfo.putRoleVipLevel("0");

		Map<String, String> dataMap = new HashMap<String, String>();

		Log log = new Log();
		log.setId("10007");
		// An empty map is attached, so the send carries only id 10007 with the shared role data.
		log.setVal(dataMap);
		
		String result = PalmLogSender.sendLog(serviceCode, userInfo, roleInfo, log);
		System.out.println(result);

	}
	
	@Test
	public void testException() {
		
		// The exception is created but never thrown. Its stack trace is filled in at construction,
		// so element 0 is this method's frame.
		NullPointerException e = new NullPointerException("空指针异常！");
		e.printStackTrace();
		
		System.out.println(e.toString());
		System.out.println(e.getStackTrace()[0].toString());
		System.out.println(e.getMessage());
		
		String uuid = UUID.randomUUID().toString();
		
		System.out.println(uuid);
	}
}
