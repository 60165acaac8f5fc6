/*
 * Keeps one text file of log records, one record per line, and lets callers append a record, read
 * all records back, or remove one record by rewriting the whole file. An append writer, a rewrite
 * writer and a reader are held as fields with flags, and each operation closes the others before
 * using its own. Append, delete and close run under a per-instance lock. The no-argument
 * constructor names and creates a new file, while the File constructor wraps one that already
 * exists.
 */
package net.quavarel.prism.tape;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;

public class TapeFile {
	// 用于线程申请TapeFile类资源的锁
	private static Lock tapeClassLock = new ReentrantLock();
	// 用于线程申请当前的TapeFile的文件流
	private Lock tapeFileLock = new ReentrantLock();
	
	/**
	 * Copied from TapeFileService.tapeDir once, when this class is initialized; a later change to
	 * the service field is not seen here.
	 */
	public static String tapeDir = TapeFileService.tapeDir;
	public static boolean isCreateTapeDir = false;
	private String tapeFileNamePrefix = TapeFileService.tapeFileName;
	private String tapeFileName = null;
	private File tapeFile = null;
	private boolean isCreateTapeFile = false;
	private long tapeFileSize = -1;
	private FileWriter tapeAppendWriter = null;
	private boolean isTapeAppendWriter = false;
	private FileWriter tapeUpdateWriter = null;
	private boolean isTapeUpdateWriter = false;
	private FileReader tapeReader = null;
	private boolean isTapeReader = false;
	private SimpleDateFormat tapeDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	private long timestamp = System.currentTimeMillis();
	
	/**
	 * Wraps an existing file, as start does for tape files left on disk; the name kept is the bare
	 * file name without directory, and nothing is created.
	 */
	public TapeFile(File file) {
		this.tapeFile = file;
		this.tapeFileName = file.getName();
		this.isCreateTapeFile = true;
	}
	
	public TapeFile() throws Exception {
		// The name is directory/prefix.timestamp to the second, so instances built within the same
		// second resolve to the same path, and createTapeFile then reuses that file.
		this.tapeFileName = tapeDir+"/"+tapeFileNamePrefix+"."+tapeDateFormat.format(new Date());
		if (!isCreateTapeDir) {
			createTapeDir();
		}
		if (!isCreateTapeFile) {
			createTapeFile();
		}
	}
	
	public void deleteLogFromTape(String log) throws IOException {
		if (StringUtils.isEmpty(log)) {
			return;
		}
		try {
			// 占有并获取写入文件的锁
			tapeFileLock.lock();
			List<String> logList = getLogList();
			int size = logList.size();
			boolean found = false;
			int i = 0;
			// Only the first line equal to log is removed; for example, lines a, b, a with log a
			// become b, a.
			for (i = 0; i < size; i++) {
				if (log.equals(logList.get(i))) {
					found = true;
					break;
				}
			}
			if (found) {
				logList.remove(i);
				StringBuilder sb = new StringBuilder();
				for (int j = 0; j < logList.size(); j++) {
					sb.append(logList.get(j));
					sb.append("\r\n");
				}
				// When the last line is removed this string is empty, so the rewrite leaves a
				// zero-length file, which TapeFileService.deleteLogFromTape takes as the signal to
				// delete the file.
				String newLogContent = sb.toString();
				
				// 为删除操作做准备
				// 当追加文件管道处于打开并且游标位于当前的TapeFile文件时
				// 此时关闭追加文件管道
				if (isTapeAppendWriter) {
					if (tapeAppendWriter != null) {
						tapeAppendWriter.close();
						isTapeAppendWriter = false;
					}
				}
				// 如果文件读取在之前被开启
				// 此时进行关闭，防止通过该管道进行读取数据
				if (isTapeReader) {
					isTapeReader = false;
					if (tapeReader != null) tapeReader.close();
				}
				// 如果文件管道并非处于删除文件的工作状态
				// 则需要做好对已存在的文件管道的关闭
				if (!isTapeUpdateWriter) {
					if (tapeUpdateWriter != null) tapeUpdateWriter.close();
					// FileWriter without the append flag truncates the file, so the remaining
					// lines, each ended by CRLF, replace the whole content.
					tapeUpdateWriter = new FileWriter(tapeFile);
				}
				
				tapeUpdateWriter.write(newLogContent);
				// The rewrite writer stays open after flushing; a later delete or close() closes
				// it.
				tapeUpdateWriter.flush();
			}
		} finally {
			tapeFileLock.unlock();
		}
	}
	
