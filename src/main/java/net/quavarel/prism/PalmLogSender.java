/*
 * Turns game logging calls into JSON log requests and hands them to the shared LogSender. The
 * public sendLog, sendLogList and sendCustomLog methods take a URL-encoded Base64 service code and
 * decode it into 18 pipe-separated fields. They check the code, run Initialization.init with the
 * decoded text, and build a CfgProp and, for log lists, a ClientInfo from the fields. The private
 * overloads then validate the logs, drop oversized ones and wrap them in a LogReq, which the
 * private sendLog timestamps, serialises and passes on. Failures in the public methods are logged
 * and alerted through exceptionManage and returned as a JSON SendLogResult instead of being
 * thrown.
 */
package net.quavarel.prism;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.quavarel.prism.client.LogSender;
import net.quavarel.prism.client.customexception.ServiceCodeException;
import net.quavarel.prism.client.utils.Alerter;
import net.quavarel.prism.client.utils.Constants;
import net.quavarel.prism.client.utils.LoggerWrapper;
import net.quavarel.prism.service.CfgProp;
import net.quavarel.prism.service.ClientInfo;
import net.quavarel.prism.service.Initialization;
import net.quavarel.prism.service.Log;
import net.quavarel.prism.service.LogReq;
import net.quavarel.prism.service.LogRolePropUpdate;
import net.quavarel.prism.service.RoleInfo;
import net.quavarel.prism.service.SendLogResult;
import net.quavarel.prism.service.UserInfo;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import net.sf.json.JSONObject;

/**
 * 用户日志发送类
 */
public class PalmLogSender {

	private static LoggerWrapper logger = LoggerWrapper.getInstance();

	/**
	 * Shared by every call. Each decoded service code overwrites it with field 17, and it is read
	 * only when sendLog writes its log line, so it shows the value from the most recently decoded
	 * code.
	 */
	private static String serviceCodeSdkVersion = "";// serviceCode里的sdkVersion

	/**
	 * Number of pipe-separated fields a decoded service code must have; indexes 0 to 17 are read
	 * below.
	 */
	private final static int SERVICE_CODE_LENGTH = 18;

	/**
	 * Placeholder a service code field holds when it has no value; such fields are not copied into
	 * ClientInfo.
	 */
	private final static String LINE = "-";

	/**
	 * 发送单条日志
	 * 
	 * @param serviceCode
	 *            service服务码
	 * @param userInfo
	 *            用户信息
	 * @param roleInfo
	 *            角色信息
	 * @param log
	 *            游戏日志
	 * @return 日志记录发送结果
	 * 
	 */
	public static String sendLog(String serviceCode, UserInfo userInfo, RoleInfo roleInfo, Log log) {
		// Wraps the single log in a one-element list so the list path does all the checks and
		// builds the result JSON.
		List<Log> logArray = new ArrayList<Log>();
		logArray.add(log);
		return sendLogList(serviceCode, userInfo, roleInfo, logArray);
	}

