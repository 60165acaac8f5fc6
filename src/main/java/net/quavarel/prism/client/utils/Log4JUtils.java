/*
 * Sets up log4j loggers per product ID, each writing to its own file that rolls over every hour.
 * initLogPath must run first. It takes the log path from Configs, or a default under the user's
 * home, splits it into directory and base name, and creates the directory. getLoggerByProductId
 * then builds each file name from those two parts.
 */
package net.quavarel.prism.client.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * 客户端log工具类
 * 
 */
public class Log4JUtils {

    private static String logPath = Configs.getString("log.path");
    private static String dirName = "";// 所在的目录
    private static String baseFileName = "";// 日志名

    // 每一个小时 创建一个日志输出文件
    private static final String LOG_DATE_FORMAT = ".yyyy-MM-dd-HH";
    private static final String conversionPattern = "%d{yyyy-MM-dd HH:mm:ss} %5p %m%n";
    
    public static SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH");

    /**
     * 根据productId获取相应的log对象 如果没有就创建一个log对象，如果有直接返回  
     * 
     * @param productId 产品ID
     * @return 该产品ID对应的Log对象
     */
    public static Logger getLoggerByProductId(String productId) {
        Logger logger = Logger.getLogger(productId);
        Level level = logger.getLevel();
        // A logger that log4j has just created has no level of its own, so a non-null level marks
        // one already set up here. A level set elsewhere on the same name also skips the setup.
        if (level != null) return logger;// 已经创建过
        // 删除原有的所有appender
        logger.removeAllAppenders();
        // 设置log级别
        logger.setLevel(Level.DEBUG);
        // Additivity sends messages to the ancestor loggers' appenders as well.
        logger.setAdditivity(true);
        // appender
        DailyRollingFileAppender appender = new DailyRollingFileAppender();
        // layout
        PatternLayout layout = new PatternLayout();
        layout.setConversionPattern(conversionPattern);
        appender.setLayout(layout);
        // For example, dirName /var/app/logs, baseFileName c.log and product P1 give
        // /var/app/logs/c.log.P1. That file rolls each hour to a name with a .yyyy-MM-dd-HH
        // suffix.
        appender.setFile(dirName + "/" + baseFileName + "." + productId);
        appender.setDatePattern(LOG_DATE_FORMAT);
        appender.setEncoding("UTF-8");
        appender.setAppend(true);
        // activateOptions opens the file using the settings above, so it must come after them.
        appender.activateOptions();

        logger.addAppender(appender);// 将appender加入到这个Logger中。
        
        return logger;
    }

    /**
     * 初始化log路径
     * 
     * @throws Exception
     */
    public static void initLogPath() throws Exception {
        // 如果没有配log路径就默认在当前用户主目录放log文件
        if (StringUtils.isEmpty(logPath)) {
            logPath = System.getProperty("user.home") + "/prism-client/logs/prism-client.log";
        }
        // 获取log所在的文件夹（logPath改成 /dirname/logName格式）
        if (StringUtils.isEmpty(dirName)) {
            // Only empty parts are filled, so values given through the setters beforehand are
            // kept. A path with no "/" makes substring throw.
            dirName = logPath.substring(0, logPath.lastIndexOf("/"));
        }
        // 获取日志名
        if (StringUtils.isEmpty(baseFileName)) {
            baseFileName = logPath.substring(logPath.lastIndexOf("/") + 1);
        }
        try {
            // 在本地创建一个log的文件夹
            File file = new File(dirName);
            if (!file.exists()) {
                file.mkdirs();
            }
            // mkdirs can fail without throwing, so existence is checked again and a missing
            // directory raises FileNotFoundException.
            if (!file.exists()) {
                throw new FileNotFoundException("没有找到目录：" + dirName);
            }
        }
        catch (Exception e) {
            // 对于创建文件出错的异常 要抛出
            throw e;
        }
    }

    public static String getDirName() {
        return dirName;
    }

    public static void setDirName(String dirName) {
        Log4JUtils.dirName = dirName;
    }

    public static String getBaseFileName() {
        return baseFileName;
    }

    public static void setBaseFileName(String baseFileName) {
        Log4JUtils.baseFileName = baseFileName;
    }

}
