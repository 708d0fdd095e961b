/*
 * Defines the packet header shared by the DXTPacket types, plus static helpers that read and write
 * it: the ASCII tag at bytes 0–5, a direction byte at 6 and a command code at 7. Outgoing packets
 * are stamped by the prepare methods, and reply packets run isValid before their own length
 * checks. The class also holds process-wide mutable state: the receive buffer size, which
 * CardInfoPacket sets, and stored credentials changed through the setters.
 */
package com.peldenex.wifi.protocol;

import java.io.IOException;
import java.net.DatagramPacket;

public class DXTProtocolAbstraction {

	public static final String FC1307_TAG = "FC1307";

	/**
	 * Eight bytes: six of tag, one of direction and one of command.
	 */
	private static final int MINIMUM_PACKET_LENGTH = FC1307_TAG.length() + 2; // tag + direction + commandCode

	private static final int MAX_USERNAME_LENGTH = 16;

	private static final int USERNAME_OFFSET = 16;

	private static final int MAX_PASSWORD_LENGTH = 16;

	/**
	 * The username occupies bytes 16–31 and the password 32–47, each the same 16-byte width as the
	 * length limits.
	 */
	private static final int USERPASSWORD_OFFSET = USERNAME_OFFSET
			+ MAX_PASSWORD_LENGTH;

	public static final int RECEIVE_PACKET_SIZE = 1250;
	public static final int RECEIVE_PACKET_SIZE_IP_FRAGMENT_MODE = 8192;
	/**
	 * Shared receive buffer size, replaced whenever a CardInfoPacket is constructed; reads made
	 * before that see 1250.
	 */
	public static int packetSize = RECEIVE_PACKET_SIZE;

	private static final int DIRECTION_OFFSET = FC1307_TAG.length();

	/**
	 * The username and password lengths sit at bytes 14 and 15, between the command code and the
	 * username text.
	 */
	private static final int USERNAME_LENGTH_OFFSET = DIRECTION_OFFSET + 8;

	private static final int PASSWORD_LENGTH_OFFSET = DIRECTION_OFFSET + 9;
	
	private static final int DIRECTION_SEND = 1;

	private static final int DIRECTION_RECEIVE = 2;
	
	private static final int COMMAND_CODE_OFFSET = DIRECTION_OFFSET + 1;
	
	public static final int CMD_SCAN_SSID = 0x10;
	
	public static final int CMD_GET_PASSWORD_TYPE = 0x11;

	public static final int CMD_ONLINE_WIFI_MODE_CHANGE = 0x0F;
	
	public static final int CMD_CARD_INFO = 0x01;
	
	public static final int CMD_NEW_DATA_IN_CARD = 0x09;
	
	public static final int CMD_READ_DATA = 0x04;
	
	public static final int CMD_WRITE_DATA = 0x05;
	
	/**
	 * Replies reuse the request's command code, so each ACK or response constant equals its
	 * request.
	 */
	public static final int CMD_WRITE_DATA_ACK = 0x05;

	public static final int CMD_WRITE_DATA_START = 0x16;

	public static final int CMD_WRITE_DATA_START_ACK = 0x16;

	public static final int CMD_WRITE_DATA_STOP = 0x17;

	public static final int CMD_WRITE_DATA_STOP_ACK = 0x17;

	public static final int CMD_WRITTEN_CHECK = 0x18;

	public static final int CMD_WRITTEN_CHECK_RESPONSE = 0x18;

	public static final int CMD_QUERY_WIFI_INFO = 0x0B;

	public static final int CMD_SET_WIFI_INFO = 0x0A;
	
	public static final int CMD_POWER_CTL = 32;
	
	/**
	 * Checks structure only: a null or short array, a wrong tag, or a command or direction of -1
	 * fails.
	 */
	static boolean isValid(DXTPacket packet) {
		if (packet.getByteArray() == null
				|| packet.getByteArray().length < MINIMUM_PACKET_LENGTH) {
			return false;
		}

		if (!isValidTag(packet)) {
			return false;
		}

		// The code is a signed byte, so a command byte of 0xFF reads as -1 and is rejected like a
		// missing one.
		if (getComandCode(packet) == -1) {
			return false;
		}

		if (getDirection(packet) == -1) {
			return false;
		}

		return true;
	}

