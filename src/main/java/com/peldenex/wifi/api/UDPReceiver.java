/*
 * Receives UDP datagrams on one port in a background thread and passes each one to typed listener
 * lists. The constructor binds the socket and starts the thread. run receives into a fresh buffer
 * sized by the protocol's packet size and hands each datagram to processReceivedPacket. That
 * method first notifies every any-packet listener, then reads the command code, builds the
 * matching packet object and notifies the listeners for that kind. Each list is guarded by its own
 * monitor, which is shared between add/remove calls on caller threads and dispatch on the receiver
 * thread. close stops the loop by clearing task and closing the socket.
 */
package com.peldenex.wifi.api;

import com.peldenex.wifi.protocol.CardInfoPacket;
import com.peldenex.wifi.protocol.DXTProtocolAbstraction;
import com.peldenex.wifi.protocol.DataPacket;
import com.peldenex.wifi.protocol.NewDataInCardPacket;
import com.peldenex.wifi.protocol.PasswordTypePacket;
import com.peldenex.wifi.protocol.WiFiInfoPacket;
import com.peldenex.wifi.protocol.WiFiOPModeChangedPacket;
import com.peldenex.wifi.protocol.WriteDataAckPacket;
import com.peldenex.wifi.protocol.WriteDataStartAckPacket;
import com.peldenex.wifi.protocol.WriteDataStatusResponsePacket;
import com.peldenex.wifi.protocol.WriteDataStopAckPacket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;

public class UDPReceiver implements Runnable {

	/**
	 * Bound to port in the constructor; closing it in close() makes a blocked receive throw, which
	 * ends the loop.
	 */
	private DatagramSocket socket;
	private int port;
	/**
	 * The receiver thread; run keeps looping only while the running thread is this same reference,
	 * so setting it to null ends the loop after the current pass.
	 */
	private Thread task;
	/**
	 * Compared with the writing device's address in new-data-in-card packets; until setMyIpAddr is
	 * called it holds null, the comparison does not match, and every such packet reaches the
	 * listeners.
	 */
	private String MyIpAddr;
	/**
	 * Written on the receiver thread and read by other threads through getLastWrStartTime, hence
	 * volatile.
	 */
	private volatile long lastWrStartTime;

	// Info packet listener list
	private ArrayList<InfoPacketListener> infoListeners = new ArrayList<InfoPacketListener>();

	// Any packet listener list
	private ArrayList<AnyPacketListener> anyListeners = new ArrayList<AnyPacketListener>();

	// Data packet listener
	private ArrayList<DataPacketListener> dataListeners = new ArrayList<DataPacketListener>();

	/**
	 * Notified without a packet argument, and only when the write came from an address other than
	 * MyIpAddr.
	 */
	private ArrayList<NewDataInCardPacketListener> newDataListeners = new ArrayList<NewDataInCardPacketListener>();

	private ArrayList<WiFiInfoPacketListener> wifiInfoListeners = new ArrayList<WiFiInfoPacketListener>();

	private ArrayList<PasswordTypePacketListener> passwordTypeListeners = new ArrayList<PasswordTypePacketListener>();

	private ArrayList<WiFiOPModeChangedPacketListener> wifiOPModeChangedListeners = new ArrayList<WiFiOPModeChangedPacketListener>();

	/**
	 * One list serves all four write-related packet kinds; each kind calls a different method of
	 * WriteDataListener.
	 */
	private ArrayList<WriteDataListener> writeDataListeners = new ArrayList<WriteDataListener>();

	/**
	 * If binding fails, the stack trace is printed and the exception is rethrown, so no thread is
	 * started.
	 */
	public UDPReceiver(int port) throws SocketException {
		this.port = port;
		try {
			socket = new DatagramSocket(port);
			// start receiver thread
			task = new Thread(this);
			// The thread starts before the constructor returns, so datagrams that arrive before
			// any listener is added are dispatched to empty lists and dropped.
			task.start();
		} catch (SocketException ex) {	
			ex.printStackTrace();
			throw ex;
		}
	}

