package com.norsato.tcm.util;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.TreeSet;

public class LogUtils {
	public final static boolean INFO = false;
	public final static boolean DEBUG = false;
	public final static boolean WRON = false;
	public final static boolean ERROR = false;
	public final static boolean VIEW = false;
	public static final boolean SAVE_LOG = false;

	public static final String ENDS_PUSH_FILE = "_push";
	public static final String FILE_LOG_PUSH_CONNECTION = "norsato/log/push/";

	public static final String FILE_LOG_DEBUG_CONNECTION = "norsato/log/debug/";
	public static final String FILE_LOG_ERROR_CONNECTION = "norsato/log/error/";

	private static final SimpleDateFormat TIMESTAMP_FMT = new SimpleDateFormat(
			"[HH:mm:ss] ");

	private String mPath;
	private Writer mWriter;

	public LogUtils() throws IOException {
		File sdcard = Environment.getExternalStorageDirectory();
		File logDir = new File(sdcard, FILE_LOG_PUSH_CONNECTION);

		if (!logDir.exists()) {
			logDir.mkdirs();
			new File(logDir, ".nomedia").createNewFile();
		}
		// open() appends "_" + timestamp + "_push", so the file is named
		// push.log_yyyyMMdd-hhmmss_push inside the push log directory.
		open(logDir.getAbsolutePath() + "/push.log");
	}

	public LogUtils(String name) throws IOException {
		File sdcard = Environment.getExternalStorageDirectory();
		File logDir = new File(sdcard, name);

		if (!logDir.exists()) {
			logDir.mkdirs();
			new File(logDir, ".nomedia").createNewFile();
		}
		open(logDir.getAbsolutePath() + "/" + logDir.getName() + ".log");
	}

	protected void open(String dir) throws IOException {
		File f = new File(dir + "_" + getTodayString() + ENDS_PUSH_FILE);
		mPath = f.getAbsolutePath();
		// FileWriter is opened without append, so an existing file of the same name is truncated.
		mWriter = new BufferedWriter(new FileWriter(mPath), 2048);
		println("Opened log.");
	}

	private static String getTodayString() {
		// "hh" is the 12-hour clock with no AM/PM marker. Names from morning and evening can
		// therefore collide or sort out of time order.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-hhmmss");

		return df.format(new Date());
	}

	public String getPath() {
		return mPath;
	}

	// Writing to the log file is disabled.
	public void println(String message) throws IOException {
	}

	public void close() throws IOException {
		mWriter.close();
	}

	// Logging is disabled: the level methods below do nothing.
	public static void d(String tagName, String msg) {
	}

	public static void dUrl(String tagName, String url,
			Map<String, String> params) {
	}

	public static void v(String tagName, String msg) {
	}

	public static void e(String tagName, String msg) {
	}

	public static void e(String tagName, Throwable e) {
	}

	public static void e(String tagName, String msg, Throwable e) {
	}

	public static void w(String tagName, String msg) {
	}

	public static void i(String tagName, String msg) {
	}

	public static void clearLog() {
		// Runs off the calling thread. Any exception, including a parse failure, ends the cleanup
		// silently.
		new Thread() {
			public void run() {
				try {
					removeFilesOutOfDate(FILE_LOG_PUSH_CONNECTION,
							ENDS_PUSH_FILE);
				} catch (Exception e) {
				}
			}
		}.start();
	}

	public static String[] getSpecific(String path, final String end) {
		File filesDir = new File(Environment.getExternalStorageDirectory(),
				path);
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(end);
			}
		};
		// list() returns null when the directory does not exist. The caller checks for this.
		String[] files = filesDir.list(filter);
		return files;
	}

	public static void removeFilesOutOfDate(String path, String end)
			throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-hhmmss");
		String[] crFiles = getSpecific(path, end);// 得到path下面的所有以end结尾的文件
		if (crFiles == null || crFiles.length <= 0) {
			return;
		}
		TreeSet<String> sortedFiles = new TreeSet<String>();
		sortedFiles.addAll(Arrays.asList(crFiles));// 得到排序后的file

		for (String fileName : sortedFiles) {
			File cr = new File(new File(Environment
					.getExternalStorageDirectory(),
					FILE_LOG_PUSH_CONNECTION), fileName);// 得到那个文件
			// Relies on names shaped as prefix_timestamp_push: index 1 is the timestamp. A name
			// whose prefix contains "_" throws ParseException, which stops the loop for all
			// remaining files.
			String dateStr = fileName.split("_")[1];// 得到文件中记录的时间
			Date date = format.parse(dateStr);
			Date today = new Date();// 得到当前时间
			if (DateUtils.before(date, today, 3)) {// 时间已经超过三天
				cr.delete();
			}
		}
	}
}
