/*
 * Lays out and reads a fixed 464-byte settings block inside a byte array, starting at a given
 * offset. createNew allocates a zeroed block and stamps a tag and a structure version into it.
 * createFromReceivedPacket instead wraps a received buffer and parses it into cached fields. Each
 * setter checks its input, updates the cached field and writes the matching bytes straight into
 * the shared array, so getData carries every write made so far. The other getters return the
 * cached fields, not the bytes. Text fields are a length byte plus a fixed-size slot.
 */
package com.peldenex.wifi.protocol;

import com.peldenex.wifi.api.DXTdebug;

import java.io.IOException;
import java.util.ArrayList;

public class WiFiInfo {
	/**
	 * Byte offsets below are relative to the block start held in offset, not to the start of
	 * mData; WIFI_MODE_STA and WIFI_MODE_AP are the values written at offset 0.
	 */
	private static final int WIFI_MODE = 0x00;
    public static final int WIFI_MODE_STA = 0x00;
    public static final int WIFI_MODE_AP = 0x01;

    private static final int STA_SSID_COUNT = 0x01;
    private static final int AP_SSID_LEN = 0x02;
    /**
     * First of three consecutive name-length bytes (0x03, 0x04, 0x05), one per STA entry; parse
     * and addStaSSID add the entry index to it.
     */
    private static final int STA_SSID_LEN = 0x03;
    /**
     * First of three consecutive key-length bytes (0x07, 0x08, 0x09), indexed the same way as
     * STA_SSID_LEN.
     */
    private static final int STA_KEY_LEN  = 0x07;
    private static final int AP_KEY_LEN   = 0x06;
	private static final int STRUCT_VER = 0x16;
	private static final int IP_ADDRESS = 0x0A;
	
	private static final int CHANNEL = 0x10;
	private static final int MAX_USERS = 0x11;
	private static final int KTC_TAG = 0x13;
    
	private static final int NEW_USER_NAME = 0x20;
	private static final int NEW_USER_PASSWORD = 0x30;
	private static final int NEW_USER_NAME_LEN = 0x0E;
	private static final int NEW_USER_PASSWORD_LEN = 0x0F;
	
	private static final int GUEST_NAME = 0x1C0;
	private static final int GUEST_PASSWORD = 0x1C8;
	private static final int GUEST_NAME_LEN = 0x17;
	private static final int GUEST_PASSWORD_LEN = 0x18;
	
    /**
     * Each name slot is 32 bytes and is followed by its 64-byte key slot, e.g. AP name 0x40..0x5F,
     * AP key 0x60..0x9F, first STA name 0xA0..0xBF, first STA key 0xC0..0xFF, so STA entries
     * repeat every 0x60 bytes.
     */
    private static final int AP_SSID = 0x40;
    private static final int STA_SSID1    = 0xA0;
    private static final int STA_SSID2    = 0x100;
    private static final int STA_SSID3    = 0x160;

    private static final int AP_KEY = 0x60;
    private static final int STA_KEY1 = 0xC0;
    private static final int STA_KEY2 = 0x120;
    private static final int STA_KEY3 = 0x180;
    
	/**
	 * Inner (non-static) class, so outside code needs an instance to create one, as in info.new
	 * SSID(name, key); setApSSID and addStaSSID read its fields directly.
	 */
	public  class  SSID {
	 	String name;
	 	String key;
	 	
	 	public SSID(String name,String key){
	 		this.name = name;
	 		this.key = key;
	 	}
	 	public SSID(){}
	 	
	 	public String getName(){
	 		return name;
	 	}
	 	
	 	public String getKey(){
	 		return key;
	 	}
	}
	
	private String ip;
	private String username;
	private String password;
	private String guestName;
	private String guestPassword;
	
	/**
	 * Start of the block inside mData; every read and write adds it to the field offset.
	 */
	private int offset;
	private int wifiMode;
	private int channel;
	private int maxUsers;

	private SSID apSSID;
	private ArrayList<SSID> staSSIDs;

	/**
	 * The caller's buffer itself, kept by reference in the constructor, so setters change the same
	 * array the caller holds.
	 */
	private byte[] mData = null;
	
	/**
	 * 464 is 0x1D0, the end of the last slot: guest password at 0x1C8 plus its 8 bytes.
	 */
	private static final int INFO_LENGTH = 464;

	private static final int MAX_STA_SSIDS = 3;
	private static final int MAX_SSID_LENGTH = 32;
	private static final int MAX_KEY_LENGTH = 64;
	private static final int MAX_USERNAME_LENGTH = 16;
	private static final int MAX_PASSWORD_LENGTH = 16;
	// the guest name and password slots (0x1C0, 0x1C8) hold 8 bytes each
	private static final int MAX_GUEST_NAME_LENGTH = 8;
	private static final int MAX_GUEST_PASSWORD_LENGTH = 8;
	