	/**
	 * 发送日志列表
	 * 
	 * @param serviceCode
	 *            service服务码
	 * @param userInfo
	 *            用户信息
	 * @param roleInfo
	 *            角色信息
	 * @param logArray
	 *            游戏日志列表
	 * @return 日志记录发送结果
	 */
	public static String sendLogList(String serviceCode, UserInfo userInfo, RoleInfo roleInfo, List<Log> logArray) {
		// After the loop below this holds the id of the last log in the list. It stays null for an
		// empty or null list, and getCodeByLogId then returns the default code.
		String logId = null;
		try {
			logger.info("serviceCode:" + serviceCode + " " + userInfo + " " + roleInfo);
			// This loop runs before any validation, so a null list throws here and is reported
			// through the catch block like any other failure.
			for (Log log : logArray) {
				logId = log.getId();
				logger.info(log.toString());
			}
			if (StringUtils.isEmpty(serviceCode))
				throw new ServiceCodeException("serviceCode不能为空!", serviceCode, null, null);
			// The service code arrives URL-encoded and Base64-encoded; both layers are undone
			// before the text is split.
			String serviceCodeDecode = URLDecoder.decode(serviceCode, "UTF-8");
			byte[] decode = Base64.decodeBase64(serviceCodeDecode);
			if (decode == null || decode.length == 0)
				throw new ServiceCodeException("serviceCode格式不正确!", serviceCode, serviceCodeDecode, null);
			String serviceStr = new String(decode, "UTF-8");// serviceCode解码后的字符串，以|分隔各项信息
			// String.split drops trailing empty strings, so a code ending in an empty field yields
			// fewer than 18 parts and fails the length check below.
			String[] serviceInfor = serviceStr.split("\\|");
			if (serviceInfor.length != SERVICE_CODE_LENGTH) {
				throw new ServiceCodeException("serviceCode格式不正确!", serviceCode, serviceCodeDecode, serviceStr);
			}
			String pCode = serviceInfor[0];
			// pCode must be exactly 41 digits because the substrings below cut it at fixed
			// offsets.
			String pCodeRegex = "^[0-9]{41}$";
			if (!pCode.matches(pCodeRegex))
				throw new ServiceCodeException("serviceCode中的pCode格式不正确：pCode=" + pCode, serviceCode, serviceCodeDecode,
						serviceStr);
			// This runs before the remaining fields are read, so initialisation has already
			// happened even if a later check in this method fails.
			Initialization.init(serviceStr);// 根据serviceCode进行初始化
			// The offsets split the 41 digits into 19 + 16 + 4 + 2: digits 0-18 are serviceId,
			// 19-34 channelId, 35-38 deviceGroupId and 39-40 localeId.
			String serviceId = pCode.substring(0, 19);// 服务ID
			String channelId = pCode.substring(19, 35);// 渠道ID
			String deviceGroupId = pCode.substring(35, 39);// 设备组ID
			String localeId = pCode.substring(39, 41);// 地区ID
			String mac = serviceInfor[1];// MAC地址
			String idfa = serviceInfor[2];// IDFA
			String deviceUniqueId = serviceInfor[3];// 设备唯一标志
			String deviceName = serviceInfor[4];// 设备名称
			String deviceSystemVersion = serviceInfor[5];// 设备系统版本
			String deviceResolution = serviceInfor[6];// 设备分辨率
			String deviceUdid = serviceInfor[7];// 设备的UDID
			String deviceManufacturer = serviceInfor[8];// 设备的生产商
			String deviceImsi = serviceInfor[9];// 设备IMSI
			String devicePlatformId = serviceInfor[10];// 设备自带的渠道ID
			String sdkVersion = serviceInfor[11];// SDK版本
			String gameVersion = serviceInfor[12];// 游戏版本
			String resVersion = serviceInfor[13];// 资源版本
			String deviceImei = serviceInfor[14];// 设备IMEI
			String advertisingId = serviceInfor[15];// 广告ID
			String phoneNum = serviceInfor[16];// 手机号码
			serviceCodeSdkVersion = serviceInfor[17];// serviceCode的sdkVersion

			// devicePlatformId goes into CfgProp as it is, even when it is the placeholder; only
			// ClientInfo skips placeholders.
			CfgProp cfgProp = new CfgProp(serviceId, channelId, deviceGroupId, localeId, devicePlatformId);
			ClientInfo clientInfo = new ClientInfo();
			// Each field is copied only when it is not "-", so ClientInfo carries just the values
			// the service code supplied.
			if (!LINE.equals(mac))
				clientInfo.putMac(mac);
			if (!LINE.equals(idfa))
				clientInfo.putIdfa(idfa);
			if (!LINE.equals(deviceUniqueId))
				clientInfo.putDeviceUniqueId(deviceUniqueId);
			if (!LINE.equals(deviceName))
				clientInfo.putDeviceDesc(deviceName);
			if (!LINE.equals(deviceSystemVersion))
				clientInfo.putOsVersion(deviceSystemVersion);
			if (!LINE.equals(deviceResolution))
				clientInfo.putDeviceResolution(deviceResolution);
			if (!LINE.equals(deviceUdid))
				clientInfo.putDeviceUniqueId(deviceUdid);
			if (!LINE.equals(deviceManufacturer))
				clientInfo.putCompany(deviceManufacturer);
			if (!LINE.equals(resVersion))
				clientInfo.putResourceVersion(resVersion);
			if (!LINE.equals(gameVersion))
				clientInfo.putGameVersion(gameVersion);
			if (!LINE.equals(advertisingId))
				clientInfo.putAdvertisingId(advertisingId);
			if (!LINE.equals(phoneNum))
				clientInfo.putPhoneNumber(phoneNum);

			// These four values have no dedicated setter and go into ClientInfo's generic property
			// map under fixed keys.
			if (!LINE.equals(deviceImsi))
				clientInfo.putProp("deviceImsi", deviceImsi);
			if (!LINE.equals(devicePlatformId))
				clientInfo.putProp("devicePlatformId", devicePlatformId);
			if (!LINE.equals(deviceImei))
				clientInfo.putProp("deviceImei", deviceImei);
			if (!LINE.equals(sdkVersion))
				clientInfo.putProp("sdkVersion", sdkVersion);

			int size = logArray.size();
			for (int i = 0; i < size; i++) {
				Log log = logArray.get(i);
				// Logs with id 10006 or 10007 and role property update logs may have an empty val,
				// since role updates are later rebuilt from their property maps. Every other log
				// needs at least one val entry. A null id throws NullPointerException in the check
				// below, and the catch turns it into a failure result.
				String id = log.getId();
				// 10006、10007及角色属性变更日志不作val非空判断
				if (id.equals("10006") || id.equals("10007") || log instanceof LogRolePropUpdate) {
				} else {
					Map<String, String> val = log.getVal();
					if (val == null || val.size() == 0)
						throw new NullPointerException("Log中val不能为空并且大小不能为0！");
				}
			}
			// Calls the private overload, which validates the config, user and logs and does the
			// actual send; any exception it throws lands in the catch below.
			sendLogList(cfgProp, clientInfo, userInfo, roleInfo, logArray);
		} catch (Exception e) {
			// The last log id is appended directly to the method label, for example
			// sendLogList10006, or sendLogListnull when no id was read.
			exceptionManage(new StringBuilder("sendLogList").append(logId).toString(), e);
			// Failure and success results use the same code rule: the status followed by the last
			// log id.
			String code = getCodeByLogId(logId, Constants.SEND_FAIL_STATUS);
			SendLogResult logResult = new SendLogResult(Constants.SEND_FAIL_STATUS, code, e.getMessage());
			JSONObject resultJSON = JSONObject.fromObject(logResult);
			return resultJSON.toString();
		}
		String code = getCodeByLogId(logId, Constants.SEND_SUCCESS_STATUS);
		SendLogResult logResult = new SendLogResult(Constants.SEND_SUCCESS_STATUS, code, "成功");
		JSONObject resultJSON = JSONObject.fromObject(logResult);
		return resultJSON.toString();
	}

