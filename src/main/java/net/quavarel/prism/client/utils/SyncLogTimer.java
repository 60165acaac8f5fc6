/*
 * Runs as a periodic task that ships finished log files and then removes them. It lists the
 * Log4JUtils log directory, keeps files whose names start with the base name, and orders them by
 * last-modified time. Up to ten of the newest files are uploaded through FileUpLoadUtils, and they
 * are deleted only when the upload succeeds. Any exception raised during the run leads to alerts
 * through Alerter.
 */
package net.quavarel.prism.client.utils;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class SyncLogTimer implements Runnable {
	
	private static LoggerWrapper logger = LoggerWrapper.getInstance();
	/**
	 * Read once when the class loads, so a later change in Log4JUtils is not seen here.
	 */
	private static String dirName = Log4JUtils.getDirName();
	private static String baseFileName = Log4JUtils.getBaseFileName();
	private static int baseFileNameLength = Log4JUtils.getBaseFileName().length();

	@Override
	public void run() {
		try {
			// TreeMap keys sort oldest first. Two files with the same millisecond timestamp share
			// one key, so only the one put last is kept.
			Map<Long, File> map = new TreeMap<Long, File>();
			File logDir = new File(dirName);
			File file = null;
			File[] listFiles = null;
			long time;
			String fileName;
			
			if (!logDir.exists()) {
				return;
			}
			listFiles = logDir.listFiles();

			if (listFiles == null || listFiles.length == 0) {
				return;
			}

			for (int i = 0; i < listFiles.length; i++) {

				file = listFiles[i];
				fileName = file.getName();

				if (file.isFile() && file.getName().startsWith(baseFileName)) {
					time = file.lastModified();
					// The current hour's file is skipped. The name must also be more than ten
					// characters longer than the base name; with base "app.log" (7 characters), a
					// name needs at least 18.
					if (!fileName.endsWith(Log4JUtils.fileDateFormat.format(new Date())) && baseFileNameLength + 10 < fileName.length()) {
						map.put(time, file);
					}
				}
			}

			Collection<File> files = map.values();

			if (files == null || files.size() == 0) {
				return;
			}

			File[] filesArray = new File[files.size()];
			files.toArray(filesArray);

			int length = filesArray.length;
			boolean uploaded = false;
			if(length < 1) {
				return;
			} else if(length <= 10){
				uploaded = FileUpLoadUtils.upLoadFile(filesArray);
			} else {
				// Only the 10 newest files are uploaded, and only they are deleted below; the older
				// ones wait for a later run.
				File[] filesCopy = new File[10];
				System.arraycopy(filesArray, (length-10), filesCopy, 0, 10);
				uploaded = FileUpLoadUtils.upLoadFile(filesCopy);
				filesArray = filesCopy;
			}
			// On a failed upload nothing is deleted, so the same files are picked up again on the
			// next run.
			if (uploaded) {
				logger.info("同步日志文件成功！");
			} else {
				return;
			}

			// The delete loop covers the uploaded files.
			for (int i = 0; i < filesArray.length; i++) {
				try {
					// File.delete reports failure by returning false, which is ignored here; a
					// file that was not removed would be uploaded again later.
					filesArray[i].delete();
				} catch (Exception e) {
					logger.error("删除日志文件失败！", e);
				}
			}
		} catch (Exception e) {

			// The SMS alert and the log alert are each guarded, so a failure in one does not stop
			// the other.
			String msg = Alerter.sendMessage("日志文件同步异常!", e);
			logger.error(msg, e);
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
}