	public void run() {
		while (Thread.currentThread() == task) {
			// new receive buffer
			byte[] data = new byte[DXTProtocolAbstraction.packetSize];
			DatagramPacket packet = new DatagramPacket(data, data.length);
			// receive packet
			try {				
				// Blocks until a datagram arrives; a longer datagram is cut to the buffer length,
				// and getLength reports the bytes actually stored. IOException is swallowed and
				// the loop re-checks task, but a runtime exception from a packet constructor or
				// listener is not caught and ends the thread.
				socket.receive(packet);
				// Listeners run on this thread, so a slow listener delays the next receive.
				processReceivedPacket(packet);				
			} catch (IOException e) {
				// no exception if socket was closed to stop receiving process
			}
		}		
	}

	///////////////////////////////////////////////////////////////////
	// Events

	/**
	 * Add listener for any packet
	 */
	public void addAnyPacketListener(AnyPacketListener l) {
		// Locks the same list that dispatch iterates under lock, so adding waits until a dispatch
		// in progress finishes; ArrayList keeps duplicates, so a listener added twice is called
		// twice.
		synchronized(anyListeners){
			anyListeners.add(l);
		}
	}

	/**
	 * Remove listener for any packet
	 */
	public void removeAnyPacketListener(AnyPacketListener l) {
		synchronized(anyListeners){
			// ArrayList.remove drops only the first matching entry, so a listener added twice
			// needs two removals.
			anyListeners.remove(l);
		}
	}

	/**
	 * Listener interface for any received packet
	 */
	public interface AnyPacketListener {

		/**
		 * Called for every datagram, before the command code is examined, including codes that
		 * match no case.
		 */
		public void receiveAnyPacket();
	}

	/**
	 * Add listener for info packets
	 */
	public void addInfoPacketListener(InfoPacketListener l) {
		synchronized(infoListeners){
			infoListeners.add(l);
		}
	}

	/**
	 * Remove listener for info packets
	 */
	public void removeInfoPacketListener(InfoPacketListener l) {
		synchronized(infoListeners){
			infoListeners.remove(l);
		}

	}

	/**
	 * Add listener for data packets
	 */
	public void addDataPacketListener(DataPacketListener l) {
		DXTdebug.debug_trace("KTC: addDataPacketListener:"+ l);
		synchronized(dataListeners){
			dataListeners.add(l);
		}
	}

	/**
	 * Remove listener for data packets
	 */
	public void removeDataPacketListener(DataPacketListener l) {
		DXTdebug.debug_trace("KTC: removeDataPacketListener:"+ l);
		synchronized(dataListeners){
			dataListeners.remove(l);
		}
	}

	/*
	 * New Data Listener
	 */
	public void addNewDataPacketListener(NewDataInCardPacketListener l) {
		synchronized(newDataListeners){
			newDataListeners.add(l);
		}
	}

	public void removeNewDataPacketListener(NewDataInCardPacketListener l) {
		synchronized(newDataListeners){
			newDataListeners.remove(l);
		}
	}

	public void addWiFiInfoPacketListener(WiFiInfoPacketListener l) {
		synchronized(wifiInfoListeners){
			wifiInfoListeners.add(l);
		}
	}

	public void removeWiFiInfoPacketListener(WiFiInfoPacketListener l) {
		synchronized(wifiInfoListeners){
			wifiInfoListeners.remove(l);
		}
	}

	public interface WiFiInfoPacketListener {

		public void receiveWiFiInfoPacket(WiFiInfoPacket p);
	}

	public void addPasswordTypePacketListener(PasswordTypePacketListener l) {
		synchronized(passwordTypeListeners){
			passwordTypeListeners.add(l);
		}
	}

	public void removePasswordTypePacketListener(PasswordTypePacketListener l) {
		synchronized(passwordTypeListeners){
			passwordTypeListeners.remove(l);
		}
	}

	public interface PasswordTypePacketListener {

		public void receivePasswordTypePacket(PasswordTypePacket p);
	}

	
	public void addWiFiOPModeChangedPacketListener(WiFiOPModeChangedPacketListener l) {
		synchronized(wifiOPModeChangedListeners){
			wifiOPModeChangedListeners.add(l);
		}
	}

	public void removeWiFiOPModeChangedPacketListener(WiFiOPModeChangedPacketListener l) {
		synchronized(wifiOPModeChangedListeners){
			wifiOPModeChangedListeners.remove(l);
		}
	}

