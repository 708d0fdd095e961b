/*
 * Finds an embedded JPEG, or a raw data block, inside a camera raw file whose first bytes are held
 * in a ByteBuffer, and leaves its file position in Offset and its length in Size. The constructor
 * tries three layouts in turn: a CIFF heap, a Fuji header with fixed offset fields, and then a
 * TIFF structure. For TIFF, TiffParseIFD walks the directories, recursing into Exif, SubIFD and
 * maker-note directories, and collects candidate offsets and lengths in the two RAW_Info objects.
 * The constructor then keeps the larger candidate and sets the flag that IsFindJPG reports. For
 * CIFF the head buffer is not enough, so NeedReadData reports true and the heap is walked only
 * once set_ciff_buffer is given a window of file bytes and that window's file position.
 */
package com.peldenex.wifi.api;

import de.zalteno.fs.FsFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ReadRAW {

	/**
	 * Holds up to two offset/length pairs, one per matching tag occurrence, because the parser
	 * writes only while its counters stay below the array length of 2. nList keeps the value count
	 * of the last offset tag seen, and OfstByteCounts keeps the entry position of the last
	 * byte-count tag.
	 */
	public class RAW_Info {
		public int[] CountList = new int[2];
		public int[] OffsetList;
		public int OfstByteCounts;
		/**
		 * Zero means no offset tag of this kind was found; the constructor tests it with > 0 to
		 * decide whether this group supplies the result.
		 */
		public int nList;

		public RAW_Info() {
			CountList[0] = 0;
			CountList[1] = 0;
			OffsetList = new int[2];
			OffsetList[0] = 0;
			OffsetList[1] = 0;
			OfstByteCounts = 0;
			nList = 0;
		}
	}

	// TIF tag types
	private final static short TIF_BYTE = 1;
	private final static short TIF_ASCII = 2;
	private final static short TIF_SHORT =3;
	private final static short TIF_LONG = 4;
	private final static short TIF_RATIONAL = 5;
	private final static short TIF_SBYTE = 6;
	private final static short TIF_UNDEFINED = 7;
	private final static short TIF_SSHORT = 8;
	private final static short TIF_SLONG = 9;
	private final static short TIF_SRATIONAL = 10;
	private final static short TIF_FLOAT = 11;
	private final static short TIF_DOUBLE = 12;
	// Extension tags
	private final static int TIF_IMAGE_LAYER = 34732;
	private final static int TIF_IMAGE_ID = 32781;
	private final static int TIF_COPYRIGHT = 33432;
	private static final int TIF_EXIF = 34665;
	// Standard tags
	private final static short TIF_NEW_SUBFILETYPE = 254;
	private final static short TIF_SUB_FILETYPE = 255;
	private final static short TIF_IMAGE_WIDTH = 256;
	private final static short TIF_IMAGE_LENGTH = 257;
	private final static short TIF_BITS_PER_SAMPLE = 258;
	private final static short TIF_COMPRESSION = 259;
	private final static short TIF_PHOTOMETRIC = 262;
	private final static short TIF_THRESHHOLDING = 263;
	private final static short TIF_CELL_WIDTH = 264;
	private final static short TIF_CELL_LENGTH = 265;
	private final static short TIF_FILL_ORDER = 266;
	private final static short TIF_DOCUMENT_NAME = 269;
	private final static short TIF_IMAGE_DESC = 270;
	private final static short TIF_MAKE = 271;
	private final static short TIF_MODEL = 272;
	private final static short TIF_STRIP_OFFSETS = 273;
	private final static short TIF_ORIENTATION = 274;
	private final static short TIF_SAMPLES_PER_PIXEL = 277;
	private final static short TIF_ROWS_PER_STRIP = 278;
	private final static short TIF_STRIP_BYTE_COUNTS = 279;
	private final static short TIF_MIN_SAMPLE_VALUE = 280;
	private final static short TIF_MAX_SAMPLE_VALUE = 281;
	private final static short TIF_X_RESOLUTION = 282;
	private final static short TIF_Y_RESOLUTION = 283;
	private final static short TIF_PLANAR_CONFIG = 284;
	private final static short TIF_PAGE_NAME = 285;
	private final static short TIF_X_POSITION = 286;
	private final static short TIF_Y_POSITION = 287;
	private final static short TIF_FREE_OFFSETS = 288;
	private final static short TIF_FREE_BYTE_COUNTS = 289;
	private final static short TIF_GRAY_RESPONSE_UNIT = 290;
	private final static short TIF_GRAY_RESPONSE_CURVE = 291;
	private final static short TIF_T4_OPTIONS = 292;
	private final static short TIF_T6_OPTIONS = 293;
	private final static short TIF_RESOLUTION_UNIT = 296;
	private final static short TIF_PAGE_NUMBER = 297;
	private final static short TIF_TRANSFER_FUNCTION = 301;
	private final static short TIF_SOFTWARE = 305;
	private final static short TIF_DATE_TIME = 306;
	private final static short TIF_ARTIST = 315;
	private final static short TIF_HOST_COMPUTER = 316;
	private final static short TIF_PREDICTOR = 317;
	private final static short TIF_WHITE_POINT = 318;
	private final static short TIF_PRIMARY_CHROMATICITIES = 319;
	private final static short TIF_COLOR_MAP = 320;
	private final static short TIF_HALFTONE_HINTS = 321;
	private final static short TIF_TILE_WIDTH = 322;
	private final static short TIF_TILE_LENGTH = 323;
	private final static short TIF_TILE_OFFSETS = 324;
	private final static short TIF_TILE_BYTE_COUNTS = 325;
	private final static short TIF_BAD_FAX_LINES = 326;
	private final static short TIF_CLEAN_FAX_DATA = 327;
	private final static short TIF_CONSECUTIVE_BAD_FAX_LINES = 328;
	private final static short TIF_SUB_IFDS = 330;
	private final static short TIF_INK_SET = 332;
	private final static short TIF_INK_NAMES = 333;
	private final static short TIF_NUMBER_INKS = 334;
	private final static short TIF_DOT_RANGE = 336;
	private final static short TIF_TARGET_PRINTER = 337;
	private final static short TIF_EXTRA_SAMPLES = 338;
	private final static short TIF_SAMPLE_FORMAT = 339;
	private final static short TIF_SMIN_SAMPLE_VALUE = 340;
	private final static short TIF_SMAX_SAMPLE_VALUE = 341;
	private final static short TIF_TRANSFER_RANGE = 342;
	private final static short TIF_CLIP_PATH = 343;
	private final static short TIF_X_CLIP_PATH_UNITS = 344;
	private final static short TIF_Y_CLIP_PATH_UNITS = 345;
	private final static short TIF_INDEXED = 346;
	private final static short TIF_JPEG_TABLES = 347;
	private final static short TIF_OPI_PROXY = 351;
	
	private final static short TIF_GLOBAL_PARAMETERS_IFD = 400;
	private final static short TIF_PROFILE_TYPE = 401;
	private final static short TIF_FAX_PROFILE = 402;
	private final static short TIF_CODIN_GMETHODS = 403;
	private final static short TIF_VERSION_YEAR = 404;
	private final static short TIF_MODE_NUMBER = 405;
	private final static short TIF_DECODE = 433;
	private final static short TIF_DEFAULT_IMAGE_COLOR = 434;
	private final static short TIF_JPEG_PROC = 512;
	private final static short TIF_JPEG_INTERCHANGE_FMT = 513;
	private final static short TIF_JPEG_INTERCHANGE_FMT_LEN = 514;
	private final static short TIF_JPEG_RESTART_INTERVAL = 515;
	private final static short TIF_JPEG_LOSSLESS_PREDICTORS = 517;
	private final static short TIF_JPEG_POINT_TRANSFORMS = 518;
	private final static short TIF_JPEGQ_TABLES = 519;
	private final static short TIF_JPEG_DC_TABLES = 520;
	private final static short TIF_JPEG_AC_TABLES = 521;
	
	private final static short TIF_YCBCR_COEFFICIENTS = 529;
	private final static short TIF_YCBCR_SUBSAMPLING = 530;
	private final static short TIF_YCBCR_POSITIONING = 531;
	private final static short TIF_REFERENCE_BLACK_WHITE = 532;
	private final static short TIF_XMP = 700;
	private final static short TIF_STRIP_ROW_COUNTS = 559;

	/**
	 * Byte-order marks at file offset 0; IsCIFF_SPEC and the constructor compare the first two
	 * bytes against them to choose the buffer's byte order.
	 */
	private String INTEL_SIGNATURE = "II";
	private String MOTO_SIGNATURE = "MM";
	/**
	 * First five characters of the Make tag, set by TiffParseIFD; the constructor compares it with
	 * "Canon" to allow strip data as a fallback.
	 */
	private String MakeString;

	private String FUJIFILM = "FUJIFILM";

	/**
	 * Compared case-insensitively against the text after the last '.' by isSupportedRAWType.
	 */
	public static final String[] SUPPORTED_IMAGE_TYPE = { "RAW", "NRW", "CR2",
			"CRW", "NEF", "SR2", "ARW", "RAF", "RW2", "RWL" };
	/**
	 * Replaces everything after the last '.', for example "IMG_0001.CR2" becomes "IMG_0001.jpg"; a
	 * path with no '.' makes substring(0, -1) throw StringIndexOutOfBoundsException.
	 */
	public static String RAWtoJPG(String path) {
		return path.substring(0, path.lastIndexOf('.')) + ".jpg";
	}	
	public static final byte[] JpgHeader = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xe0, 
	(byte) 0x00,(byte) 0x10, (byte) 0x4A, (byte) 0x46, (byte) 0x49, (byte) 0x46, 
	(byte) 0x00, (byte) 0x01, (byte) 0x02, (byte) 0x01, (byte) 0x01, (byte) 0x2C, 
	(byte) 0x01, (byte) 0x2C, (byte) 0x00, (byte) 0x00 };
	
	
	/**
	 * 262144 bytes. Directory offsets below this are parsed from buffer, and for CIFF it is the
	 * size of the tail window measured from the end of the file.
	 */
	public static final int BufferSize = (256*1024);

	ByteBuffer buffer;
	/**
	 * Result flag read by IsFindJPG; true means Offset and Size point at the data found.
	 */
	private boolean bFindJPG;
	/**
	 * True only for CIFF files, until parse_ciff finds the target record.
	 */
	private boolean bNeedReadData;
	/**
	 * Kept beside buffer.order() so that every ByteBuffer wrapped around copied tag data, and
	 * ciff_buffer, can be given the same byte order.
	 */
	private boolean bLITTLE_ENDIAN;
	private int FirstIfdOfst;
	private boolean bPanasonic;
	public RAW_Info Strip;
	public RAW_Info JPEGImage;

	int StripOffsetListCnt;
	int StripCountListCnt;
	int JPEGImageOffsetListCnt;
	int JPEGImageCountListCnt;

	public String RAW_Type;
	private FsFile fsfile;

	private long FileSize;

	/**
	 * Result fields. The constructor and parse_makernote write them, and TiffParseIFD writes them
	 * too through this.Offset, because its parameter named Offset hides this field.
	 */
	public int Offset;
	public int Size;

	public ReadRAW(ByteBuffer buf, FsFile fsobj) throws IOException {
		buffer = buf;
		FileSize = fsobj.getLength();
		bNeedReadData = false;
		bFindJPG = false;
		fsfile = fsobj;

		// Both checks run before the byte order is set below; each repositions buffer to 0 and
		// reads its own signature, and IsCIFF_SPEC also sets the byte order and ReadPosition.
		if (IsCIFF_SPEC()) {

			RAW_Type = "CIFF_SPEC";
			DXTdebug.debug_raw("IsCIFF_SPEC");

			bNeedReadData = true;
			return;
		}
		// A Fuji file returns here with Offset and Size already read by IsFujiRAW, and RAW_Type
		// stays null.
		if (IsFujiRAW()) {
			DXTdebug.debug_raw("IsFujiRAW");
			bFindJPG = true;
			return;
		}		
		byte[] sig = new byte[2];
		buffer.position(0);
		buffer.get(sig);
		String s = new String(sig);

		bLITTLE_ENDIAN = false;

		if (s.equals(INTEL_SIGNATURE)) {
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			bLITTLE_ENDIAN = true;
		} else if (s.equals(MOTO_SIGNATURE)) {
			buffer.order(ByteOrder.BIG_ENDIAN);
		} else {
			// Error
			DXTdebug.debug_raw("Unknown Sig");
			// On an unknown signature nothing more is parsed, so bFindJPG stays false.
			return;
		}
		RAW_Type = "TIFF_SPEC";
		DXTdebug.debug_raw("Dana: RAW_Type:" + RAW_Type);

		// A TIFF header keeps the offset of the first IFD in bytes 4–7. Only this IFD and the
		// directories it links through tags are walked; the next-IFD link at the end of each
		// directory is not followed.
		FirstIfdOfst = buffer.getInt(4);

		if (RAW_Type.equals("TIFF_SPEC")) {
			bPanasonic = false;
			Strip = new RAW_Info();
			JPEGImage = new RAW_Info();
			StripOffsetListCnt = 0;
			StripCountListCnt = 0;
			JPEGImageOffsetListCnt = 0;
			JPEGImageCountListCnt = 0;
			// The counters must be zero before parsing, because each tag occurrence fills the next
			// free slot of OffsetList or CountList.
			TiffParseIFD(FirstIfdOfst);
	
			// A 0x2e tag with type UNDEFINED has already set Offset and Size in TiffParseIFD, so
			// that result wins over any JPEG candidates.
			if(bPanasonic){
				// Panasonic raw image data found, use it
				return;
				
			}
			

			if (JPEGImage.nList > 0) {
				// Jpeg
				DXTdebug.debug_raw("Dana: RAW JPEGImage");
				if (JPEGImageOffsetListCnt > 1) {
					// With two candidates the one with the larger length wins, and a tie picks the
					// second; for example CountList {160000, 8000} selects OffsetList[0]. A length
					// tag that was never seen leaves its count at 0.
					if (JPEGImage.CountList[0] > JPEGImage.CountList[1]) {
						Offset = JPEGImage.OffsetList[0];
						Size = JPEGImage.CountList[0];
						DXTdebug.debug_raw("Dana: CountList[0]");
					} else {
						Offset = JPEGImage.OffsetList[1];
						Size = JPEGImage.CountList[1];
					}
				} else {

					DXTdebug.debug_raw("Dana: JPEGImageOffsetListCnt:"+JPEGImageOffsetListCnt);
					Offset = JPEGImage.OffsetList[0];
					Size = JPEGImage.CountList[0];
				}
				bFindJPG = true;

			} else if ("Canon".equals(MakeString)){
				// no jpg , but may have raw data
				if(Strip.nList>0){
					// Strip data is used only when no JPEG offset tag was found and the Make
					// string begins with "Canon"; the larger of two strips is picked in the same
					// way as the JPEG candidates.
					DXTdebug.debug_raw("Dana: RAW Strip");
					if (StripOffsetListCnt > 1) {
						if (Strip.CountList[0] > Strip.CountList[1]) {
							Offset = Strip.OffsetList[0];
							Size = Strip.CountList[0];
						} else {
							Offset = Strip.OffsetList[1];
							Size = Strip.CountList[1];
						}
					} else {
						Offset = Strip.OffsetList[0];
						Size = Strip.CountList[0];
					}
					bFindJPG = true;
				}
			}
			
			// An offset of 0 means no usable location was found, for instance when the tags were
			// present but held zero, so the result is withdrawn.
			if (Offset == 0) {
				bFindJPG = false;
			}
		} else if (RAW_Type.equals("CIFF_SPEC")) {
			int sigend = buffer.getInt(2);

			byte[] sig1 = new byte[8];
			buffer.position(6);
			buffer.get(sig1);
			s = new String(sig1);
			if (s.equals("HEAPCCDR")) {

			} else {
				// Error
			}
		}

	}

	/**
	 * Each directory holds a 2-byte entry count followed by 12-byte entries: tag (2), type (2),
	 * value count (4) and a 4-byte field holding either the value itself or a pointer to it.
	 * Offset moves through these fields, and the 4 bytes added after the switch step from each
	 * value field to the next entry. The return value is always 0.
	 */
	int TiffParseIFD(int Offset) throws IOException {
		int tagValue;
		short count;
		int tag1;
		int i;

		// ifdNesting counts the directories currently open across the recursion into Exif, SubIFD
		// and maker-note directories, so no more than 128 can be open at once.
		if (ifdNesting > 127) {
			return 0;
		}
		ifdNesting++;

		count = buffer.getShort(Offset);
		Offset += 2;

		
		while (count-- > 0) {

			// Masked so that tags at or above 0x8000, such as the Exif pointer 34665 and the maker
			// note 0x927c, come out positive and match their case labels.
			tag1 = buffer.getShort(Offset) & 0xFFFF;
			Offset += 2;
			short type = buffer.getShort(Offset);
			Offset += 2;
			int num = buffer.getInt(Offset);
			Offset += 4;
			// Raw value field, read with the buffer's byte order; cases that need the pointed-to
			// data use it as a file offset.
			tagValue = buffer.getInt(Offset);
			
			DXTdebug.debug_raw("Dana: TagID:" + tag1+" TagType:" + type+" TagCnt:" + num);
			
			switch (tag1) {
			
			case 0x2e: // Panasonic raw image data
				if(type == TIF_UNDEFINED){
					this.Offset = tagValue;
					Size = num;
					bFindJPG = true;
					bPanasonic = true;
					
				}
				break;													

			case TIF_MAKE:
				// num counts bytes including the terminator; one byte is dropped before copying
				// from tagValue, so a count of 6 copies 5 characters.
				if (num < 1 || num > buffer.limit()) {
					break;
				}
				buffer.position(tagValue);
				num--;
				byte[] strbyte = new byte[num];
				buffer.get(strbyte);
				String s = new String(strbyte);

				DXTdebug.debug_raw("Dana: Make:" + s);
				if(s.length()>5 ){
					MakeString= s.substring(0,5);
				}
				else{
					MakeString= s;
				}
				
				break;

			case TIF_STRIP_OFFSETS: 
				// Rejects a negative count, or one whose num*4 bytes could not fit in buffer,
				// before the array below is sized from it.
				if (!isTagCountInRange(num, 4)) {
					break;
				}
				// Only the first value of the tag is stored, into the next of the two slots;
				// further occurrences beyond two are ignored.
				Strip.nList = num;
				byte[] strdata = new byte[  (num*4) ];
				TiffGetTagData(type, num, Offset, 4, num, strdata);	
				
				ByteBuffer bb = ByteBuffer.wrap(strdata);
				if (bLITTLE_ENDIAN) {
					bb.order(ByteOrder.LITTLE_ENDIAN);
				} else {
					bb.order(ByteOrder.BIG_ENDIAN);
				}
				
				if (StripOffsetListCnt < Strip.OffsetList.length) {
					Strip.OffsetList[StripOffsetListCnt] = bb.getInt();
					StripOffsetListCnt++;
				}
				break;
			case  TIF_STRIP_BYTE_COUNTS://279
				if (!isTagCountInRange(num, 4)) {
					break;
				}
				// Stores the position of this entry's value field, not the counts themselves.
				Strip.OfstByteCounts = Offset;
				byte[] strdata1 = new byte[  (num*4) ];
				TiffGetTagData(type, num, Offset, 4, num, strdata1);	
				
				ByteBuffer bb1 = ByteBuffer.wrap(strdata1);
				if (bLITTLE_ENDIAN) {
					bb1.order(ByteOrder.LITTLE_ENDIAN);
				} else {
					bb1.order(ByteOrder.BIG_ENDIAN);
				}
				
				if (StripCountListCnt < Strip.CountList.length) {
					Strip.CountList[StripCountListCnt] = bb1.getInt();
					StripCountListCnt++;
				}
				
				break;	

			// Handled the same way as strip offsets but fills JPEGImage; the choice between the
			// two candidates is made later by the constructor.
			case TIF_JPEG_INTERCHANGE_FMT:
				DXTdebug.debug_raw("Dana: TIF_JPEG_INTERCHANGE_FMT");
				if (!isTagCountInRange(num, 4)) {
					break;
				}
				JPEGImage.nList = num;
				byte[] jpgdata = new byte[  (num*4) ];
				TiffGetTagData(type, num, Offset, 4, num, jpgdata);

				ByteBuffer bb2 = ByteBuffer.wrap(jpgdata);
				if (bLITTLE_ENDIAN) {
					bb2.order(ByteOrder.LITTLE_ENDIAN);
				} else {
					bb2.order(ByteOrder.BIG_ENDIAN);
				}

				if (JPEGImageOffsetListCnt < JPEGImage.OffsetList.length) {
					JPEGImage.OffsetList[JPEGImageOffsetListCnt] = bb2.getInt();
					JPEGImageOffsetListCnt++;
				}
				break;
			case TIF_JPEG_INTERCHANGE_FMT_LEN:
				if (!isTagCountInRange(num, 4)) {
					break;
				}
				JPEGImage.OfstByteCounts = Offset;
				byte[] jpgdata1 = new byte[  (num*4) ];
				TiffGetTagData(type, num, Offset, 4, num, jpgdata1);

				ByteBuffer bb3 = ByteBuffer.wrap(jpgdata1);
				if (bLITTLE_ENDIAN) {
					bb3.order(ByteOrder.LITTLE_ENDIAN);
				} else {
					bb3.order(ByteOrder.BIG_ENDIAN);
				}

				if (JPEGImageCountListCnt < JPEGImage.CountList.length) {
					JPEGImage.CountList[JPEGImageCountListCnt] = bb3.getInt();
					JPEGImageCountListCnt++;
				}
				break;
				
			case TIF_EXIF:
				tagValue = buffer.getInt(Offset);
				DXTdebug.debug_raw("Dana: TIF_EXIF temp1:" + tagValue);

				// The Exif directory is parsed only when its offset lies below BufferSize.
				if (tagValue < BufferSize) {
					TiffParseIFD(tagValue);
				}
				break;

			// parse_makernote adds 10 to the position before looking for the embedded header.
			case 0x927c: // MakerNote
				parse_makernote(tagValue, 0);
				break;			
			case TIF_SUB_IFDS:
				if (!isTagCountInRange(num, 4)) {
					break;
				}
				byte[] data = new byte[  (num*4) ];
				// A nonzero result from TiffGetTagData, for an unsupported type or a zero
				// denominator, skips the SubIFD walk.
				if (TiffGetTagData(type, num, Offset, 4, num, data) != 0) {
					break;
				}

				ByteBuffer bb8 = ByteBuffer.wrap(data);
				if (bLITTLE_ENDIAN) {
					bb8.order(ByteOrder.LITTLE_ENDIAN);
				} else {
					bb8.order(ByteOrder.BIG_ENDIAN);
				}				
				
				int[] idf = new int[num];
				int pos = 0;
				for (i = 0; i < num; i++) {
					idf[i] = bb8.getInt();
					pos += 4;
					
					bb8.position(pos);
					
				}
				// Each SubIFD offset below BufferSize is parsed recursively with the same
				// counters, so its tags can fill the second RAW_Info slot.
				for (i = 0; num-- > 0; i++) {
					if (idf[i] < BufferSize) {
						TiffParseIFD(idf[i]);
					}else {
						DXTdebug.debug_raw("Out of Buffer Size");
						ByteBuffer buf = ByteBuffer.allocate(BufferSize);
						fsfile.read(idf[i], buf);	
					}
				}
				break;

			default:
				break;
			}
			Offset += 4;
		}
		
		ifdNesting--;
		return 0;
	}

	private int ifdNesting;

	/**
	 * Accepts num only when 0 <= num <= limit / dsize; for example a 262144-byte limit with dsize
	 * 4 allows up to 65536 values, which keeps num*4 from overflowing.
	 */
	private boolean isTagCountInRange(int num, int dsize) {
		return num >= 0 && num <= buffer.limit() / dsize;
	}
	
	/**
	 * Offset points at an entry's 4-byte value field. Data that fits in those 4 bytes is read
	 * there; otherwise the field is read as a pointer first. At most maxbsize values are copied
	 * into out. The result is 0 on success and 1 for a zero denominator or an unhandled type.
	 */
	int TiffGetTagData(int type, int num, int Offset, int dsize,
			int maxbsize, byte[] out) {
		int p, sz = num;
		switch (type) {
		case TIF_BYTE:
		case TIF_ASCII:
		case TIF_SBYTE:
		case TIF_UNDEFINED:
			// Up to four 1-byte values are stored inline; five or more sit at the pointed-to
			// offset.
			if (num > 4) {
				Offset = buffer.getInt(Offset);
			}
			if (sz > maxbsize) {
				sz = maxbsize;
			}
			p = Offset;
			buffer.position(p);
			buffer.get(out, 0, sz);
			return 0;
			
		case TIF_SHORT:
		case TIF_SSHORT:
			// Two 2-byte values fit inline; for example num 3 switches to the pointer.
			if (num > 2) {
				Offset = buffer.getInt(Offset);
			}
			if (sz > maxbsize) {
				sz = maxbsize;
			}
			// With dsize 2 the raw shorts are copied unchanged; otherwise they take the widening
			// path.
			if (dsize == 2) {
				p = Offset;
				buffer.position(p);
				buffer.get(out, 0, sz*dsize);
			} else {
				// each SHORT widened to the 4-byte value the callers read, in the file's byte order
				for (p = 0; p < sz; p++) {
					ByteBuffer.wrap(out).order(buffer.order()).putInt(p * 4, buffer.getShort(Offset + p * 2) & 0xFFFF);
				}
			}
			return 0;
			
		case TIF_LONG:
		case TIF_SLONG:
		case TIF_FLOAT:
			// One 4-byte value fits inline; for example num 3 reads the pointer and copies 12 raw
			// bytes in file order, which callers then read back with a matching byte order.
			if (num > 1) {
				Offset = buffer.getInt(Offset);
			}
			if (sz > maxbsize) {
				sz = maxbsize;
			}

			p = Offset;
			buffer.position(p);
			buffer.get(out, 0, sz*4);
			return 0;
		// An 8-byte rational never fits inline, so the pointer is always followed. Each
		// numerator/denominator pair is divided, and the quotient is truncated into one output
		// byte.
		case TIF_RATIONAL:

				Offset = buffer.getInt(Offset);
			
			if (sz > maxbsize) {
				sz = maxbsize;
			}			
				int idx = 0;
				while (sz-- > 0) {
					p = Offset;
					buffer.position(p);
					double v1, v2;
					v1 = buffer.getInt(p);
					Offset += 4;
					
					p = Offset;
					buffer.position(p);
					v2 = buffer.getInt(p);
					Offset += 4;
					if (v2 != 0) {
						out[idx++] = (byte) (v1 / v2);
					} else {
						return 1;
					}
				}
			return 0;
		// Types such as DOUBLE and SRATIONAL return 1 and leave out untouched.
		default:
			return 1;
		}
	}

	/**
	 * Expects a TIFF-like header 10 bytes past base: the second short must be 0x2A, as in a TIFF
	 * header, and the next int is the directory offset relative to the adjusted base. The
	 * enclosing buffer's byte order is used unchanged. dng_tag fills the upper 16 bits of the
	 * value the switch matches on, so a value of 0 matches the plain tag IDs.
	 */
	private void parse_makernote(int base, int dng_tag) throws IOException {
		base += 10;
		// The first short is read but immediately overwritten; only the 0x2A check at base + 2
		// decides whether to go on.
		int temp = buffer.getShort(base);
		temp = buffer.getShort(base + 2);
		if (temp != 0x2A) {
			return;
		}

		int rel_offset = buffer.getInt(base + 4);
		// For example base 0x1000 becomes 0x100A, and a relative offset of 8 puts the directory at
		// 0x1012.
		int index = rel_offset + base;

		DXTdebug.debug_raw("makernote index:" + index);

		short count;
		int tag1;
		short i = 0;

		count = buffer.getShort(index);
		index += 2;
		
		
		while (count-- > 0) {
			// Tag ID
			tag1 = buffer.getShort(index) & 0xFFFF;
			index += 2;

			// Data Type
			short type1 = buffer.getShort(index);
			index += 2;
			// Data Length
			int num = buffer.getInt(index);
			index += 4;
			// Data Value
			temp = buffer.getInt(index);
			DXTdebug.debug_raw("makernote: TagID:" + tag1+" TagType:" + type1+" TagCnt:" + num);
			
			// The entry layout is the same 12 bytes as in TiffParseIFD, with temp holding the
			// value field.
			switch (((dng_tag)<<16) | tag1) {
			case 0x11: // JpgOffset
				DXTdebug.debug_raw("makernote TagValue:" + temp);

			// Remembers which JPEG slot is next before the nested parse, so that only slots filled
			// by this directory (up to index 1) are shifted by base afterwards; for example an
			// OffsetList[0] of 0x200 with base 0x100A becomes 0x120A.
			i=(byte)JPEGImageOffsetListCnt;
			TiffParseIFD(temp + base);
			
			// offsets found in the maker note IFD are relative to its base
			for (; i < 2; i++) {
				if(JPEGImage.OffsetList[i]>0){
					JPEGImage.OffsetList[i] = JPEGImage.OffsetList[i] + base;
				}
			}
			break;
			case 0x0100:
			case 0x0081:
				if (type1 == TIF_UNDEFINED) {
					// These offsets are relative to the maker-note base. The constructor later
					// overwrites Offset and Size when it finds JPEG interchange tags.
					Offset = temp + base;
					Size = num;
					bFindJPG = true;
					DXTdebug.debug_raw("bFindJPG:" + (((dng_tag)<<16) | tag1));
					
				}
				break;
			case 0x0280:
				if( type1 == TIF_BYTE ){
						
					Offset = temp + base;
					Size = num;
					bFindJPG = true;
					DXTdebug.debug_raw("bFindJPG: 0x280");
				}
				break;
			}
			// Skips the value field to reach the next 12-byte entry.
			index += 4;
		}
	}
	
	
	
	/**
	 * Returns true whenever the first 8 bytes spell FUJIFILM, whatever the offset's value; the
	 * check against 120 only logs.
	 */
	private boolean IsFujiRAW() {
		byte[] sig = new byte[8];
		buffer.position(0);
		buffer.get(sig);
		String s = new String(sig);

		if(!s.equals(FUJIFILM)){
			return false;

		}
		// The Fuji header fields are read big-endian regardless of any earlier order, with the
		// image offset at byte 84 and its length at byte 88.
		buffer.order(ByteOrder.BIG_ENDIAN);
		Offset = buffer.getInt(84);
		Size = buffer.getInt((88));
		
		if(Offset>120){
			DXTdebug.debug_raw("FujiRAW Offset > 120");
			return true;
			
		}
		return true;
		
	}
	/**
	 * A CIFF file starts with a byte-order mark like TIFF, but has "HEAPCCDR" at bytes 6–13. The
	 * byte order and bLITTLE_ENDIAN are set as a side effect even when this returns false.
	 */
	private boolean IsCIFF_SPEC() {
		byte[] sig = new byte[2];
		buffer.position(0);
		buffer.get(sig);
		String s = new String(sig);

		if (s.equals(INTEL_SIGNATURE)) {
			bLITTLE_ENDIAN = true;
			buffer.order(ByteOrder.LITTLE_ENDIAN);
		} else if (s.equals(MOTO_SIGNATURE)) {
			bLITTLE_ENDIAN = false;
			buffer.order(ByteOrder.BIG_ENDIAN);
		} else {
			// Error
			return false;
		}

		byte[] sig1 = new byte[8];
		buffer.position(6);
		buffer.get(sig1);
		s = new String(sig1);
		if (s.equals("HEAPCCDR")) {
			DXTdebug.debug_raw("Dana: FileSize:" + FileSize);

			// Start of the last BufferSize bytes, or 0 for a smaller file; for example a
			// 10,000,000-byte file gives 9,737,856.
			ReadPosition = FileSize
					- ((FileSize > BufferSize) ? BufferSize : FileSize);
			return true;
		}

		return false;
	}

	public long ReadPosition;
	ByteBuffer ciff_buffer;

	/**
	 * pos must be the file position of buf's first byte, since parse_ciff subtracts it from every
	 * absolute offset. The heap starts at the int stored at byte 2 of the head buffer and runs to
	 * the end of the file.
	 */
	public void set_ciff_buffer(long pos, ByteBuffer buf) {
		ciff_buffer = buf;
		ciff_buffer_position = (int)pos;
		if (bLITTLE_ENDIAN) {
			ciff_buffer.order(ByteOrder.LITTLE_ENDIAN);
		} else {
			ciff_buffer.order(ByteOrder.BIG_ENDIAN);
		}
		int rottb = buffer.getInt(2);
		parse_ciff(rottb, FileSize - rottb, 0);

	}

	private int ciff_buffer_position;

	/**
	 * The heap's last 4 bytes hold the position of its record table, relative to the heap start.
	 * The table begins with a 2-byte record count, and each record's offset is relative to the
	 * heap start too. Every position read must fall inside the window given to set_ciff_buffer.
	 */
	private void parse_ciff(int offset, long l, int nesting) {
		int tboff, nrecs;

		DXTdebug.debug_raw("Dana: offset:" + offset + " l:" + l);

		tboff = ciff_buffer.getInt((int)((offset + l - 4) - ciff_buffer_position)) + offset;
		DXTdebug.debug_raw("Dana: tboff:" + tboff);

		nrecs = ciff_buffer.getShort((tboff - ciff_buffer_position));

		DXTdebug.debug_raw("Dana: nrecs:" + nrecs);

		int index = tboff + 2;

		// Stops when either the nesting depth or the record count exceeds 127, since any bit above
		// 127 in either value makes the OR exceed 127.
		if ((nesting | nrecs) > 127) {
			return;
		}
		int type, len, dir;
		/* Each record consists of a 2-byte type, a 4-byte length, and */
		/* a 4-byte offset. */
		while (nrecs-- > 0) {

			DXTdebug.debug_raw("Dana: index:" + index);

			type = ciff_buffer.getShort((index - ciff_buffer_position));
			index += 2;

			len = ciff_buffer.getInt((index - ciff_buffer_position));
			index += 4;

			dir = offset + ciff_buffer.getInt((index - ciff_buffer_position));
			index += 4;

			DXTdebug.debug_raw("Dana: index:" + dir);

			// Holds only when the type's high byte plus 8 is 48 or 56, that is a high byte of 0x28
			// or 0x30; such a record is parsed as a nested heap with its own length.
			if ((((type >> 8) + 8) | 8) == 56) {
				parse_ciff(dir, len, nesting + 1);
			}
			// This record type supplies the result; returning ends only this nesting level, so an
			// enclosing loop continues with its own remaining records.
			if (type == 0x2007) {
				Offset = dir;
				Size = len;
				bFindJPG = true;
				bNeedReadData = false;
				return;
			}
		}

	}

	public static boolean isSupportedRAWType(String path) {

		// With no '.', lastIndexOf gives -1, and the whole path is compared against the list.
		String filename = path.substring(path.lastIndexOf('.') + 1);
		int i = 0;
		boolean rslt = false;

		for (i = 0; i < SUPPORTED_IMAGE_TYPE.length; i++) {
			if (filename.equalsIgnoreCase(SUPPORTED_IMAGE_TYPE[i])) {
				rslt = true;
				return rslt;
			}
		}
		return rslt;
	}

	public boolean NeedReadData() {
		return bNeedReadData;
	}

	public boolean IsFindJPG() {
		return bFindJPG;
	}
}
