/*
 * Static debugging helpers: compile-time switches, hex-dump formatters, a ByteBuffer dump written
 * to the Android log, and a text-file logger that rolls over to numbered files. setlogFileName
 * must run before writeStringToFile so the base name and suffix counter are set. The debug_* entry
 * points, debugUdisk and fileLog all have empty bodies, so calls to them do nothing with their
 * arguments.
 */
package com.peldenex.wifi.api;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class DXTdebug {
	public static final boolean EnAutoConnectWiFi = true;
	public static final boolean EnShowNewFile = true;
	public static final int SHOW_MODE_ALL = 0;
	public static final int SHOW_MODE_FIRST_128BYTE = 3;
	public static final int SHOW_MODE_FIRST_512BYTE = 2;
	public static final int SHOW_MODE_FIRST_8BYTE = 4;
	public static final int SHOW_MODE_LAST_512BYTE = 1;
	public static final boolean enableLog = false;
	/**
	 * Suffix for the next rollover file; setlogFileName resets it to 1, and writeStringToFile
	 * increments it after each use.
	 */
	private static int fileIdx;
	public static final boolean logToFile = false;
	private static String logfileName = "";
	/**
	 * Rollover threshold of 100 × 1024 × 1024 bytes.
	 */
	private static final int maxSingleFileLen = 104857600;
	private static String orgLogFileName = "";
	private static final boolean showAutoConnect = false;
	private static final boolean showBrian = false;
	private static final boolean showBrian1 = false;
	private static final boolean showEnable = false;
	private static final boolean showException = false;
	private static final boolean showFat = false;
	private static final boolean showFatLfn = false;
	private static final boolean showGetDir = false;
	private static final boolean showHttp = false;
	private static final boolean showNewIn = false;
	private static final boolean showRaw = false;
	private static final boolean showRead = false;
	private static final boolean showTrace = false;
	private static final boolean showUdisk = true;
	private static final boolean showWrite = false;

	/**
	 * Sets both the current and the base name, so later rollovers produce name_1, name_2 and so on
	 * from the given name.
	 */
	public static void setlogFileName(String logfileName) {
		DXTdebug.logfileName = logfileName;
		orgLogFileName = logfileName;
		fileIdx = 1;
	}

	// Appends a line to the log file, rolling over to a numbered file once the current one is full.
	private static void writeStringToFile(String text) {
		File file;
		// Loops until the current name is a file under the size limit. A missing file is created,
		// and a full one switches the name to the next numbered suffix and is checked again, so
		// numbered files that are already full are skipped.
		while (true) {
			file = new File(logfileName);
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					continue;
				}
			} else if (file.length() >= maxSingleFileLen) {
				logfileName = orgLogFileName + "_" + fileIdx;
				fileIdx++;
				continue;
			}
			break;
		}
		try {
			// Opens in append mode and closes after each line, so every call reopens the file.
			BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
			writer.append(text);
			writer.newLine();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints each byte as two uppercase hex digits and a space under a 00–0F column header,
	 * breaking the line after every 16 bytes; a byte of -1 is masked to 255 and shows as FF.
	 */
	public static String byteToHexString(byte[] data) {
		StringBuilder builder = new StringBuilder();
		builder.append("\nBYTE to HEX String Data: ");
		builder.append("\n00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F\n");
		builder.append("== == == == == == == == == == == == == == == ==\n");
		int count = 0;
		for (byte b : data) {
			builder.append(String.format("%02X ", Integer.valueOf(b & 0xFF)));
			count++;
			if (count % 16 == 0) {
				builder.append("\n");
			}
		}
		return builder.toString();
	}

	/**
	 * Same 16-per-row grid as byteToHexString, without the header rows.
	 */
	public static String byteToHexStringWOIndicate(byte[] data) {
		StringBuilder builder = new StringBuilder();
		int count = 0;
		for (byte b : data) {
			builder.append(String.format("%02X ", Integer.valueOf(b & 0xFF)));
			count++;
			if (count % 16 == 0) {
				builder.append("\n");
			}
		}
		return builder.toString();
	}

	// Logs a hex dump of part of the buffer selected by the SHOW_MODE_* value; the buffer's position and limit are restored.
	public static void printByteBufferData(int showMode, ByteBuffer buffer, Object... args) {
		// Position and limit are saved so they can be put back after the copy. The repositioning
		// calls go through Buffer so they bind to the Buffer methods, not the ByteBuffer overrides
		// that exist only from Java 9.
		int position = buffer.position();
		int limit = buffer.limit();
		((Buffer) buffer).position(0);
		int dumpLen = 512;
		// FIRST_8BYTE takes bytes 24 to 31 and needs a limit of at least 32. LAST_512BYTE takes
		// the final 512 bytes of the capacity, or everything up to the old limit when capacity is
		// under 512. FIRST_512BYTE takes up to 512 bytes from the start, and any other mode takes
		// the whole capacity.
		if (showMode != SHOW_MODE_FIRST_8BYTE) {
			switch (showMode) {
				case SHOW_MODE_LAST_512BYTE:
					if (buffer.capacity() < 512) {
						dumpLen = buffer.remaining();
						break;
					}
					((Buffer) buffer).limit(buffer.capacity());
					((Buffer) buffer).position(buffer.capacity() - 512);
					break;
				case SHOW_MODE_FIRST_512BYTE:
					if (buffer.capacity() < 512) {
						((Buffer) buffer).limit(buffer.capacity());
						dumpLen = buffer.capacity();
						break;
					}
					((Buffer) buffer).limit(512);
					break;
				default:
					((Buffer) buffer).limit(buffer.capacity());
					dumpLen = buffer.capacity();
					break;
			}
		} else {
			((Buffer) buffer).position(24);
			dumpLen = 8;
		}
		byte[] data = new byte[dumpLen];
		// After this copy, the limit is restored before the position. Restoring the position first
		// could throw when the old position lies beyond the temporary limit, such as 600 against a
		// limit of 512.
		buffer.get(data);
		((Buffer) buffer).limit(limit);
		((Buffer) buffer).position(position);
		Log.v("_DXT_ByteBuffer Data", Arrays.deepToString(args) + "ByteBuffer Data[" + dumpLen + "]" + byteToHexString(data));
	}

	public static void debugUdisk(String text, Object... args) {}

	public static void debug_GetDir(Object... args) {}

	public static void debug_autoConnect(Object... args) {}

	public static void debug_brian(Object... args) {}

	public static void debug_brian1(Object... args) {}

	public static void debug_exception(Object... args) {}

	public static void debug_fat(Object... args) {}

	public static void debug_fat_lfn(Object... args) {}

	public static void debug_http(Object... args) {}

	public static void debug_newdataIn(Object... args) {}

	public static void debug_raw(Object... args) {}

	public static void debug_read(Object... args) {}

	public static void debug_trace(Object... args) {}

	public static void debug_write(Object... args) {}

	public static void fileLog(Object... args) {}
}
