/*
 * Splits one tape into tinyCount small tapes, sending each line to the small tape picked by
 * hashing its timestamp. beforePlay checks the hour stamp in the tape name and opens one UTF-8
 * writer per small tape. onPlay rewrites valid lines into those writers, and afterPlay flushes and
 * closes them all. The created files are available from getTinyTapes after playback.
 */
package net.quavarel.prism.client.player.listner;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.quavarel.prism.client.EnumTapeRecordType;
import net.quavarel.prism.client.LogSender;
import net.quavarel.prism.client.player.PlayerListner;
import net.quavarel.prism.client.utils.Constants;
import net.quavarel.prism.client.utils.LoggerWrapper;
import net.quavarel.prism.client.utils.Utils;

/**
 * 将一个大磁带拆成n个小磁带
 * 
 * 
 * 
 */
public class DivideTapePlayerListner implements PlayerListner {

	private static LoggerWrapper logger = LoggerWrapper.getInstance();

	// key是小磁带的的编号; empty until beforePlay sets up the writers
	private Map<Integer, BufferedWriter> writers = new HashMap<Integer, BufferedWriter>();

	// 小磁带数量
	private int tinyCount;

	/**
	 * 创建的小磁带
	 */
	private List<File> tinyTapes;

	public DivideTapePlayerListner(int tinyCount) {
		// Counts below 1 become 1, so at least one small tape is always planned.
		this.tinyCount = tinyCount < 1 ? 1 : tinyCount;
	}

	@Override
	public void beforePlay(File tape) {
		// The name's first nine characters are skipped, and the rest must parse with
		// TAPE_NAME_TIME_PATTERN. A name that is too short or does not parse leaves no writers
		// open, so onPlay drops every line.
		if (tape.getName().length() < 10)
			return;
		writers = new HashMap<Integer, BufferedWriter>();
		tinyTapes = new ArrayList<File>();
		// 磁带名字中的时间部分
		String timeStr = tape.getName().substring(9);
		Date tapeTime = Utils.parseDate(timeStr, Constants.TAPE_NAME_TIME_PATTERN);
		if (tapeTime == null) {
			logger.info("无效的磁带:tape:" + tape);
			return;
		}
		for (int i = 0; i < tinyCount; i++) {
			// Each small tape sits beside the big one, with the suffix -0, -1 and so on. Any
			// leftover file of that name is deleted first, so the append-mode open starts from an
			// empty file.
			String tinyTapeName = String.format("%s-%s", tape.getAbsolutePath(), i);
			File tinyTape = new File(tinyTapeName);
			if (tinyTape.exists())
				tinyTape.delete();
			tinyTapes.add(tinyTape);
			try {
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tinyTape, true), "utf-8"));
				writers.put(i, writer);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				logger.error("创建小磁带出错" + e, e);
				LogSender.getInstance().sendErrLog(e, "创建小磁带出错", "小磁带:" + tinyTape);
			}
		}
	}

	public List<File> getTinyTapes() {
		return tinyTapes;
	}

	@Override
	public void onPlay(String line) {
		// 时间戳_u0001_记录类型_u0001_日志
		String[] arr = line.split(Constants.TAPE_SEPARATOR);
		// Lines that split into fewer than three fields are ignored, and fields after the third
		// are not copied.
		if (arr.length > 2) {
			String timestamp = arr[0];
			String recordType = arr[1];
			String log = arr[2];
			long lTimestamp = 0;
			try {
				lTimestamp = Long.parseLong(timestamp);
			} catch (NumberFormatException e) {
				logger.warn(
						"timestamp不是数字类型，可能的原因是程序没有被正常关闭，导致内存数据丢失，日志不完整,message:"
								+ e.getMessage());
				return;
			}
			// Utils.hashTmpFile picks the small tape from the timestamp and tinyCount. If that
			// index has no open writer, for example because opening it failed earlier, the line is
			// dropped with a warning.
			int writerIndex = Utils.hashTmpFile(lTimestamp, tinyCount);
			if (!writers.containsKey(writerIndex)) {
				logger.warn(lTimestamp + "对应的输出流没有找到");
				return;
			}
			BufferedWriter writer = writers.get(writerIndex);
			EnumTapeRecordType rt = EnumTapeRecordType.getType(recordType);// 处理类型
			if (rt == null) {
				return;
			}

			// Unknown record types were dropped above. The written line carries rt.desc in place
			// of the raw type and ends with the platform line separator.
			String s = String.format("%s%s%s%s%s%n", timestamp,
					Constants.TAPE_SEPARATOR, rt.desc, Constants.TAPE_SEPARATOR,
					log);

			try {
				writer.write(s);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void afterPlay() {
		if (Utils.isNotEmpty(writers)) {
			for (Map.Entry<Integer, BufferedWriter> entry : writers.entrySet()) {
				Utils.flushQuietly(entry.getValue());
				Utils.closeQuietly(entry.getValue());
			}
		}
		writers.clear();
	}
}