	/**
	 * Line terminators are stripped and an empty file gives an empty list. The reader is closed
	 * and its flag cleared on every exit, so the next call starts reading from the beginning of
	 * the file.
	 */
	public List<String> getLogList() throws IOException {
		List<String> logList = new ArrayList<String>();
		BufferedReader br = null;
		String line = null;
		try {
			// 关闭处于打开状态的写入管道
			if (isTapeUpdateWriter && (tapeUpdateWriter != null)) {
				tapeUpdateWriter.close();
				isTapeUpdateWriter = false;
			}
			if (isTapeAppendWriter && (tapeAppendWriter != null)) {
				tapeAppendWriter.close();
				isTapeAppendWriter = false;
			}
			// 以下操作表明当前文件游标处于读取的阶段
			// 如果读取管道未处于开启状态，先关闭残留的管道再重新打开
			if (!isTapeReader) {
				if (tapeReader != null) tapeReader.close();
				tapeReader = new FileReader(tapeFile);
				isTapeReader = true;
			}
			br = new BufferedReader(tapeReader);
			while ((line = br.readLine()) != null) {
				logList.add(line);
			}
			return logList;
		} finally {
			try{
				// Closing the BufferedReader also closes tapeReader; the nested finally still
				// closes tapeReader if the first close throws.
				if (br != null) br.close();
			}finally{
				try{
					if (tapeReader != null) tapeReader.close();
				}finally{
					isTapeReader = false;
				}
			}
		}
	}
	
	/**
	 * Writes log plus CRLF and flushes at once, so the record is in the file before the call
	 * returns. The append writer is reused while its flag is set; otherwise any leftover writer is
	 * closed and a new one opened in append mode.
	 */
	public void append(String log) throws IOException {
		// 占有并获取追加文件的锁
		try{
			tapeFileLock.lock();
			if (isTapeAppendWriter) {
				// 如果游标位于其他位置，先完成其他位置的操作
				if (isTapeUpdateWriter) {
					if (tapeUpdateWriter != null) tapeUpdateWriter.close();
					isTapeUpdateWriter = false;
				}
				if (isTapeReader) {
					if (tapeReader != null) tapeReader.close();
					isTapeReader = false;
				}
				// 程序进入该代码块说明此时原文件管道处于开启状态
				// 无需进行文件管道重开操作
				if (tapeAppendWriter != null) {
					tapeAppendWriter.write(log+"\r\n");
					tapeAppendWriter.flush();
				}
			} else {
				// 如果游标位于其他位置，先完成其他位置的操作
				if (isTapeUpdateWriter) {
					if (tapeUpdateWriter != null) tapeUpdateWriter.close();
					isTapeUpdateWriter = false;
				}
				if (isTapeReader) {
					if (tapeReader != null) tapeReader.close();
					isTapeReader = false;
				}
				// 避免之前存在关闭管道的情况
				if (tapeAppendWriter != null) tapeAppendWriter.close();
				tapeAppendWriter = new FileWriter(tapeFile, true);
				isTapeAppendWriter = true;
				tapeAppendWriter.write(log+"\r\n");
				tapeAppendWriter.flush();
			}
		} finally{
			tapeFileLock.unlock();
		}
	}
	
	private void createTapeFile() throws IOException {
		this.tapeFile = new File(tapeFileName);
		if (!tapeFile.exists()) {
			tapeFile.createNewFile();
		}
		if (tapeFile.exists()) {
			isCreateTapeFile = true;
		}
	}
	
	/**
	 * Rechecks the static flag under the class-wide lock so instances built on several threads do
	 * not race to create the directory; mkdirs also creates missing parents.
	 */
	private void createTapeDir() {
		try {
			tapeClassLock.lock();
			if (isCreateTapeDir) {
				return;
			}
			File tapeFileDir = new File(tapeDir);
			if(!tapeFileDir.exists()) {
				tapeFileDir.mkdirs();
			}
			if (tapeFileDir.exists()) {
				isCreateTapeDir = true;
			}
		} finally {
			tapeClassLock.unlock();
		}
	}
	
	/**
	 * Returns -1 when no File is set; File.length gives 0 for an empty or missing file.
	 */
	public long getTapeFileSize() throws IOException {
		if (tapeFile == null) return -1;
		tapeFileSize = tapeFile.length();
		return tapeFileSize;
	}
	
	/**
	 * Closes every non-null stream whatever its flag; TapeFileService calls it before deleting a
	 * file and before switching to a new one.
	 */
	public void close() throws IOException {
		// 在关闭管道时，需要拿到对应的锁
		// 保证关闭时的文件管道不被使用，否则发生异常
		try {
			tapeFileLock.lock();
			if (tapeAppendWriter != null) {
				tapeAppendWriter.close();
				isTapeAppendWriter = false;
			}
			if (tapeUpdateWriter != null) {
				tapeUpdateWriter.close();
				isTapeUpdateWriter = false;
			}
			if (tapeReader != null) {
				tapeReader.close();
				isTapeReader = false;
			}
		} finally{
			tapeFileLock.unlock();
		}
	}

	public File getTapeFile() {
		return tapeFile;
	}

	public String getTapeFileName() {
		return tapeFileName;
	}
	
	/**
	 * Creates or truncates log.txt in the working directory and prints the writer around two
	 * closes; under the Closeable contract the second close has no effect.
	 */
	public static void main(String[] args) throws IOException {
		File file = new File("log.txt");
		FileWriter fw = new FileWriter(file);
		System.out.println(fw);
		fw.close();
		System.out.println(fw);
		fw.close();
		System.out.println(fw);
	}

}
