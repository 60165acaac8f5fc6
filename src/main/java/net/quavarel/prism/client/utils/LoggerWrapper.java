/*
 * Gives the client a singleton front over an injected log4j logger. Every call first checks
 * Initialization.isLog4JInit() and falls back to System.out or System.err when log4j is not ready.
 * Before logging, a message is prefixed with its caller's class and method, the thread id and the
 * client version. The error overloads can also route a message to the console, to the log4j
 * logger, or to both.
 */
package net.quavarel.prism.client.utils;

import net.quavarel.prism.service.Initialization;

public class LoggerWrapper {

	/**
	 * Set only through setLogger and read only when isLog4JInit() is true, so setLogger must have
	 * run by the time that flag turns true.
	 */
	private static volatile org.apache.log4j.Logger logger = null;
	private static LoggerWrapper loggerWrapper = null;
	
	public void debug(String message){
		if(Initialization.isLog4JInit()) {
			message = getClassNameAndMethodName() + message;
			logger.debug(message);
		} else {
			// The fallback prints the raw message without the caller prefix. The error methods
			// build the prefix before checking, so their fallback output does carry it.
			System.out.println(message);
		}
	}
	
	public void info(String message){
		if(Initialization.isLog4JInit()) {
			message = getClassNameAndMethodName() + message;
			logger.info(message);
		} else {
			System.out.println(message);
		}
	}
	
	public void warn(String message){
		if(Initialization.isLog4JInit()) {
			message = getClassNameAndMethodName() + message;
			logger.warn(message);
		} else {
			System.out.println(message);
		}
	}
	
	/**
	 * With no targets, the message goes to log4j. Otherwise each entry is matched without regard
	 * to case: "console" prints to stderr with no newline, "file" logs through log4j, and any
	 * other name is ignored. A duplicated entry repeats the output, and a null entry throws a
	 * NullPointerException.
	 */
	public void error(String message, String... targets) {
		message = getClassNameAndMethodName() + message;
		if(!Initialization.isLog4JInit()) {
			System.err.println(message);
		} else {
			if(targets == null || targets.length == 0) {
				logger.error(message);
			} else {
				for(int i = 0, len = targets.length; i < len; i++) {
					if(targets[i].equalsIgnoreCase("console")) {
						System.err.print(message);
					}
					if(targets[i].equalsIgnoreCase("file")) {
						logger.error(message);
					}
				}
			}
		}
	}
	
	public void debug(String message, Throwable t){
		if(Initialization.isLog4JInit()) {
			message = getClassNameAndMethodName() + message;
			logger.debug(message,t);
		} else {
			// The fallback calls t.printStackTrace(), so t must be non-null here.
			System.err.print(message);
			t.printStackTrace();
		}
	}
	
	public void info(String message, Throwable t){
		if(Initialization.isLog4JInit()) {
			message = getClassNameAndMethodName() + message;
			logger.info(message,t);
		} else {
			System.err.print(message);
			t.printStackTrace();
		}
	}
	
	public void warn(String message, Throwable t){
		if(Initialization.isLog4JInit()) {
			message = getClassNameAndMethodName() + message;
			logger.warn(message,t);
		} else {
			System.err.print(message);
			t.printStackTrace();
		}
		
	}
	
	public void error(String message, Throwable t, String... targets) {
		message = getClassNameAndMethodName() + message;
		if(!Initialization.isLog4JInit()) {
			System.err.print(message);
			t.printStackTrace();
		} else {
			if(targets == null || targets.length == 0) {
				logger.error(message, t);
			} else {
				for(int i = 0, len = targets.length; i < len; i++) {
					if(targets[i].equalsIgnoreCase("console")) {
						System.err.print(message);
						t.printStackTrace();
					}
					if(targets[i].equalsIgnoreCase("file")) {
						logger.error(message,t);
					}
				}
			}
		}
	}
	
	private static String getClassNameAndMethodName(){
		// s[0] is this method, s[1] the public logging method and s[2] its caller. This holds only
		// because every public method calls this helper directly. A call from Foo.bar on thread 12
		// yields "(Foo:bar)12 - prismClientVersion:<version> ".
		StackTraceElement[] s = new Exception().getStackTrace();
		StringBuffer sb = new StringBuffer();
		sb.append("(")
		.append(s[2].getClassName())
		.append(":")
		.append(s[2].getMethodName())
		.append(")")
		.append(Thread.currentThread().getId())
		.append(" - ")
		.append("prismClientVersion:")
		.append(Alerter.prismClientVersion)
		.append(" ");
		return sb.toString();
	}
	
	/**
	 * Created lazily, with the lock taken only while the instance is still null.
	 */
	public static LoggerWrapper getInstance(){
		if(loggerWrapper == null){
			synchronized(LoggerWrapper.class){
				if(loggerWrapper == null){
					loggerWrapper = new LoggerWrapper();
				}
			}
		}
		return loggerWrapper;
	}

	public static void setLogger(org.apache.log4j.Logger l){
		logger = l;
	}

}
