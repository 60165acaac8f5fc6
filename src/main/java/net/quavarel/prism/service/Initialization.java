/*
 * Runs the client's one-time static startup in order: derive productId from a service code, set up
 * the log4j logger for that productId, schedule the hourly log sync, and start the tape service.
 * In init() each step is guarded by a volatile flag that is checked again under a lock on the
 * class, so concurrent callers run it only once. A step that fails leaves its flag false, and
 * init() retries it on the next call.
 */
package net.quavarel.prism.service;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.quavarel.prism.client.utils.Alerter;
import net.quavarel.prism.client.utils.Log4JUtils;
import net.quavarel.prism.client.utils.LoggerWrapper;
import net.quavarel.prism.client.utils.SyncLogTimer;
import net.quavarel.prism.tape.TapeFileService;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class Initialization {
	private static LoggerWrapper logger = LoggerWrapper.getInstance();
	/**
	 * Starts empty. Once it is non-empty, initProductId() keeps it, so a value set through
	 * setProductId() before init() is not replaced.
	 */
	private static volatile String productId = "";
	
	private static volatile boolean isCreateProductId = false;
	private static volatile boolean isCreateLogFile = false;
	private static volatile boolean isCreateSyncLog = false;
	private static volatile boolean isLog4JInit = false;
	private static volatile boolean isTapeService = false;

	public static void init(String serviceCode){
		if (!isCreateProductId) {
			synchronized (Initialization.class) {
				if (!isCreateProductId) {
					// 初始化productId
					initProductId(serviceCode);
				}
			}
		}

		// The logger is looked up by productId, so log4j setup waits until productId exists.
		if (isCreateProductId) {
			// 初始化日志系统
			if (!isLog4JInit) {
				synchronized (Initialization.class) {
					if (!isLog4JInit) {
						initLog4J();
					}
				}
			}
		}

		// 启动日志文件同步定时任务
		if (!isCreateSyncLog) {
			synchronized (Initialization.class) {
				if (!isCreateSyncLog) {
					startLogFileSync();
				}
			}
		}
		
		if (!isTapeService) {
			synchronized (Initialization.class) {
				if (!isTapeService) {
				    initTapeService();
				}
			}
		}
	}
	
    /**
     * Only an IOException is caught here, which leaves the flag false for a retry; other
     * exceptions propagate out of init().
     */
    private static void initTapeService() {
        // 启动tape服务
        try {
            logger.info("启动tape服务！");
            TapeFileService.start();
            isTapeService = true;
        } catch (IOException e) {
            logger.error("启动tape服务失败", e);
        }
    }

	private static void startLogFileSync() {
		if (isCreateSyncLog) {
			return;
		}
		try {
			ScheduledExecutorService executor = Executors
					.newSingleThreadScheduledExecutor();

			// The first run comes after 1 second, then one every 3600 seconds, on a single
			// dedicated thread.
			executor.scheduleAtFixedRate(new SyncLogTimer(), 1, 60 * 60,
					TimeUnit.SECONDS);
			isCreateSyncLog = true;
		} catch (Exception e) {
			isCreateSyncLog = false;
			// The two alerts are tried separately, so a failure of one does not skip the other.
			String msg = Alerter.sendMessage("创建日志文件同步定时任务失败！", e);
			try {
				Alerter.mmsAlerter(msg);
			} catch (Exception e1) {
				logger.error("报警短信发送失败！", e1);
			}
			try {
				Alerter.logAlerter(msg, e);
			} catch (Exception e1) {
				logger.error("报警日志发送失败！", e1);
			}
		}
	}

	/**
	 * Takes the first 8 characters, so "1234567890abcdef" gives "12345678". A null code, or one
	 * shorter than 8 characters, throws out of init() before the later steps run.
	 */
	private static void initProductId(String serviceCode) {
		if (!StringUtils.isEmpty(Initialization.productId)) {
			return;
		}
		logger.info("-----初始化productId:解密后的serviceCode = " + serviceCode);
		// productId取serviceCode的前8位
		setProductId(serviceCode.substring(0, 8));
	}
	
	public static void initLog4J() {
		// 初始化客户端log4j日志系统
		try {
			Log4JUtils.initLogPath();
			Logger logger = Log4JUtils.getLoggerByProductId(productId);
			LoggerWrapper.setLogger(logger);
			isLog4JInit = true;
		} catch (Exception e) {
			String msg = Alerter.sendMessage("初始化log4j失败", e);
			Initialization.logger.error(msg, e);
			try {
				Alerter.mmsAlerter(msg);
			} catch (Exception e1) {
				Initialization.logger.error("报警短信发送失败！", e1);
			}
			try {
				Alerter.logAlerter(msg, e);
			} catch (Exception e1) {
				Initialization.logger.error("报警日志发送失败！", e1);
			}
		}
	}
	
	/**
	 * 获取productId
	 * @return productId
	 */
	public static String getProductId() {
		return productId;
	}

	/**
	 * Marks productId as created even for an empty value, while isCreateProductId() tests the
	 * string itself, so the two can disagree.
	 */
	public static void setProductId(String productId) {
		Initialization.productId = productId;
		isCreateProductId = true;
	}

	public static boolean isLog4JInit() {
		return isLog4JInit;
	}

	/**
	 * Setting this to false lets the next init() call run initLog4J() again.
	 */
	public static void setLog4JInit(boolean isLog4JInit) {
		Initialization.isLog4JInit = isLog4JInit;
	}
	
	public static boolean isCreateProductId() {
		if(StringUtils.isEmpty(productId)){
			return false;
		}
		return true;
	}
}