	private static final String TAG_KTC = "KTC";
	
	/**
	 * channel and maxUsers defaults live only in the cached fields: parse overwrites them from the
	 * bytes, while on a new block the bytes stay zero until setChannel or setMaxUsers runs. The
	 * length check needs offset + 464 bytes, e.g. 478 for offset 14.
	 */
	private WiFiInfo(byte[] buf,int offset) throws IOException {
		staSSIDs = new ArrayList<SSID>();
		channel = 6;
		maxUsers = 5;
		
		if(offset + INFO_LENGTH > buf.length)
			throw new IOException("the data is too short to interpret WiFi Info");
		else {
			this.mData = buf;
			this.offset = offset;
		}
	}
	/**
	 * The buffer is exactly INFO_LENGTH long with offset 0, so the constructor's length check
	 * passes; prepareInitialData must run after the constructor has stored mData.
	 */
	public static WiFiInfo createNew() throws IOException {
		WiFiInfo wifiInfo = null;
		try {
			byte[] buf = new byte[INFO_LENGTH];
			wifiInfo = new WiFiInfo(buf,0);
		} catch(IOException e) {
			throw e;
		}

		wifiInfo.prepareInitialData();

		return wifiInfo;
	}	
	/**
	 * Parsing happens once here; later changes to buf are not reflected in the cached fields.
	 */
	public static WiFiInfo createFromReceivedPacket(byte[] buf,int offset) throws IOException {
		WiFiInfo wifiInfo = null;
		try {
			wifiInfo = new WiFiInfo(buf,offset);
		} catch(IOException e) {
			throw e;
		}
		
		wifiInfo.parse();

		return wifiInfo;
	}	
	public byte[] getData() {
		return mData;
	}
	/** Where the 464-byte block starts in getData(). */
	public int getOffset() {
		return offset;
	}
	private void prepareInitialData() {
		// Copies the three tag characters to 0x13..0x15; the structure version byte follows right
		// after at 0x16.
		System.arraycopy(TAG_KTC.getBytes(),0,mData,this.offset + KTC_TAG,TAG_KTC.length());
		mData[this.offset+ STRUCT_VER] = 1;
	}	
	private void parse() {
		// The byte is sign-extended, so wifiMode keeps whatever signed value the block holds.
		wifiMode = mData[this.offset + WIFI_MODE];
        byte staNums = mData[this.offset + STA_SSID_COUNT];
        // Caps the count at three slots; a byte of 0x80 or more reads as negative, and then the
        // loop adds no entries.
        if (staNums > MAX_STA_SSIDS)
            staNums = MAX_STA_SSIDS;
        int[] staNameOffset = new int[]{STA_SSID1, STA_SSID2, STA_SSID3};
        int[] staKeyOffset  = new int[]{STA_KEY1, STA_KEY2, STA_KEY3};

        for(int i=0; i<staNums; i++) {
            // Entry i takes its lengths from STA_SSID_LEN + i and STA_KEY_LEN + i, e.g. entry 2
            // uses bytes 0x05 and 0x09 with slots 0x160 and 0x180.
            String ssit = readField(i + STA_SSID_LEN, staNameOffset[i], MAX_SSID_LENGTH);
            String key = readField(i + STA_KEY_LEN, staKeyOffset[i], MAX_KEY_LENGTH);
            SSID staSSID = new SSID(ssit,key);
            staSSIDs.add(staSSID);
        }

        String ssid = readField(AP_SSID_LEN, AP_SSID, MAX_SSID_LENGTH);
        String key = readField(AP_KEY_LEN, AP_KEY, MAX_KEY_LENGTH);
        apSSID = new SSID(ssid,key);
        

		ip = String.valueOf(mData[this.offset + IP_ADDRESS] & 0xff);
        ip += "." + String.valueOf(mData[this.offset + IP_ADDRESS + 1] &0xff);
        ip += "." + String.valueOf(mData[this.offset + IP_ADDRESS + 2] &0xff);
        ip += "." + String.valueOf(mData[this.offset + IP_ADDRESS + 3] &0xff);
	
		username = readField(NEW_USER_NAME_LEN, NEW_USER_NAME, MAX_USERNAME_LENGTH);

		password = readField(NEW_USER_PASSWORD_LEN, NEW_USER_PASSWORD, MAX_PASSWORD_LENGTH);

		guestName = readField(GUEST_NAME_LEN, GUEST_NAME, MAX_USERNAME_LENGTH);
		
		guestPassword = readField(GUEST_PASSWORD_LEN, GUEST_PASSWORD, MAX_PASSWORD_LENGTH);

		// Read as signed bytes, so stored values above 127 come back negative.
		channel = mData[this.offset + CHANNEL];
		maxUsers = mData[this.offset + MAX_USERS];
	}
	/**
	 * The unsigned length byte is capped first by maxLen, then by the bytes left in the array, and
	 * decoded with the platform default charset. Example: an SSID length byte of 40 gives 32 bytes
	 * read; an empty field gives "".
	 */
	private String readField(int lenIndex, int start, int maxLen) {
		int len = mData[this.offset + lenIndex] & 0xff;
		if(len > maxLen)
			len = maxLen;
		int pos = this.offset + start;
		if(len > mData.length - pos)
			len = Math.max(0, mData.length - pos);
		return new String(mData,pos,len);
	}
	/**
	 * No range check; the cast stores only the low 8 bits.
	 */
	public void setWifiMode(int mode) {
		wifiMode = mode;
		mData[this.offset + WIFI_MODE] = (byte) mode;
	}
	public int getWifiMode() {
		return this.wifiMode;
	}
	/**
	 * The name must be under 32 bytes and the key under 64, as encoded. A shorter new value leaves
	 * older bytes past it in place, and readers rely on the length byte.
	 */
	public void setApSSID(SSID ssid) throws IOException {
		// Limits are checked on the encoded byte count, while the message reports the character
		// count.
		if(ssid.name == null || ssid.name.getBytes().length >= MAX_SSID_LENGTH)
			throw new IOException("The length:"+(ssid.name == null ? 0 : ssid.name.length())+" of ssid exceeds "+MAX_SSID_LENGTH);
		if(ssid.key == null || ssid.key.getBytes().length >= MAX_KEY_LENGTH)
			throw new IOException("The length:"+(ssid.key == null ? 0 : ssid.key.length())+" of key exceeds "+MAX_KEY_LENGTH);
		apSSID = ssid;

		byte[] name = ssid.name.getBytes(), key = ssid.key.getBytes();
		mData[this.offset + AP_SSID_LEN] = (byte) name.length;
		System.arraycopy(name,0,mData,this.offset + AP_SSID,name.length);
		mData[this.offset + AP_KEY_LEN] = (byte) key.length;
		System.arraycopy(key,0,mData,this.offset + AP_KEY,key.length);
	}
	public SSID getApSSID() {
		return apSSID;
	}
	/**
	 * Appends into the next free slot, chosen by the current list size, then rewrites the count
	 * byte. Example: with one entry stored, the name goes to 0x100 with its length at 0x04, the
	 * key goes to 0x120 with its length at 0x08, and the count becomes 2.
	 */
	public void addStaSSID(SSID ssid) throws IOException {
		if(staSSIDs.size() >= MAX_STA_SSIDS)
			throw new IOException("The number of STA SSIDs exceeds "+ MAX_STA_SSIDS);
		if(ssid.name == null || ssid.name.getBytes().length >= MAX_SSID_LENGTH) {
			DXTdebug.debug_trace("The length:"+(ssid.name == null ? 0 : ssid.name.length())+" of ssid exceeds "+MAX_SSID_LENGTH);
			throw new IOException("The length:"+(ssid.name == null ? 0 : ssid.name.length())+" of ssid exceeds "+MAX_SSID_LENGTH);
		}
		if(ssid.key == null || ssid.key.getBytes().length >= MAX_KEY_LENGTH)
			throw new IOException("The length:"+(ssid.key == null ? 0 : ssid.key.length())+" of key exceeds "+MAX_KEY_LENGTH);
		
		int staNums = staSSIDs.size();
        int[] staNameOffset = new int[]{STA_SSID1, STA_SSID2, STA_SSID3};
        int[] staKeyOffset  = new int[]{STA_KEY1, STA_KEY2, STA_KEY3};
        byte[] name = ssid.name.getBytes(), key = ssid.key.getBytes();
        mData[this.offset + STA_SSID_LEN + staNums] = (byte) name.length;
        System.arraycopy(name,0,mData,staNameOffset[staNums]+this.offset,name.length);
        mData[this.offset + STA_KEY_LEN + staNums] = (byte) key.length;
        System.arraycopy(key,0,mData,staKeyOffset[staNums]+this.offset,key.length);
        staSSIDs.add(ssid);
        // Keeping the count byte in step lets a later parse of the same bytes find every added
        // entry.
        mData[this.offset + STA_SSID_COUNT] = (byte)staSSIDs.size();
	}
	public int getNrStaSSID(){
		return staSSIDs.size();
	}
	/**
	 * Indexes of 3 or more raise IOException; smaller indexes not yet filled, or negative ones,
	 * reach ArrayList.get and raise IndexOutOfBoundsException.
	 */
	public SSID getStaSSID(int index)throws IOException{
		if(index >= MAX_STA_SSIDS)
			throw new IOException("The index:"+index+" of STA SSID exceeds the SSIDs size:"+MAX_STA_SSIDS);
		return staSSIDs.get(index);
	}
	public void setIP(String ip) throws IOException {
		String[] octets = ip.split("\\.");
		
		if(octets.length != 4)
			throw new IOException("wrong IPV4 format:"+ip);
		for(int i=0; i<4; i++)
			mData[this.offset + IP_ADDRESS + i] = (byte) Integer.parseInt(octets[i]);
		this.ip = ip;
	}
	public String getIP() {
		return this.ip;
	}
	/**
	 * Only the low 8 bits reach the block; parse reads them back signed.
	 */
	public void setChannel(int chann){
		channel = chann;
		mData[this.offset + CHANNEL] = (byte)chann;
	}
	public int getChannel(){
		return channel;
	}
	public void setMaxUsers(int num){
		maxUsers = num;
		mData[this.offset + MAX_USERS] = (byte)num;
	}
	public int getMaxUsers(){
		return maxUsers;
	}
	/**
	 * Length byte at 0x0E and text at 0x20; 16 characters fill the slot up to 0x30, where the
	 * password slot starts.
	 */
	public void setUsername(String username) throws IOException {
		if(username == null || username.length() > MAX_USERNAME_LENGTH)
			throw new IOException("The length:"+username.length()+" of username exceed MAX_USERNAME_LENGTH:"+MAX_USERNAME_LENGTH);
		this.username = username; 
		mData[this.offset + NEW_USER_NAME_LEN] = (byte) username.length();
		System.arraycopy(username.getBytes(),0,mData,this.offset + NEW_USER_NAME,username.length());
	}
	public String getUsername() {
		return this.username;
	}
	/**
	 * Length byte at 0x0F and text at 0x30; 16 characters reach 0x40, where the AP SSID slot
	 * starts.
	 */
	public void setPassword(String password) throws IOException {
		if(password == null || password.length() > MAX_PASSWORD_LENGTH)
			throw new IOException("The length:"+password.length()+" of password exceed MAX_PASSWORD_LENGTH:"+MAX_PASSWORD_LENGTH);
		this.password = password; 
		mData[this.offset + NEW_USER_PASSWORD_LEN] = (byte) password.length();
		System.arraycopy(password.getBytes(),0,mData,this.offset + NEW_USER_PASSWORD,password.length());
	}
	public String getPassword() {
		return this.password;
	}
	/**
	 * Length byte at 0x17 and text at 0x1C0, limited to 8 characters.
	 */
	public void setGuestName(String guestName) throws IOException {
		if(guestName == null || guestName.length() > MAX_GUEST_NAME_LENGTH)
			throw new IOException("The length:"+guestName.length()+" of guest name exceed MAX_GUEST_NAME_LENGTH:"+MAX_GUEST_NAME_LENGTH);
		this.guestName = guestName; 
		mData[this.offset + GUEST_NAME_LEN] = (byte) guestName.length();
		System.arraycopy(guestName.getBytes(),0,mData,this.offset + GUEST_NAME,guestName.length());
	}
	public String getGuestName() {
		return this.guestName;
	}
	/**
	 * Length byte at 0x18 and text at 0x1C8; 8 characters end exactly at the block end, 0x1D0.
	 */
	public void setGuestPassword(String guestPassword) throws IOException {
		if(guestPassword == null || guestPassword.length() > MAX_GUEST_PASSWORD_LENGTH)
			throw new IOException("The length:"+guestPassword.length()+" of guest password exceed MAX_GUEST_PASSWORD_LENGTH:"+MAX_GUEST_PASSWORD_LENGTH);
		this.guestPassword = guestPassword; 
		mData[this.offset + GUEST_PASSWORD_LEN] = (byte) guestPassword.length();
		System.arraycopy(guestPassword.getBytes(),0,mData,this.offset + GUEST_PASSWORD,guestPassword.length());
	}
	public String getGuestPassword() {
		return this.guestPassword;
	}
	/**
	 * Logs only the buffer length and block offset, not any field value; synchronized on this
	 * instance.
	 */
	public synchronized void printWiFiInfo(boolean detail) {
		if(detail) {
			DXTdebug.debug_trace(TAG_KTC+": WiFiInfo:");				
			DXTdebug.debug_trace(TAG_KTC+": *********************");
			DXTdebug.debug_trace(TAG_KTC+":\tLength:"+mData.length+",offset="+this.offset);				
			DXTdebug.debug_trace(TAG_KTC+": *********************");
		} else {
			DXTdebug.debug_trace(TAG_KTC+": WiFiInfo");				
		}		
	}
}
