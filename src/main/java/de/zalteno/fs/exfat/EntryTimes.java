package de.zalteno.fs.exfat;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The times of a file entry: DOS timestamps (date in the high 16 bits, time in the low), the
 * 10 ms part and the UTC offset byte (bit 7 set: the low 7 bits are a signed count of 15 minutes).
 */
final class EntryTimes {

	private final int created;
	private final int modified;
	private final int accessed;
	private final int created10ms;
	private final int modified10ms;
	private final byte createdTz;
	private final byte modifiedTz;
	private final byte accessedTz;

	private EntryTimes(int created, int modified, int accessed, int created10ms, int modified10ms, byte createdTz,
			byte modifiedTz, byte accessedTz) {
		this.created = created;
		this.modified = modified;
		this.accessed = accessed;
		this.created10ms = created10ms;
		this.modified10ms = modified10ms;
		this.createdTz = createdTz;
		this.modifiedTz = modifiedTz;
		this.accessedTz = accessedTz;
	}

	/**
	 * The times of the file entry at off.
	 */
	public static EntryTimes read(ByteBuffer b, int off) {
		return new EntryTimes(b.getInt(off + 8), b.getInt(off + 12), b.getInt(off + 16), b.get(off + 20) & 0xFF,
				b.get(off + 21) & 0xFF, b.get(off + 22), b.get(off + 23), b.get(off + 24));
	}

	/**
	 * The present local time, for a new entry.
	 */
	public static EntryTimes now() {
		final Calendar c = Calendar.getInstance();
		final int stamp = ((c.get(Calendar.YEAR) - 1980) << 25) | ((c.get(Calendar.MONTH) + 1) << 21)
				| (c.get(Calendar.DAY_OF_MONTH) << 16) | (c.get(Calendar.HOUR_OF_DAY) << 11)
				| (c.get(Calendar.MINUTE) << 5) | (c.get(Calendar.SECOND) / 2);
		final int quarters = (c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / (15 * 60 * 1000);
		final byte tz = (byte) (0x80 | (quarters & 0x7F));
		return new EntryTimes(stamp, stamp, stamp, 0, 0, tz, tz, tz);
	}

	public Date getCreated() {
		return toDate(this.created, this.created10ms, this.createdTz);
	}

	public Date getModified() {
		return toDate(this.modified, this.modified10ms, this.modifiedTz);
	}

	public Date getAccessed() {
		return toDate(this.accessed, 0, this.accessedTz);
	}

	public int getCreatedTime() {
		return this.created & 0xFFFF;
	}

	public int getCreatedDate() {
		return this.created >>> 16;
	}

	public byte getTimeZone() {
		return this.createdTz;
	}

	private static Date toDate(int stamp, int tenMs, byte tz) {
		// Without the valid bit the time is taken as local time.
		final TimeZone zone = (tz & 0x80) != 0 ? new SimpleTimeZone(((byte) (tz << 1) >> 1) * 15 * 60 * 1000, "")
				: TimeZone.getDefault();
		final Calendar c = Calendar.getInstance(zone);
		c.clear();
		c.set(1980 + (stamp >>> 25), ((stamp >> 21) & 0x0F) - 1, (stamp >> 16) & 0x1F, (stamp >> 11) & 0x1F,
				(stamp >> 5) & 0x3F, (stamp & 0x1F) * 2);
		c.add(Calendar.MILLISECOND, tenMs * 10);
		return c.getTime();
	}
}