	static boolean isValidTag(DXTPacket packet) {
		if (packet.getByteArray() == null
				|| packet.getByteArray().length < FC1307_TAG.length())
			return false;

		String str = new String(packet.getByteArray(), 0, FC1307_TAG.length());

		if (FC1307_TAG.equals(str))
			return true;
		else
			return false;
	}

	public static int getComandCode(DXTPacket packet) {
		if (packet.getByteArray() == null
				|| packet.getByteArray().length < COMMAND_CODE_OFFSET) {
			return -1;
		}

		return packet.getByteArray()[COMMAND_CODE_OFFSET];
	}
	
	/**
	 * Reads index 7 of the DatagramPacket's backing array without applying the packet's offset.
	 */
	public static int getComandCode(DatagramPacket packet) {
		if (packet.getData() == null
				|| packet.getData().length < COMMAND_CODE_OFFSET) {
			return -1;
		}

		return packet.getData()[COMMAND_CODE_OFFSET];
	}
	
	static void setComandCode(DXTPacket packet, int code) {
		if (packet.getByteArray() == null
				|| packet.getByteArray().length < COMMAND_CODE_OFFSET) {
			return;
		}

		packet.getByteArray()[COMMAND_CODE_OFFSET] = (byte)code;
	}
	
	static int getDirection(DXTPacket packet) {
		if (packet.getByteArray() == null
				|| packet.getByteArray().length < DIRECTION_OFFSET) {
			return -1;
		}

		return packet.getByteArray()[DIRECTION_OFFSET];
	}

	static void prepareSendPacket(DXTPacket packet) {
		// set tag
		setFC1307Tag(packet);
		// set direction
		packet.getByteArray()[DIRECTION_OFFSET] = DIRECTION_SEND;
	}

	/**
	 * Writes the same header as prepareSendPacket.
	 */
	static void prepareSendPacketWithoutAuthentication(DXTPacket packet) {
		// set tag
		setFC1307Tag(packet);
		// set direction
		packet.getByteArray()[DIRECTION_OFFSET] = DIRECTION_SEND;
	}
	
	/**
	 * Lays out the login request: each length is a single byte holding the char count, and the
	 * text is copied with the platform default charset.
	 */
	static void prepareAuthenticatePacket(DXTPacket packet, String username, String password) {
		// set tag
		setFC1307Tag(packet);
		// set direction
		packet.getByteArray()[DIRECTION_OFFSET] = DIRECTION_SEND;
		// set username length
		packet.getByteArray()[USERNAME_LENGTH_OFFSET] = (byte)username.length();
		// set username
		System.arraycopy(username.getBytes(), 0, packet.getByteArray(), USERNAME_OFFSET, username.length());
		// set password length
		packet.getByteArray()[PASSWORD_LENGTH_OFFSET] = (byte)password.length();
		// set password
		System.arraycopy(password.getBytes(), 0, packet.getByteArray(), USERPASSWORD_OFFSET, password.length());
	}
	
	private static void setFC1307Tag(DXTPacket packet) {
		if (packet.getByteArray() == null
				|| packet.getByteArray().length < FC1307_TAG.length())
			return;

		// Skipped silently for a missing or too-short array, leaving the header without a tag.
		System.arraycopy(FC1307_TAG.getBytes(), 0, packet.getByteArray(), 0, FC1307_TAG.length());
	}

	private static String username = "admin";

	private static String password = "admin";

	/**
	 * The limit matches the 16-byte username field in the login packet.
	 */
	public static void setUsername(String name) throws IOException {
		if (name.length() > MAX_USERNAME_LENGTH) {
			throw new IOException("Invalid length of username, length="
					+ name.length());
		}

		username = name;
	}

	public static void setPassword(String pass) throws IOException {
		if (pass.length() > MAX_PASSWORD_LENGTH) {
			throw new IOException("Invalid length of password, length="
					+ pass.length());
		}

		password = pass;
	}
}
