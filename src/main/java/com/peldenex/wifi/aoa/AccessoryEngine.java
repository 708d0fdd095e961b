/*
 * Connects to a USB accessory and exchanges 24-byte-header frames with it over the accessory file
 * descriptor. onStart picks the first listed accessory and calls connect, which either asks for
 * permission (PermissionReceiver then calls connect again) or starts the single reader thread.
 * AccessoryRunnable reads the stream, builds each header and its payload across reads, and hands
 * them to EngineCallback by command code. The write methods share the output stream opened by that
 * thread. setInputStreamClose or onClose stops the loop, and the thread's cleanup resets the flags
 * so that a later connect can start a new reader.
 */
package com.peldenex.wifi.aoa;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Nullable;

import com.peldenex.wifi.api.DXTdebug;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AccessoryEngine {
    private static final String TAG = "dev_AccessoryEngine";
    private static final String ACTION_USB_PERMISSION = "com.example.user.test_aoa.USB_PERMISSION";
    private static final String ACTION_ACCESSORY_DETACHED = "android.hardware.usb.action.USB_ACCESSORY_DETACHED";

    private final int WRITE_PAYLOAD_METHOD_ALL = 0;
    private final int WRITE_PAYLOAD_METHOD_FIRST24 = 1;
    private final int WRITE_PAYLOAD_METHOD_FIRST24_WITH_DELAY = 1;

    private final int writeMethod = WRITE_PAYLOAD_METHOD_ALL;

    private static final Lock lock = new ReentrantLock();
    private static final Condition udiskXmitCondition = lock.newCondition();
    /**
     * Static, so there is at most one reader thread across all engines. connect starts a thread
     * only while this is null, and the thread sets it back to null when it exits.
     */
    private static Thread accessoryThread;

    /**
     * The onReceiveCmd methods run on the reader thread, so a slow handler delays reading the next
     * frame.
     */
    public interface EngineCallback{
        void onPermissionState();
        void onPermissionFinish();
        void onDeviceDisconnected();
        void onAccessoryNull();
        void onConnectionEstablished();
        void onConnectionClosed();
        void onReceiveCmdRead(UdiskReceiveHeaderPacket receiveHeaderPacket, @Nullable byte [] payload);
        void onReceiveCmdInquery(UdiskReceiveHeaderPacket receiveHeaderPacket, @Nullable byte[] payload);
        void onReceiveCmdReadPara(UdiskReceiveHeaderPacket receiveHeaderPacket, @Nullable byte[] payload);
        void onReceiveCmdWritePara(UdiskReceiveHeaderPacket receiveHeaderPacket, @Nullable byte[] payload);
        void onReceiveCmdFirmwareInfo(UdiskReceiveHeaderPacket receiveHeaderPacket, @Nullable byte[] payload);
        void onReceiveCmdKey(UdiskReceiveHeaderPacket receiveHeaderPacket, @Nullable byte[] payload);
        void onReceiveCmdWrite(UdiskReceiveHeaderPacket receiveHeaderPacket, @Nullable byte[] payload);
    }
    private final AccessoryEngine.EngineCallback engineCallback;

    private final UsbManager usbManager;
    private final Context context;
    private UsbAccessory usbAccessory;
    private ParcelFileDescriptor parcelFileDescriptor = null;
    private FileDescriptor fileDescriptor = null;
    private FileInputStream inputStream = null;
    private FileOutputStream outputStream = null;

    /**
     * Set true only after both streams are open, and set false in the reader's cleanup. The write
     * methods check it before touching outputStream.
     */
    private AtomicBoolean accessoryConnected = new AtomicBoolean(false);
    /**
     * The loop tests this only at the top of each pass, so a pass that is blocked in read ends
     * only when the read returns. Cleanup resets it to false so the next reader thread can run.
     */
    private AtomicBoolean threadQuit = new AtomicBoolean(false);
    private int receiveLen = -1;
    private boolean xmitDone = false;
    /**
     * Tested right after each read returns, so a set flag ends the loop before the bytes just read
     * are parsed.
     */
    private boolean readyToClose = false;
    // DetachedReceiver is let go by onClose and taken again by the next onStart
    private boolean detachRegistered;


    /**
     * Registers the detach receiver at once, so detach events are reported even before onStart.
     * onClose releases it.
     */
    public AccessoryEngine(Context context, EngineCallback callback){
        this.context = context;
        this.engineCallback = callback;
        usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);

        this.context.registerReceiver(DetachedReceiver,
                new IntentFilter(ACTION_ACCESSORY_DETACHED));
        detachRegistered = true;
    }

    /**
     * Returns true whenever an accessory list exists, even when connect only requests permission
     * or reports a null accessory. Only element 0 of the list is used.
     */
    public boolean onStart(){
        DXTdebug.debugUdisk(TAG, "on start!!");
        if (!detachRegistered) {
            context.registerReceiver(DetachedReceiver, new IntentFilter(ACTION_ACCESSORY_DETACHED));
            detachRegistered = true;
        }
        if(usbManager.getAccessoryList() != null) {
            usbAccessory = usbManager.getAccessoryList()[0];
            DXTdebug.debugUdisk(TAG, "accessory : " + usbAccessory);

            connect();
            return true;
        }
        else {
            DXTdebug.debugUdisk(TAG, "accessory null!!");
            return false;
        }
    }
    /**
     * Called again by PermissionReceiver after a grant, so the second call finds the permission
     * and goes on to start the reader thread.
     */
    private void connect() {
        if (usbAccessory != null) {
            if (!usbManager.hasPermission(usbAccessory)) {
                // Registered for each permission request, and PermissionReceiver unregisters
                // itself on its first broadcast, so each request has one registration.
                context.registerReceiver(PermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));

                PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                usbManager.requestPermission(usbAccessory, intent);
                engineCallback.onPermissionState();
                return;
            }

            // A second call while a reader runs does nothing, so the existing thread keeps the
            // streams it opened.
            if (accessoryThread == null){
                accessoryThread = new Thread(AccessoryRunnable, "Reader Thread");
                accessoryThread.start();
            }

        } else engineCallback.onAccessoryNull();
    }

    /**
     * Synchronized on the engine, so two packet writes never interleave their bytes. An
     * IOException is logged and turned into a false return rather than thrown. The hex dump logs
     * at most the first 24 bytes, which is the header.
     */
    synchronized public boolean write(UdiskSendPacket udiskSendPacket, int method) throws IOException {
        if (accessoryConnected.get() && outputStream != null) {
            try {
                byte[] packetByteArray = udiskSendPacket.getByteArray();
                DXTdebug.fileLog("send packet: " + byteToHexString(packetByteArray, 24));
                outputStream.write(packetByteArray);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                DXTdebug.debugUdisk(TAG, "write exception:" + e);
            }
        } else DXTdebug.debugUdisk(TAG, "can not write packet!!");
        return false;
    }

    /**
     * Writes the bytes as given, with no header added. Like the packet write, it returns false
     * when the link is not connected or the write fails.
     */
    public boolean write(byte[] payload, int method){
        if (accessoryConnected.get() && outputStream != null) {
            try {
                outputStream.write(payload);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                DXTdebug.debugUdisk(TAG, "write exception:" + e);
            }
        }
        return false;
    }

    /**
     * Command codes with no case here, such as UDISK_CMD_TEST or UDISK_CMD_READ_CAPACITY, are
     * dropped without any callback.
     */
    private void processReceivedPacket(UdiskReceiveHeaderPacket receiveHeaderPacket, @Nullable byte[] payload){

        switch ((int)receiveHeaderPacket.getCommandCode()){
            case UdiskAbstraction.UDISK_CMD_READ:
                engineCallback.onReceiveCmdRead(receiveHeaderPacket, payload);
                break;
            case UdiskAbstraction.UDISK_CMD_WRITE:
                engineCallback.onReceiveCmdWrite(receiveHeaderPacket, payload);
                break;
            case UdiskAbstraction.UDISK_CMD_INQUERY:
                engineCallback.onReceiveCmdInquery(receiveHeaderPacket, payload);
                break;
            case UdiskAbstraction.UDISK_CMD_READ_PARA:
                engineCallback.onReceiveCmdReadPara(receiveHeaderPacket, payload);
                break;
            case UdiskAbstraction.UDISK_CMD_WRITE_PARA:
                engineCallback.onReceiveCmdWritePara(receiveHeaderPacket, payload);
                break;
            case UdiskAbstraction.UDISK_CMD_FIRMWARE_INFO:
                engineCallback.onReceiveCmdFirmwareInfo(receiveHeaderPacket, payload);
                break;
            case UdiskAbstraction.UDISK_CMD_KEY:
                engineCallback.onReceiveCmdKey(receiveHeaderPacket, payload);
                break;
            default:
                break;
        }
    }

    /**
     * Runs once per connection. It opens the descriptor, parses frames until it is told to quit or
     * the link ends, then closes everything and clears the shared state.
     */
    private final Runnable AccessoryRunnable = new Runnable() {
        @Override
        public void run() {
            parcelFileDescriptor = usbManager.openAccessory(usbAccessory);
            // When openAccessory returns null, accessoryThread is cleared before the early return,
            // so a later connect can try again.
            if (parcelFileDescriptor == null){
                accessoryThread = null;
                engineCallback.onConnectionClosed();
                DXTdebug.debugUdisk(TAG, "call connection closed!!");
                return;
            }
            DXTdebug.debugUdisk(TAG, "thread run!!, parcelFileDescriptor:"+parcelFileDescriptor);
            fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            inputStream = new FileInputStream(fileDescriptor);
            outputStream = new FileOutputStream(fileDescriptor);

            accessoryConnected.set(true);
            engineCallback.onConnectionEstablished();
            DXTdebug.fileLog("accessory Thread Start!!");
            // mbuf holds one read of up to 4096 bytes. packetBufIndex marks where unparsed bytes
            // start inside it, and pending counts how many remain. The header is gathered in
            // packetHeaderBuf, which may take several reads.
            int lenMax = 1024 * 4;
            int lenReadCap = 24;
            int packetBufIndex = 0;
            int pending = 0; // bytes of the last read not yet taken
            boolean receiveHeader = false;
            ByteBuffer packetHeaderBuf = ByteBuffer.allocate(lenReadCap);
            ByteBuffer packetPayloadBuf = null;
            byte [] mbuf = new byte[lenMax];
            byte [] mReceiveHeader = new byte[lenReadCap];
            UdiskReceiveHeaderPacket receiveHeaderPacket = null;

            while (!threadQuit.get()){
                try {
                    // When bytes are left over from the last read, the pass parses them instead of
                    // reading again, starting at packetBufIndex.
                    int len = pending > 0 ? pending : inputStream.read(mbuf);
                    if (readyToClose || len < 0){ // -1: the device closed the link
                        break;
                    }
                    DXTdebug.fileLog("receive done!!, len:"+len +", receiveHeader:"+receiveHeader
                    + ", sourceBufOffset:"+packetBufIndex + ", remain:"+packetHeaderBuf.remaining());
                    DXTdebug.fileLog("receive all is :" + byteToHexString(mbuf, len > lenReadCap ? lenReadCap : len));

                    if (!receiveHeader){
                        int remainLen = packetHeaderBuf.remaining();

                        // Only as many bytes as the header still lacks are copied. A header split
                        // over reads, for example 10 bytes and then 14, is completed on the second
                        // pass.
                        if (len > packetHeaderBuf.remaining()) {
                            packetHeaderBuf.put(mbuf, packetBufIndex, packetHeaderBuf.remaining());
                        }
                        else {packetHeaderBuf.put(mbuf, packetBufIndex, len);}

                        // The header buffer is rewound after copying, so it is empty again for the
                        // next frame whether or not this header is valid.
                        if (!packetHeaderBuf.hasRemaining()){
                            ((Buffer) packetHeaderBuf).rewind();
                            packetHeaderBuf.get(mReceiveHeader);
                            ((Buffer) packetHeaderBuf).rewind();

                            // mReceiveHeader is one array reused for every frame, and the packet
                            // wraps it directly. A packet kept after its callback therefore shows
                            // whichever header was read last.
                            receiveHeaderPacket = new UdiskReceiveHeaderPacket(mReceiveHeader, lenReadCap);
                            if (receiveHeaderPacket.isValid()){
                                if (receiveHeaderPacket.getCommandCode() != UdiskAbstraction.UDISK_CMD_WRITE){
                                    // Such a length is only logged. receiveHeader stays false, so
                                    // the bytes that follow are parsed as the next header.
                                    if (receiveHeaderPacket.getPayloadLength() > Integer.MAX_VALUE){
                                        DXTdebug.debugUdisk(TAG, "payload length out of range, skip:" + receiveHeaderPacket.getPayloadLength());
                                        DXTdebug.fileLog("payload length out of range, skip:" + receiveHeaderPacket.getPayloadLength());
                                    }else if (receiveHeaderPacket.getPayloadLength()>0){
                                        // The first allocation is capped at 4096 bytes. For a
                                        // 10000-byte payload it starts at 4096, and
                                        // growPayloadBuffer enlarges it as more bytes arrive.
                                        packetPayloadBuf = ByteBuffer.allocate((int) Math.min(receiveHeaderPacket.getPayloadLength(), lenMax));
                                        receiveHeader = true;

                                    }else { // header only, no payload follows
                                        DXTdebug.debugUdisk(TAG, "receive header only");
                                        processReceivedPacket(receiveHeaderPacket, null);
                                    }
                                }else { // write command: the header is handled without a payload
                                    processReceivedPacket(receiveHeaderPacket, null);
                                }
                            }else {
                                DXTdebug.debugUdisk(TAG, "not valid header, skip, sourceBufOffset:"+packetBufIndex + ", remainLen:"+remainLen);
                                DXTdebug.debugUdisk(TAG, "receive all is :" + byteToHexString(mbuf, len));
                                DXTdebug.debugUdisk(TAG, "headet is : " + byteToHexString(mReceiveHeader, lenReadCap));
                                DXTdebug.fileLog("not valid header, skip, sourceBufOffset:"+packetBufIndex + ", remainLen:"+remainLen);
                                DXTdebug.fileLog("receive all is :" + byteToHexString(mbuf, len));
                                DXTdebug.fileLog("headet is : " + byteToHexString(mReceiveHeader, lenReadCap));
                            }
                        }
                        /* Bytes read past the header belong to the payload (or to the next frame after a header only) */
                        if (len > remainLen){
                            // Example: a 100-byte read with an empty header buffer gives remainLen
                            // 24, so 76 bytes are left, starting at index 24.
                            len -= remainLen;
                            packetBufIndex += remainLen;
                        }else {
                            len = 0;
                        }
                    }
                    if (receiveHeader && receiveHeaderPacket != null && packetPayloadBuf != null){
                        if (len > 0){
                            // copyLen stops at the payload's end. For a 50-byte payload with 76
                            // bytes on hand, 50 are taken and 26 stay in len for the next frame.
                            int payloadRemaining = (int) (receiveHeaderPacket.getPayloadLength() - packetPayloadBuf.position());
                            int copyLen = len > payloadRemaining ? payloadRemaining : len;
                            packetPayloadBuf = growPayloadBuffer(packetPayloadBuf, copyLen, receiveHeaderPacket.getPayloadLength());
                            packetPayloadBuf.put(mbuf, packetBufIndex, copyLen);
                            len -= copyLen;
                            packetBufIndex += copyLen;
                        }
                        // A payload arriving over several reads is dispatched only once position
                        // reaches the declared length. Then the state returns to waiting for a
                        // header.
                        if (packetPayloadBuf.position() == receiveHeaderPacket.getPayloadLength()){
                            ((Buffer) packetPayloadBuf).rewind();
                            byte[] mReceivePayload = new byte[(int) receiveHeaderPacket.getPayloadLength()];
                            packetPayloadBuf.get(mReceivePayload);

                            processReceivedPacket(receiveHeaderPacket, mReceivePayload);
                            receiveHeader = false;
                            packetPayloadBuf = null;
                        }
                    }
                    /* Bytes after a whole frame start the next one: they go round before the next read */
                    pending = len;
                    // Index 0 is used again only after every byte of this read has been taken. A
                    // non-zero len keeps the index for the pending bytes.
                    if (len == 0) packetBufIndex = 0;
                } catch (IOException e){
                    e.printStackTrace();
                    DXTdebug.debugUdisk(TAG, "exception:" + e);
                    break;
                }
            }
            DXTdebug.fileLog("accessory Thread close!!");
            DXTdebug.debugUdisk(TAG, "thread close!!");
            // onConnectionClosed is called before the descriptor and streams are closed. Each
            // close failure is logged and does not stop the next close.
            engineCallback.onConnectionClosed();

            {
                if (parcelFileDescriptor != null) {
                    try {
                        DXTdebug.debugUdisk(TAG, "parcelFileDescriptor close!!");
                        parcelFileDescriptor.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (outputStream != null) {
                    try {
                        DXTdebug.debugUdisk(TAG, "outputStream close!!");
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // These resets let connect start a new reader. Until accessoryThread is null,
                // connect will not start another one.
                accessoryConnected.set(false);
                threadQuit.set(false);
                readyToClose = false;

                accessoryThread = null;
            }
        }
    };


    /**
     * Only reports the detach to the callback. Stopping the reader is left to the callback's
     * owner.
     */
    private final BroadcastReceiver DetachedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;

            String action = intent.getAction();
            if (ACTION_ACCESSORY_DETACHED.equals(action)) {
                DXTdebug.fileLog("accessory broadcast Disconnect");
                engineCallback.onDeviceDisconnected();
            }
        }
    };

    /**
     * A denial ends with onPermissionFinish alone. A grant also calls connect, which now finds the
     * permission and starts the reader.
     */
    private final BroadcastReceiver PermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            context.unregisterReceiver(PermissionReceiver);

            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

                engineCallback.onPermissionFinish();
                connect();
            }
            else {
                engineCallback.onPermissionFinish();
            }
        }
    };

    /**
     * Returns the same buffer when it has room. Otherwise the capacity becomes the larger of
     * double the current size and position plus needed, capped at total, and the bytes written so
     * far are copied in. Example: capacity 4096, position 4000, needed 200 and total 6000 give
     * max(8192, 4200) = 8192, capped to 6000.
     */
    private static ByteBuffer growPayloadBuffer(ByteBuffer buf, int needed, long total) {
        if (buf.remaining() >= needed) {
            return buf;
        }
        long newCapacity = Math.max((long) buf.capacity() * 2, (long) buf.position() + needed);
        ByteBuffer grown = ByteBuffer.allocate((int) Math.min(newCapacity, total));
        ((Buffer) buf).flip();
        grown.put(buf);
        return grown;
    }

    /**
     * Prints the bytes 16 to a line under a column header. It stops at arraySize, at 536 bytes or
     * at the array's end, whichever comes first.
     */
    public static String byteToHexString(byte[] array, int arraySize)
    {
        int byteValue = 0, counter = 0;
        StringBuilder hexString = new StringBuilder();
        hexString.append("\nBYTE to HEX String Data: (");
        hexString.append(String.format("%d)", arraySize));
        hexString.append("\n00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F\n");
        hexString.append("== == == == == == == == == == == == == == == ==\n");

        for(byte b : array)
        {
            byteValue = b & 0xFF;
            hexString.append(String.format("%02X ", byteValue));
            counter++;
            if (counter % 16 == 0) hexString.append("\n");
            // The limit is checked after a byte is appended, so a non-empty array prints at least
            // one byte even when arraySize is zero.
            if (counter >= arraySize || counter >= 536) break;
        }
        hexString.append(String.format("\nidx:%d, len:%d", counter, arraySize));
        return hexString.toString();
    }

    /**
     * Sets both flags without closing anything. The loop stops at its next check, and the reader's
     * cleanup releases the streams.
     */
    public void setInputStreamClose(){
        readyToClose = true;
        threadQuit.set(true);
    }

    /**
     * Closes the streams and descriptor and sets them to null. The reader's cleanup checks each of
     * these fields for null, so it skips any that were already cleared here. The detach receiver
     * is registered again by the next onStart.
     */
    public void onClose(){
        try {
            DXTdebug.debugUdisk(TAG, "accessory onClose()");
            threadQuit.set(true);
            if (detachRegistered) {
                context.unregisterReceiver(DetachedReceiver);
                detachRegistered = false;
            }
            if (inputStream != null) {
                DXTdebug.debugUdisk(TAG, "2. inputStream Close!!");
                inputStream.close();
                inputStream = null;
            }

            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }

            if (parcelFileDescriptor != null) {
                DXTdebug.debugUdisk(TAG, "2. parcelFileDescriptor Close!!");
                parcelFileDescriptor.close();
                parcelFileDescriptor = null;
            }else {
                DXTdebug.debugUdisk(TAG, "2. parcelFileDescriptor is null");
            }
            usbAccessory = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
