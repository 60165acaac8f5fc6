/*
 * Holds static helpers shared by the client. It defines the four log levels and reads the active
 * level from the "log.level" config key once, at class load. Logger and this class's own console
 * methods filter against that level. Alongside the levels are null-or-empty checks, argument
 * assertions, date parsing and formatting with a fresh formatter per call, IO calls that print
 * exceptions instead of throwing them, and a modulo bucket function for temporary files.
 */
package net.quavarel.prism.client.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Utils {
	
	public static final int DEBUG = 1; // 包括运行过程中的一些关键信息
	public static final int INFO = 2;  // 记录一些自定义的比较重要的日志信息
	public static final int WARN = 3;  // 警告，比较严重的错误信息
	public static final int ERROR = 4; // 抛出的异常，这类异常需要记录错误堆栈
	
	/**
	 * Set in the static block below. It is public and not final, so any code can reassign it at
	 * runtime, and Logger reads it on every call.
	 */
	public static int logLevel;
	
	static {
		
		// Matching ignores case, so "warn" gives WARN(3). A missing, blank or unrecognized value
		// falls back to INFO.
		String sLogLevel = Configs.getString("log.level");
		if(Utils.isEmpty(sLogLevel)) {
			logLevel = INFO;	
		} else if("DEBUG".equalsIgnoreCase(sLogLevel)) {
			logLevel = DEBUG;
		} else if("INFO".equalsIgnoreCase(sLogLevel)) {
			logLevel = INFO;
		} else if("WARN".equalsIgnoreCase(sLogLevel)) {
			logLevel = WARN;
		} else if("ERROR".equalsIgnoreCase(sLogLevel)) {
			logLevel = ERROR;
		} else {
			logLevel = INFO;
		}
		
	}
	
	private Utils(){}
	
	public static boolean isEmpty(String s) {
		// A string of only whitespace counts as empty, because it is trimmed first.
		if(null == s || s.trim().length() == 0)return true;
		return false;
	}
	
	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}
	
	public static boolean isEmpty(Map<?, ?> map) {
		if(null == map || map.size() == 0)return true;
		return false;
	}
	
	public static boolean isNotEmpty(Map<?, ?> map) {
		return !isEmpty(map);
	}
	
	public static boolean isEmpty(Collection<?> coll) {
		if(null == coll || coll.size() == 0)return true;
		return false;
	}
	
	public static boolean isNotEmpty(Collection<?> coll) {
		return !isEmpty(coll);
	}
	
	public static boolean isEmpty(Object[] arr) {
		if(null == arr || arr.length == 0)return true;
		return false;
	}
	
	public static boolean isNotEmpty(Object[] arr) {
		return !isEmpty(arr);
	}
	
	public static void assertNotEmpty(String arg) {
		if(isEmpty(arg)) {
			throw new IllegalArgumentException("String类型参数必须包含有效的内容");
		}
	}
	
	public static void assertNotEmpty(String arg, String message) {
		if(isEmpty(arg)) {
			throw new IllegalArgumentException(message);
		}
	}
	
	public static void assertNotNull(Object arg) {
		if(arg == null) {
			throw new IllegalArgumentException("参数不能为空");
		}
	}
	
	public static void assertNotNull(Object arg, String message) {
		if(arg == null) {
			throw new IllegalArgumentException(message);
		}
	}
	
	/**
	 * The InterruptedException is printed and swallowed. The throw has already cleared the
	 * thread's interrupt flag and it is not set again, so the caller only sees an early return.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null for blank input and for text that does not match the pattern. A new formatter
	 * is made on each call because SimpleDateFormat is not thread-safe.
	 */
	public static Date parseDate(String dateStr, String pattern) {
		if(isEmpty(dateStr))return null;
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		try {
			return sdf.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String formatDate(long date, String pattern) {
		return formatDate(new Date(date), pattern);
	}
	
	public static String formatDate(Date date, String pattern) {
		if(date == null)return null;
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return sdf.format(date);
	}
	
	public static void debug(String content) {
		if(logLevel <= DEBUG)System.out.println(content);
	}
	
	public static void debug(String content, Throwable t) {
		if(logLevel <= DEBUG) {
			// %tF, %<tT and %<tL print the date, the time and the milliseconds of the same
			// timestamp, using '<' to reuse the argument. The result is "[year-month-day hh:mm:ss
			// mmm] content".
			System.out.printf("[%tF %<tT %<tL] %s%n", System.currentTimeMillis(), content);
			if(t != null)t.printStackTrace();
		}
	}
	
	public static void info(String content) {
		if(logLevel <= INFO)System.out.println(content);
	}
	
	public static void info(String content, Throwable t) {
		if(logLevel <= INFO) {
			System.out.printf("[%tF %<tT %<tL] %s%n", System.currentTimeMillis(), content);
			if(t != null)t.printStackTrace();
		}
	}
	
	public static void warn(String content) {
		if(logLevel <= WARN)System.out.println(content);
	}
	
	public static void warn(String content, Throwable t) {
		if(logLevel <= WARN) {
			System.out.printf("[%tF %<tT %<tL] %s%n", System.currentTimeMillis(), content);
			if(t != null)t.printStackTrace();
		}
	}
	
	public static void error(String content) {
		if(logLevel <= ERROR)System.out.println(content);
	}
	
	public static void error(String content, Throwable t) {
		if(logLevel <= ERROR) {
			System.out.printf("[%tF %<tT %<tL] %s%n", System.currentTimeMillis(), content);
			if(t != null)t.printStackTrace();
		}
	}
	
	/**
	 * Picks a bucket as timestamp modulo fileCount; for example, 1000 with 13 files gives 12. A
	 * zero count or null timestamp returns 0 rather than dividing by zero. A negative timestamp
	 * gives a negative index, because Java's % keeps the sign of the dividend.
	 */
	public static int hashTmpFile(Long timestamp, int fileCount) {
		if(fileCount == 0 || timestamp == null)return 0;
		return (int)(timestamp % fileCount);
	}
	
	/**
	 * A failure to close is printed, not thrown, so this is suited to cleanup in finally blocks.
	 */
	public static void closeQuietly(Closeable c) {
		if(c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void flushQuietly(OutputStream o) {
		if(o != null) {
			try {
				o.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void flushQuietly(Writer w) {
		if(w != null) {
			try {
				w.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Counts how hashTmpFile spreads 0..99999 over 13 buckets. Since 100000 = 13 × 7692 + 4,
	 * indexes 0 to 3 receive 7693 each and indexes 4 to 12 receive 7692 each.
	 */
	public static void main(String[] args) {
		HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
		for(long i=0;i<100000;i++) {
			
			int index = hashTmpFile(i,13);
			if(!map.containsKey(index)){
				map.put(index, 1);
			}else{
				int count = map.get(index);
				count++;
				map.put(index, count);
			}
		}
		for(int index : map.keySet()){
			System.out.println("index:"+index+", count:"+map.get(index));
		}
	}
	
	
}
