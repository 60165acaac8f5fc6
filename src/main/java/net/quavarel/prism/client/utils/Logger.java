/*
 * Writes timestamped log lines to one static FileWriter, keeping only messages at or above the
 * level in Utils.logLevel. The constructor splits the given path into a directory and a base file
 * name and creates the directory, but it never opens a writer. The writer must be supplied through
 * setFileWriter before anything is logged with file output on. Every public level method builds
 * one line, optionally prints it, and hands it to a synchronized write. Write failures are
 * reported through PalmLogSender instead of being thrown.
 */
package net.quavarel.prism.client.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.quavarel.prism.PalmLogSender;
import net.quavarel.prism.client.customexception.FileCreateException;
import net.quavarel.prism.service.Initialization;

@Deprecated
public class Logger {
	
	/**
	 * Shared by every instance and null until setFileWriter runs; write() uses it without a null
	 * check.
	 */
	private static FileWriter fileWriter = null;
	
	private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Hour-granular pattern (year-month-day-hour), exposed through getFileDateFormat for callers
	 * that name files by hour.
	 */
	private static SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH");

	private static String dirName = "";
	
	private static String baseFileName = "";
	
	private boolean writeFile;
	private boolean writeConsole;
	
	public Logger(String logPath){
		System.out.println(" 日志服务开启 ..... ");
		// These fields are static, so each construction overwrites them. For "logs/app.log" the
		// split gives dirName "logs" and baseFileName "app.log". A path with no '/' makes
		// lastIndexOf return -1, and substring(0, -1) then throws.
		dirName = logPath.substring(0, logPath.lastIndexOf("/"));
		baseFileName = logPath.substring(logPath.lastIndexOf("/") + 1);
		writeFile = true;
		writeConsole =  false;
		
		File dir = new File(dirName);
		
		try{
			if(!dir.exists()){
				dir.mkdirs();
			}
		}catch(Exception e){
			
		}
		
		// The exception is only created and printed, never thrown, so construction still completes
		// when the directory is missing.
		if(!dir.exists()){
			new FileCreateException("文件夹："+dirName+"不存在！检查是否拥有创建此文件夹路径的权限！").printStackTrace();
		}
	}
	
	
	public void warn(String msg, String className){
		
		// Levels rise from DEBUG=1 to ERROR=4, and a message passes when the configured level is
		// at or below its own. For example, a level of WARN(3) drops info and debug lines.
		if(Utils.logLevel > Utils.WARN){
			return;
		}
		
		String nowTime = getNowTime();
		String content = nowTime+" ["+className+"] "+"- [WARN] "+msg+"\n";
		
		if(writeConsole){
			System.out.print(content);
		}
		
		if(writeFile){
			write(content);
		}
	}
	
	public void info(String msg, String className){
		if(Utils.logLevel > Utils.INFO){
			return;
		}
		String nowTime = getNowTime();
		String content = nowTime+" ["+className+"] "+" - [INFO] "+msg+"\n";
		
		if(writeConsole){
			System.out.print(content);
		}
		
		if(writeFile){
			write(content);
		}
	}
	
	public void debug(String msg, String className){
		if(Utils.logLevel > Utils.DEBUG){
			return;
		}
		String nowTime = getNowTime();
		String content = nowTime+" ["+className+"] "+"- [DEBUG] "+msg+"\n";
		
		if(writeConsole){
			System.out.print(content);
		}
		
		if(writeFile){
			write(content);
		}
		
	}
	
	public void error(String msg, Throwable e, String className){
		if(Utils.logLevel > Utils.ERROR){
			return;
		}
		String nowTime = getNowTime();
		// Only the top stack frame's file and line are put in the header; the full trace follows
		// in write(content, e).
		String content = nowTime+" ["+className+"] "+(e != null ? getLineInfo(e.getStackTrace()[0]) : "") + " - [ERROR] "+msg+"\n";
		
		if(writeConsole){
			System.out.print(content);
		}
		
		if(writeFile){
			write(content,e);
		}
		
	}
	private synchronized void write(String content, Throwable e){
		
		try {
			fileWriter.write(content);
			fileWriter.flush();
		} catch (IOException e1) {
			// The failure is sent with code "500" and the top frame of the IOException, and then
			// logging goes on.
			PalmLogSender.sendCrashInfo("500",
					"日志文件写入失败:productId=" + Initialization.getProductId(), e1.getStackTrace()[0].toString());
		}
		
		if(e != null){
			try{
				
				// Autoflush pushes the trace into the shared writer. The PrintWriter is not
				// closed, because closing it would also close fileWriter.
				PrintWriter printWriter = new PrintWriter(fileWriter,true);
				e.printStackTrace(printWriter);
			}catch(Exception e1){
				PalmLogSender.sendCrashInfo("500",
						"日志文件写入失败:productId=" + Initialization.getProductId(), e1.getStackTrace()[0].toString());
			}
		}
	}
	private synchronized void write(String content){
		try {
			fileWriter.write(content);
			fileWriter.flush();
		} catch (IOException e) {
			PalmLogSender.sendCrashInfo("500",
					"日志文件写入失败:productId=" + Initialization.getProductId(), e.getStackTrace()[0].toString());
		}
	}
	/**
	 * SimpleDateFormat is not thread-safe, so the shared formatter is used under the class lock.
	 */
	private static synchronized String getNowTime() {
		return simpleDateFormat.format(new Date());
	}
	public String getLineInfo(StackTraceElement ste) {
		return ste.getFileName() + ": Line " + ste.getLineNumber();
	}
	public static SimpleDateFormat getFileDateFormat() {
		return fileDateFormat;
	}


	public static String getBaseFileName() {
		return baseFileName;
	}


	public static String getDirName() {
		return dirName;
	}


	public static FileWriter getFileWriter() {
		return fileWriter;
	}


	public static void setFileWriter(FileWriter fileWriter) {
		Logger.fileWriter = fileWriter;
	}
	
}