	public interface WiFiOPModeChangedPacketListener {
		public void receiveWiFiOPModeChangedPacket(WiFiOPModeChangedPacket p);
	}

	
	public void addWriteDataListener(WriteDataListener l){
		synchronized(writeDataListeners){
			writeDataListeners.add(l);
		}
	}
	public void removeWriteDataListener(WriteDataListener l){
		synchronized(writeDataListeners){
			writeDataListeners.remove(l);
		}
	}
	public interface WriteDataListener {
		public void receiveWriteDataAckPacket(WriteDataAckPacket p);
		public void receiveWriteDataStartAckPacket(WriteDataStartAckPacket p);
		public void receiveWriteDataStopAckPacket(WriteDataStopAckPacket p);
		public void receiveWriteDataStatusResponsePacket(WriteDataStatusResponsePacket p);
	}


	public interface WriteDataAckPacketListener {
		public void receiveWriteDataAckPacket(WriteDataAckPacket p);
	}
	public interface WriteDataStartAckPacketListener {
		public void receiveWriteDataStartAckPacket(WriteDataStartAckPacket p);
	}
	public interface WriteDataStopAckPacketListener {
		public void receiveWriteDataStatusResponsePacket(WriteDataStatusResponsePacket p);
		public void receiveWriteDataStopAckPacket(WriteDataStopAckPacket p);
	}
	public interface WriteDataStatusResponsePacketListener {
		public void receiveWriteDataStatusResponsePacket(WriteDataStatusResponsePacket p);
	}

	///////////////////////////////////////////////////////////////////
	// Operations

	/**
	 * Set my IP address
	 */
	public void setMyIpAddr(String myAddr) {
		// Matched by exact string equality, so it must be written in the same form the packets
		// report.
		MyIpAddr = myAddr;
	}

	public DatagramSocket getSocket() {
		return socket;
	}

	public long getLastWrStartTime(){
		return lastWrStartTime;
	}
	
