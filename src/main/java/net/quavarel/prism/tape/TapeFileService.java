/*
 * Uses a directory of tape files as a store for log records. appendLogToTape writes each record to
 * a current TapeFile and moves to a new file once that one reaches the size limit, and
 * deleteLogFromTape removes a record from the file its Task names, deleting the file once it is
 * empty. tapeFailAppend keeps records in a separate failure file. start reloads tape files already
 * on disk, registers them in tapeFileMap and queues their records with TapeSender before starting
 * the sender thread.
 */
package net.quavarel.prism.tape;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.quavarel.prism.client.Task;
import net.quavarel.prism.client.utils.Configs;
import net.quavarel.prism.client.utils.LoggerWrapper;
import org.apache.commons.lang.StringUtils;

public class TapeFileService {
	
	private static LoggerWrapper logger = LoggerWrapper.getInstance();
	
	/**
	 * When this is empty, tapeFileExists replaces it with a prism-client/logs/tape folder under
	 * the user's home directory.
	 */
	public static String tapeDir = Configs.getString("tape.home");
	private volatile static boolean tapeDirExists = false;
	
	public static String tapeFileName = "tape.log";
	private static String tapeFailFileName = "tapeFail.end";
	/**
	 * 20 * 1024 * 1024 = 20,971,520 bytes; the size is checked before each append, so a file can
	 * end past it by the record that crosses the limit.
	 */
	private static long TAPE_FILE_SIZE = 20*1024*1024; // 设定tape文件大小为20M
	
	private static FileWriter fwFail = null;
	
	/**
	 * Keys are full paths for files created at run time and bare names for files reloaded by
	 * start, matching what each TapeFile reports as its name.
	 */
	public static ConcurrentHashMap<String, TapeFile> tapeFileMap = new ConcurrentHashMap<String, TapeFile>();
	
	private static TapeFile currentTapeFile = null;
	
	/**
	 * 外部调用的对日志文件删除的方法
	 */
	public static synchronized void deleteLogFromTape(Task task) throws IOException {
		logger.info("删除指定的tape记录：tapeFileName="+task.getTapeFileName()+"|log="+task.getLog());
		String log = task.getLog();
		String fileName = task.getTapeFileName();
		// A name not in the map leaves tapeFile null, and the next line then throws
		// NullPointerException.
		TapeFile tapeFile = tapeFileMap.get(fileName);
		tapeFile.deleteLogFromTape(log); // 删除该log对应的log并进行日志文件的重写
		long tapeFileSize = tapeFile.getTapeFileSize();
		// 日志文件为空，则删除该日志文件，释放空间资源
		if (tapeFileSize == 0) {
			tapeFile.close();
			tapeFile.getTapeFile().delete();
			tapeFileMap.remove(tapeFile.getTapeFileName());
			if (tapeFile == currentTapeFile) {
				currentTapeFile = null;
			}
			logger.info("删除空的tape文件成功：tapeFileName="+task.getTapeFileName());
		}
		logger.info("删除指定的tape记录成功：tapeFileName="+task.getTapeFileName()+"|log="+task.getLog());
	}
	
	/**
	 * 外部调用的对tape文件进行日志添加的方法
	 */
	public static synchronized void appendLogToTape(Task task) throws Exception {
		String log = task.getLog();
		// 如果当前时间， 当前文件为空，或者当前文件大小超范围
		// 则重新创建TapeFile
		// 否则，使用原有的TapeFile对Tape日志文件进行追加写入
		if (currentTapeFile == null || currentTapeFile.getTapeFileSize() >= TAPE_FILE_SIZE) {
			// 关闭之前的tape文件管道
			if (currentTapeFile != null) {
				currentTapeFile.close();
			}
			currentTapeFile = new TapeFile();
			tapeFileMap.put(currentTapeFile.getTapeFileName(), currentTapeFile);
		}
		// The task records which file holds its log so deleteLogFromTape can look that file up
		// later.
		task.setTapeFileName(currentTapeFile.getTapeFileName());
		currentTapeFile.append(log);
		logger.info("Tape添加记录成功！tapeFileName="+task.getTapeFileName()+"|log="+task.getLog());
	}
	
	/**
	 * 寻找指定tape目录下的所有tapeFile
	 * @return List<File>
	 */
	public static List<File> getFileList() {
		List<File> list = new ArrayList<File>();
		try {
			File dirFile = new File(tapeDir);
			if (!dirFile.exists()) {
				return null;
			}
			File[] files = dirFile.listFiles();
			int length = files.length;
			for (int i = 0; i < length; i++) {
				if (files[i].getName().startsWith(tapeFileName)) {
					list.add(files[i]);
				}
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Besides checking for tape files, this resolves the default directory and sets tapeDirExists,
	 * which lets tapeFailAppend skip its directory check.
	 */
	public static boolean tapeFileExists() {
		boolean result = false;
		try {
			if (StringUtils.isEmpty(TapeFileService.tapeDir)) {
				tapeDir = System.getProperty("user.home")+"/prism-client/logs/tape";
			}
			File dirFile = new File(TapeFileService.tapeDir);
			if (!dirFile.exists()) {
				return result;
			}
			tapeDirExists = true;
			File[] listFiles = dirFile.listFiles();
			for (File file : listFiles) {
				String name = file.getName();
				if (name.startsWith(TapeFileService.tapeFileName)) {
					result = true;
					break;
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * 外部调用的对重发多次失败的log添加到tape文件中的方法
	 */
	public static synchronized void tapeFailAppend(Task task) {
		String logStr = task.getLog();
		try {
			logger.info("添加重发多次失败的log到"+tapeFailFileName+":log="+logStr);
			if (!tapeDirExists) {
				File dirFile = new File(tapeDir);
				if (!dirFile.exists()) {
					dirFile.mkdirs();
				}
			}
			File file = new File(tapeDir + "/" + tapeFailFileName);
			if (!file.exists()) {
				file.createNewFile();
			}
			fwFail = new FileWriter(file, true);
			fwFail.write(logStr + "\r\n");
			fwFail.flush();
			logger.info("log添加到"+tapeFailFileName+"成功！:log="+logStr);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fwFail != null) {
					fwFail.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Each file is registered under its bare name before its lines are queued, so deletes for
	 * reloaded records find it; the sender thread starts even when no tape files exist.
	 */
	public static void start() throws IOException {
		// 加载tape目录下之前的log日志
		// 加入TapeFileService中
		if (tapeFileExists()) {
			// 有文件存在，则为每个tape文件创建TapeFile并加载其中的日志
			List<File> fileList = TapeFileService.getFileList();
			if (fileList != null && fileList.size() != 0) {
				int size = fileList.size();
				for (int i = 0; i < size; i++) {
					File file = fileList.get(i);
					if (file.getName().startsWith(tapeFileName)) {
						TapeFile tapeFile = new TapeFile(file);
						TapeFileService.tapeFileMap.put(tapeFile.getTapeFileName(), tapeFile);
						List<String> logList = tapeFile.getLogList();
						TapeSender.initFailedTasks(logList, tapeFile.getTapeFileName());
					}
				}
			} 
		}
		TapeSender sender = new TapeSender();
		sender.start();
	}
}