	/**
	 * 发送自定义日志
	 * 
	 * @param serviceCode
	 *            服务码
	 * @param customId
	 *            自定义日志id
	 * @param val
	 *            自定义日志属性
	 * @return json格式的发送结果，{status:"",code:"",message:""}
	 */
	public static String sendCustomLog(String serviceCode, String customId, Map<String, String> val) {
		try {
			logger.info("serviceCode:" + serviceCode + " customId:" + customId + " val:" + val);
			// Same decoding and checks as sendLogList, but only productId, localeId and the sdk
			// version are taken from the code.
			if (StringUtils.isEmpty(serviceCode))
				throw new ServiceCodeException("serviceCode不能为空!", serviceCode, null, null);
			String serviceCodeDecode = URLDecoder.decode(serviceCode, "UTF-8");
			byte[] decode = Base64.decodeBase64(serviceCodeDecode);
			if (decode == null || decode.length == 0)
				throw new ServiceCodeException("serviceCode格式不正确!", serviceCode, serviceCodeDecode, null);
			String serviceStr = new String(decode, "UTF-8");// serviceCode解码后的字符串，以|分隔各项信息
			String[] serviceInfor = serviceStr.split("\\|");
			if (serviceInfor.length != SERVICE_CODE_LENGTH) {
				throw new ServiceCodeException("serviceCode格式不正确!", serviceCode, serviceCodeDecode, serviceStr);
			}
			String pCode = serviceInfor[0];
			String pCodeRegex = "^[0-9]{41}$";
			if (!pCode.matches(pCodeRegex))
				throw new ServiceCodeException("serviceCode中的pCode格式不正确：pCode=" + pCode, serviceCode, serviceCodeDecode,
						serviceStr);
			Initialization.init(serviceStr);// 根据serviceCode进行初始化
			// productId is the first 8 digits of the 41-digit pCode, which overlaps the start of
			// what sendLogList treats as serviceId.
			String productId = pCode.substring(0, 8);// 产品ID
			String localeId = pCode.substring(39, 41);// 地区ID
			serviceCodeSdkVersion = serviceInfor[17];// serviceCode的sdkVersion
			CfgProp cfgProp = new CfgProp(productId, localeId);
			// customId and val are checked only after Initialization.init has already run.
			if (StringUtils.isEmpty(customId))
				throw new NullPointerException("11000日志customId不能为空！");
			if (val == null || val.size() == 0)
				throw new NullPointerException("11000日志val不能为空并且大小大于0");
			sendCustomLog(cfgProp, customId, val);
		} catch (Exception e) {
			exceptionManage("sendCustomLog", e);
			// The code always uses the custom log id constant, since there is no caller log list
			// to take an id from.
			String code = getCodeByLogId(Constants.LOG_ID_CUSTOM, Constants.SEND_FAIL_STATUS);
			SendLogResult logResult = new SendLogResult(Constants.SEND_FAIL_STATUS, code, e.getMessage());
			JSONObject resultJSON = JSONObject.fromObject(logResult);
			return resultJSON.toString();
		}
		String code = getCodeByLogId(Constants.LOG_ID_CUSTOM, Constants.SEND_SUCCESS_STATUS);
		SendLogResult logResult = new SendLogResult(Constants.SEND_SUCCESS_STATUS, code, "成功");
		JSONObject resultJSON = JSONObject.fromObject(logResult);
		return resultJSON.toString();
	}