	/**
	 * Called only from the new-data-in-card case of processReceivedPacket.
	 */
	private void setLastWrStartTiem(long tm){
		lastWrStartTime = tm;
	}
	/**
	 * Terminate the receiver
	 */
	public void close() {
		// Cleared before the socket is closed, so the exception raised in receive finds the loop
		// condition false and the thread exits instead of receiving again.
		task = null;
		try {
			// Any exception from closing is ignored; the loop still stops because task is already
			// null.
			socket.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Process packet
	 */
	private void processReceivedPacket(DatagramPacket packet) {
		// check packet command code
		
		int commandCode = DXTProtocolAbstraction.getComandCode(packet);
		//fire for any packet
		synchronized (anyListeners) {
			// Fires before the packet is parsed or validated, so these listeners also run for
			// invalid packets and unknown codes.
			for (AnyPacketListener l : anyListeners) {
				l.receiveAnyPacket();
			}
		}

		// A command code that matches no case gets no handling beyond the any-packet listeners.
		switch (commandCode) {
		case DXTProtocolAbstraction.CMD_CARD_INFO: { // card info
			// generate card info packet
			CardInfoPacket p = new CardInfoPacket(packet.getData(), packet
					.getLength());
			// inform listeners
			if (p.isValid()) {
				// Only card info that passes isValid is forwarded; otherwise a trace line is the
				// only result.
				synchronized (infoListeners) {
					for (InfoPacketListener l : infoListeners) {
						l.receiveCardInfoPacket(p);
					}
				}
			} else {
				DXTdebug.debug_trace("KTC: 錯誤的CardInfo資料");
			}
		}
		break;
		
		case DXTProtocolAbstraction.CMD_READ_DATA: // data
		{
			DataPacket p = new DataPacket(packet.getData(), packet.getLength());
			
			if (p.isValid()) {
				// The packet is printed before dispatch, on the receiver thread.
				p.printPacket(false);
				synchronized (dataListeners) {
					// inform listeners
					for (DataPacketListener l : dataListeners) {
						l.receiveDataPacket(p);
					}
				}
			} else {
				DXTdebug.debug_trace("錯誤的Data資料");
			}
		}
		break;
		case DXTProtocolAbstraction.CMD_NEW_DATA_IN_CARD:{ // new data in card
			DXTdebug.debug_trace("KTC: received NewDataInCard message");
			NewDataInCardPacket p = new NewDataInCardPacket(packet.getData(),packet.getLength());				
			long wrTime = p.getWrStartTime();
			DXTdebug.debug_newdataIn("NEW DATA IN, Wr Start Time is "+ wrTime);
			// The write start time is recorded before the sender check, so writes from this device
			// also update lastWrStartTime.
			setLastWrStartTiem(wrTime);

			// Packets whose write device address equals MyIpAddr are logged and not dispatched.
			if (p.getWriteDeviceIP().equals(this.MyIpAddr)){
				// Ignore the NewDataIn sent from myself
				DXTdebug.debug_newdataIn("equals(MyIpAddr)");
			} else {
				synchronized(newDataListeners){
					for (NewDataInCardPacketListener l : newDataListeners) {
						l.receiveNewDataInCardPacket();
					}
				}
			}				
		}
		break;

		case DXTProtocolAbstraction.CMD_QUERY_WIFI_INFO:{ // wifi info
			DXTdebug.debug_autoConnect("received WiFiInfo message");
			// Unlike card info and data, this packet and the password-type, mode-change and write
			// packets below are forwarded without a validity check.
			WiFiInfoPacket p = new WiFiInfoPacket(packet.getData(), packet.getLength());				
			synchronized(wifiInfoListeners){
				for (WiFiInfoPacketListener l : wifiInfoListeners) {
					l.receiveWiFiInfoPacket(p);
				}
			}					 
		}
		break;

		case DXTProtocolAbstraction.CMD_GET_PASSWORD_TYPE: // password type
		{
			DXTdebug.debug_trace("KTC: received password type");
			PasswordTypePacket p = new PasswordTypePacket(packet.getData(), packet.getLength());
			synchronized(passwordTypeListeners){
				for (PasswordTypePacketListener l : passwordTypeListeners) {
					l.receivePasswordTypePacket(p);
				}
			}
			
		}

		break;

		case DXTProtocolAbstraction.CMD_ONLINE_WIFI_MODE_CHANGE: // wifi operation mode changed
		{
			DXTdebug.debug_trace("KTC: received WiFiOPModeChangedPacket");
			WiFiOPModeChangedPacket p = new WiFiOPModeChangedPacket(packet.getData(), packet.getLength());
			synchronized(wifiOPModeChangedListeners){
				for (WiFiOPModeChangedPacketListener l : wifiOPModeChangedListeners) {
					l.receiveWiFiOPModeChangedPacket(p);
				}
			}
		}
		break;
		// The four write cases share writeDataListeners but call the method that matches the
		// command code, such as receiveWriteDataAckPacket here.
		case DXTProtocolAbstraction.CMD_WRITE_DATA_ACK:{ // write data ack
			WriteDataAckPacket p = new WriteDataAckPacket(packet.getData(),packet.getLength());
			synchronized(writeDataListeners){
				for (WriteDataListener l : writeDataListeners) {
					l.receiveWriteDataAckPacket(p);
				}
			}		
		}
		break;
		case DXTProtocolAbstraction.CMD_WRITE_DATA_START_ACK:{ // write data start ack
			WriteDataStartAckPacket p = new WriteDataStartAckPacket(packet.getData(),packet.getLength());
			synchronized(writeDataListeners){
				for (WriteDataListener l : writeDataListeners) {
					l.receiveWriteDataStartAckPacket(p);
				}
			}
		}				
		break;
		case DXTProtocolAbstraction.CMD_WRITE_DATA_STOP_ACK:{ // write data stop ack
			WriteDataStopAckPacket p = new WriteDataStopAckPacket(packet.getData(),packet.getLength());
			synchronized(writeDataListeners){
				for (WriteDataListener l : writeDataListeners) {
					l.receiveWriteDataStopAckPacket(p);					
				}
			}
		}	
		break;
		case DXTProtocolAbstraction.CMD_WRITTEN_CHECK_RESPONSE:{ // write data status response
			// The written-check response command maps to receiveWriteDataStatusResponsePacket.
			WriteDataStatusResponsePacket p = new WriteDataStatusResponsePacket(packet.getData(),packet.getLength());
			synchronized(writeDataListeners){
				for (WriteDataListener l : writeDataListeners) {
					l.receiveWriteDataStatusResponsePacket(p);
				}
			}
		}
		break;	
		}
		
	}
}