	/**
	 * 校验并发送日志列表
	 * 
	 * @param cfgProp
	 *            配置属性
	 * @param clientInfo
	 *            客户端信息
	 * @param userInfo
	 *            用户信息
	 * @param roleInfo
	 *            角色信息
	 * @param logArray
	 *            游戏日志列表
	 */
	private static void sendLogList(CfgProp cfgProp, ClientInfo clientInfo, UserInfo userInfo, RoleInfo roleInfo,
			List<Log> logArray) {
		// Validation runs in this order: config, then user, then list emptiness, then each log.
		// The first failure aborts the whole send, and nothing is transmitted.
		cfgProp.validate();
		userInfo.validate();
		// 仅发送大小小于10240000的log
		List<Log> realLogList = new ArrayList<Log>();
		if (logArray == null || logArray.size() <= 0)
			throw new NullPointerException("logArray不能为空，size必须大于0");
		// Every log is validated, including ones then dropped for size. A log whose size is
		// 10240000 or more is silently left out, so the request can end up with an empty list.
		for (Log log : logArray) {
			log.validate();
			if (log.getSize() < 10240000)
				realLogList.add(log);
		}

		LogReq req = new LogReq();
		req.setCfgProp(cfgProp);
		req.setClientInfo(clientInfo);
		req.setUserInfo(userInfo);
		req.setRoleInfo(roleInfo);

		// 将角色属性变更日志转换为10010日志
		logArray = new ArrayList<Log>(realLogList.size());
		// Builds the final list. Ordinary logs keep their order, and each role property update log
		// is replaced by zero or more 10010 logs, one per usable property.
		for (int i = 0; i < realLogList.size(); i++) {
			Log log = realLogList.get(i);
			if (log instanceof LogRolePropUpdate) {
				LogRolePropUpdate realLog = (LogRolePropUpdate) log;
				Map<String, String> propMapNew = realLog.getPropMapNew();
				Map<String, String> propMapOld = realLog.getPropMapOld();
				// A role update with a null or empty old or new map contributes no logs at all.
				if (propMapNew == null || propMapOld == null || propMapNew.isEmpty() || propMapOld.isEmpty()) {
					continue;
				}
				// Iteration follows the old map's keys, so a key present only in the new map is
				// ignored.
				Iterator<String> it = propMapOld.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					String valOldStr = propMapOld.get(key);
					String valNewStr = propMapNew.get(key);
					// StringUtils.isNumeric accepts only digits, so a value such as "-5" or "1.5"
					// causes that property to be skipped. Both the old and the new value must be
					// non-empty digit strings.
					if (valOldStr == null || StringUtils.isEmpty(valOldStr) || !StringUtils.isNumeric(valOldStr)
							|| valNewStr == null || StringUtils.isEmpty(valNewStr) || !StringUtils.isNumeric(valNewStr)) {
						continue;
					}
					Log logTemp = new Log();
					logTemp.setId("10010");
					Map<String, String> val = new HashMap<String, String>();
					val.put("propKey", key);
					val.put("propValue", valNewStr);
					// The change is new minus old: old "100" and new "150" give 50, and new "80"
					// gives -20. A digit string too long for a long makes parseLong throw
					// NumberFormatException, which aborts the send and reaches the public method's
					// catch.
					long rangeability = Long.parseLong(valNewStr) - Long.parseLong(valOldStr);
					val.put("rangeability", String.valueOf(rangeability));
					logTemp.setVal(val);
					logArray.add(logTemp);
				}
				// The role update log itself is never added to the request; only its derived 10010
				// logs are.
				continue;
			} else {
				logArray.add(log);
			}
		}
		req.setLogArr(logArray);
		sendLog(req);
	}

	/**
	 * 发送自定义日志
	 * 
	 * @param cfgProp
	 *            配置属性
	 * @param customId
	 *            日志序号，由开发者自己设定
	 * @param val
	 *            日志内容
	 */
	@Deprecated
	private static void sendCustomLog(CfgProp cfgProp, String customId, Map<String, String> val) {
		// Only the config is validated here; the client, user and role objects are sent freshly
		// constructed and empty.
		cfgProp.customLogValidate();
		ClientInfo clientInfo = new ClientInfo();
		UserInfo userInfo = new UserInfo();
		RoleInfo roleInfo = new RoleInfo();

		LogReq req = new LogReq();
		req.setCfgProp(cfgProp);
		req.setClientInfo(clientInfo);
		req.setUserInfo(userInfo);
		req.setRoleInfo(roleInfo);

		List<Log> logArray = new ArrayList<Log>(1);
		Log log = new Log();
		log.setId(Constants.LOG_ID_CUSTOM);
		log.setCustomId(customId);
		log.setVal(val);
		log.validate();
		// A custom log of size 10240000 or more is dropped, and a request with an empty log list
		// is still sent.
		if (log.getSize() < 10240000)
			logArray.add(log);
		req.setLogArr(logArray);
		sendLog(req);
	}

	/**
	 * 发送崩溃日志
	 * 
	 * @param code
	 *            错误码
	 * @param message
	 *            简要错误信息
	 * @param detail
	 *            详细错误信息
	 */
	@Deprecated
	public static void sendCrashInfo(String code, String message, String detail) {
		CfgProp cfgProp = null;
		try {
			// Takes the product id from Initialization rather than from a service code, with a
			// fixed locale of 01.
			cfgProp = new CfgProp(Initialization.getProductId(), "01");
			ClientInfo clientInfo = new ClientInfo();
			UserInfo userInfo = new UserInfo();
			RoleInfo roleInfo = new RoleInfo();

			LogReq req = new LogReq();
			req.setCfgProp(cfgProp);
			req.setClientInfo(clientInfo);
			req.setUserInfo(userInfo);
			req.setRoleInfo(roleInfo);

			Map<String, String> map = new HashMap<String, String>();
			map.put("code", code);
			map.put("message", message);
			map.put("detail", detail);
			Log log = new Log();
			log.setId(Constants.LOG_ID_CRASH);
			log.setVal(map);
			List<Log> logArray = new ArrayList<Log>(1);
			// Applies the same 10240000 size limit as the other paths.
			if (log.getSize() < 10240000)
				logArray.add(log);
			req.setLogArr(logArray);
			sendLog(req);
		} catch (RuntimeException e) {
			// Only RuntimeException is caught; it is logged and alerted, and the caller gets no
			// result.
			exceptionManage("sendCrashInfo", e);
		}

	}

	/**
	 * 发送日志
	 * 
	 * @param req
	 *            日志请求
	 * @throws RuntimeException
	 *             异常
	 */
	private static void sendLog(LogReq req) throws RuntimeException {
		// The same timestamp is set in the request body and passed separately to LogSender.send.
		long timestamp = System.currentTimeMillis();
		req.setTimestamp(timestamp);
		JSONObject json = JSONObject.fromObject(req);
		String logInfo = new StringBuilder(" JSONObject.fromObject(req): ").append(json.toString()).toString();
		// Logs the sdk version from the shared static field, which holds whatever the latest
		// decoded service code set.
		logger.info(new StringBuilder("开始发送日志").append("serviceCodeSdkVersion=").append(serviceCodeSdkVersion)
				.append(" || log:").append(logInfo).toString());
		// LogSender is fetched through getInstance on each send and receives the serialised JSON
		// string.
		LogSender sender = LogSender.getInstance();
		sender.send(json.toString(), timestamp);
	}

	/**
	 * 异常处理-发送报警日志
	 * 
	 * @param method
	 *            异常方法名
	 * @param e
	 *            异常对象
	 */
	private static void exceptionManage(String method, Throwable e) {
		// String.valueOf keeps a null method name printable as "null".
		String msg = new StringBuilder(String.valueOf(method)).append("发送异常！").toString();
		logger.error(msg, e);
		// When Initialization.isLog4JInit() returns true, the error is only logged and no alert is
		// sent.
		if (Initialization.isLog4JInit())
			return;
		// logAlerter receives the message returned by Alerter.sendMessage, not the original text.
		msg = Alerter.sendMessage(msg, e);
		try {
			// A ServiceCodeException carries three forms of the service code, which are attached
			// to the alert as labelled strings. Other exceptions are alerted with only the message
			// and the exception.
			if (!(e instanceof ServiceCodeException)) {// 非服务码异常
				Alerter.logAlerter(msg, e);
			} else {
				ServiceCodeException serviceCodeException = (ServiceCodeException) e;
				String serviceCode = new StringBuilder("serviceCode:").append(serviceCodeException.getServiceCode())
						.toString();
				String serviceCodeDecode = new StringBuilder("serviceCodeDecode:")
						.append(serviceCodeException.getServiceCodeDecode()).toString();
				String serviceCodeBase64 = new StringBuilder("serviceCodeBase64:")
						.append(serviceCodeException.getServiceCodeBase64()).toString();
				Alerter.logAlerter(msg, e, serviceCode, serviceCodeDecode, serviceCodeBase64);
			}
		} catch (Exception e1) {
			// An Exception raised while alerting is logged and swallowed, so alert failures do not
			// escape into the caller's catch block.
			logger.error("报警日志发送失败！", e1);
		}
	}

	/**
	 * 获取日志返回码，logId或status为空时返回"000000"
	 */
	private static String getCodeByLogId(String logId, String status) {
		// A null or empty logId or status yields LOG_DEFAULT_CODE.
		if (StringUtils.isEmpty(logId) || StringUtils.isEmpty(status))
			return Constants.LOG_DEFAULT_CODE;
		// The result is the status followed directly by the log id; for example, a status of S and
		// log id 10006 give S10006.
		return new StringBuilder(status).append(logId).toString();
	}
}
