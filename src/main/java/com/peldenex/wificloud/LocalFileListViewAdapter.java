/*
 * Fills a list with one row per local File, showing its name, its size in MB and an icon or
 * thumbnail, plus a checkbox per row in selectable mode. getView picks the picture by type. JPEG
 * rows try the embedded Exif thumbnail through buildThumbImage, first from the first 512K and then
 * from the whole file. PNG and BMP files are decoded in place, and video rows get a frame from a
 * background thread that reaches the row through thumbnailHandler. Selection state lives in
 * checked[], and after each change the file and folder counts go to fileCntHandler as arg1 and
 * arg2; updatedLength must run first to size checked[] and set the caps on those counts.
 */
package com.peldenex.wificloud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldenex.wifi.api.DXTWiFiSD;
import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.ImageHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

public class LocalFileListViewAdapter extends ArrayAdapter<File> {
    private static final String TAG = "shun_LocalFileList";
    private final boolean supportFolderUpload = true;

    private final List<File> fileList;
    private final Context context;
    /**
     * Chooses the row layout and whether any checkbox bookkeeping runs; when false, checked[] and
     * fileCntHandler are never assigned.
     */
    private final boolean selectable;
    /**
     * Selection flag per position, indexed like fileList; updatedLength replaces it with an
     * all-false array, and checkboxes and checkAll set entries.
     */
    boolean checked[];
    /**
     * chkIdx is the position to preselect and hasChecked says that preselection is still pending;
     * getView applies it the first time it builds that row.
     */
    public int chkIdx = 0;
    public boolean hasChecked = false;
    /**
     * Caps for the counts below, counted over fileList in updatedLength; both stay 0 until it
     * runs, so a tick before that leaves the counts unchanged.
     */
    private int maxFileCnt, maxFolderCnt;
    /**
     * Running number of ticked files and folders, sent as arg1 and arg2 of a what=0 message to
     * fileCntHandler.
     */
    public int fileCheckCnt = 0, folderCheckCnt = 0;
    public Handler fileCntHandler;

    public LocalFileListViewAdapter(Context context, List<File> fileList, boolean bSelectable, boolean hs_chk, int idx, boolean continue_chk) {
        super(context, bSelectable? R.layout.file_list_selectable:R.layout.file_list, fileList);
        selectable = bSelectable;
        this.context = context;
        this.fileList = fileList;
        if(selectable) {
            // Sized to the list as it is now; updatedLength replaces it when the length changes.
            checked = new boolean[fileList.size()];
            hasChecked = hs_chk;
            chkIdx = idx;
            // report the initial selected file / folder count
            fileCntHandler = new LocalStorageBrowser.fileCntHandler();
            // A pending preselection counts as one folder when continue_chk is set and as one file
            // otherwise, e.g. hs_chk=true, continue_chk=false sends arg1=1, arg2=0.
            if(hasChecked) {
                if(continue_chk) {
                    fileCheckCnt = 0;
                    folderCheckCnt = 1;
                } else {
                    fileCheckCnt = 1;
                    folderCheckCnt = 0;
                }
            } else  fileCheckCnt = folderCheckCnt = 0;
            Message m = fileCntHandler.obtainMessage(0, fileCheckCnt, folderCheckCnt);
            fileCntHandler.sendMessage(m);
        }

        // Created here so it binds to the looper of the thread running the constructor; the video
        // threads in getView post to it.
        thumbnailHandler = new ThumbnailHandler();
    }

    // recount the files and folders available for selection
    public void updatedLength(int length) {
        if(selectable) {
            // A new array clears every selection; its size comes from length while the caps below
            // are counted over fileList itself.
            checked = new boolean[length];
            maxFolderCnt = 0;
            maxFileCnt = 0;

            for (int i = 0; i < fileList.size(); i++) {
                // Example: two folders and three files give maxFolderCnt=2 and maxFileCnt=3.
                if (fileList.get(i).isDirectory())  maxFolderCnt++;
                else    maxFileCnt++;
            }
        }
    }

    /**
     * Pairs a video frame with the row's ImageView so ThumbnailHandler knows which view to update;
     * it travels as Message.obj.
     */
    private static class VideoThumbnailInfo {
        private Bitmap bmp;
        private ImageView imageView;

        public VideoThumbnailInfo(Bitmap bmp, ImageView imageView) {
            this.bmp = bmp;
            this.imageView = imageView;
        }

        public Bitmap getBmp() {
            return bmp;
        }

        public ImageView getImageView() {
            return imageView;
        }
    }

    /**
     * Result of buildThumbImage; a null bitmap tells getView to retry with more data or fall back
     * to an icon.
     */
    public static class ThumbnailInfo {
        private Bitmap bmp;
        private boolean findDone;

        public ThumbnailInfo(Bitmap bmp, boolean findDone) {
            this.bmp = bmp;
            this.findDone = findDone;
        }

        public Bitmap getBmp() {
            return bmp;
        }

        public boolean isFindDone() {
            return findDone;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final File entry = fileList.get(position);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new row, so the tag and listener set below belong only to this row.
        View rowView = inflater.inflate(selectable ? R.layout.file_list_selectable : R.layout.file_list, parent, false);
        TextView textView = (TextView) rowView.findViewById(R.id.filename);

        textView.setText(entry.getName());
        TextView textSize = (TextView) rowView.findViewById(R.id.filesize);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.thumb);
        
        if (entry.isDirectory()) {
            imageView.setImageResource(R.drawable.browse_folders);
            textSize.setText("");

            if (selectable && supportFolderUpload) {

            }
        } else {
            // 1048576 bytes make one MB, e.g. 1572864 bytes gives 1.5 and shows "1.5MB"; "#.##"
            // drops trailing zeros, so 2097152 bytes shows "2MB".
            double f = (double) entry.length() / 1048576;   //Byte to MB
            textSize.setText(new DecimalFormat("#.##").format(f) + "MB");
            imageView.setTag(entry);

            boolean supportedType = DXTWiFiSD.isSupportedImageType(entry.getName());
            if (supportedType) {
                boolean jpg = false, bmp = false;
                // Only the text after the last dot counts, and a dot at index 0 means no
                // extension: "a.JPG" sets jpg, while "a.jpeg" and ".jpg" set neither flag and
                // reach the RAW check.
                int j = entry.getName().lastIndexOf(".");
                if (j > 0) {
                    String ext = entry.getName().substring(j + 1);
                    if (ext.equalsIgnoreCase("jpg"))    jpg = true;
                    else if (ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("bmp"))    bmp = true;
                }
                if (jpg) {
                    try {
                        int thumb_width = context.getResources().getInteger(R.integer.thumb_width);
                        int thumb_height = context.getResources().getInteger(R.integer.thumb_height);
                        // analyze the first 512K first, the whole file only if no thumbnail was found
                        int CHECK_BUF_SIZE = 512*1024;
                        // Reads at most 524288 bytes; a 100K file is read whole, which lets
                        // buildThumbImage fall back to decoding the full image, while a 2 MB file
                        // is only scanned in its first 512K.
                        byte[] buf = new byte[Math.min(CHECK_BUF_SIZE, (int) entry.length())];
                        FileInputStream fis = new FileInputStream(entry);
                        fis.read(buf);
                        fis.close();
                        ThumbnailInfo thumbnailInfo = buildThumbImage(entry, buf, thumb_width, thumb_height);
                        if(thumbnailInfo.getBmp() != null)
                            imageView.setImageBitmap(Bitmap.createScaledBitmap(thumbnailInfo.getBmp(), thumb_width, thumb_height, false));
                        else {
                            // Second pass: the partial read gave no usable thumbnail, so the whole
                            // file goes through the same scan, which this time may also decode the
                            // full image.
                            byte[] full_buf = new byte[(int) entry.length()];
                            FileInputStream full_fis = new FileInputStream(entry);
                            full_fis.read(full_buf);
                            full_fis.close();
                            thumbnailInfo = buildThumbImage(entry, full_buf, thumb_width, thumb_height);
                            if(thumbnailInfo.getBmp() != null) {
                                imageView.setImageBitmap(Bitmap.createScaledBitmap(thumbnailInfo.getBmp(), thumb_width, thumb_height, false));
                            } else
                                imageView.setImageResource(R.drawable.browse_btn4);
                        }

                    } catch (Exception ex) {
                        // Any read or decode error leaves the ImageView as the inflated layout set
                        // it.
                        ex.printStackTrace();
                    }
                } else if (bmp) {
                    int thumb_width = context.getResources().getInteger(R.integer.thumb_width);
                    int thumb_height = context.getResources().getInteger(R.integer.thumb_height);
                    // Decodes at full size and then stretches to the fixed thumb size; the aspect
                    // ratio is not kept. A file that does not decode gets the image icon.
                    Bitmap full = BitmapFactory.decodeFile(entry.getAbsolutePath());
                    if (full != null)
                        imageView.setImageBitmap(Bitmap.createScaledBitmap(full, thumb_width, thumb_height, false));
                    else
                        imageView.setImageResource(R.drawable.browse_btn4);
                } else {
                    // A supported image whose extension is none of jpg, png or bmp.
                    if (DXTWiFiSD.isSupportedRAWType(entry.getName())) {
                        imageView.setImageResource(R.drawable.browse_btn_raw);
                    } else
                        imageView.setImageResource(R.drawable.browse_btn4);
                }
            } else if (DXTWiFiSD.isSupportedMusicType(entry.getName())) {
                imageView.setImageResource(R.drawable.browse_btn2);
            } else if (DXTWiFiSD.isSupportedVideoType(entry.getName())) {
                imageView.setImageResource(R.drawable.browse_btn3);
                // Frame extraction runs off the calling thread; the video icon set above stays
                // until ThumbnailHandler swaps in the frame.
                new Thread() {
                    @Override
                    public void run() {
                        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(entry.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
                        VideoThumbnailInfo thumbnailInfo = new VideoThumbnailInfo(bitmap, imageView);
                        Message m = thumbnailHandler.obtainMessage(0, thumbnailInfo);
                        thumbnailHandler.sendMessage(m);
                    }
                }.start();
            } else imageView.setImageResource(R.drawable.browse_btn5);
        }
        if(selectable) {
            CheckBox chk = (CheckBox) rowView.findViewById(R.id.file_selected);
            try {
                // Applies the pending preselection once; clearing hasChecked keeps a later call
                // for the same position from resending the counts.
                if (hasChecked && (chkIdx == position)) {
                    hasChecked = false;
                    checked[position] = true;
                    // report the selected file / folder count
                    Message m = fileCntHandler.obtainMessage(0, fileCheckCnt, folderCheckCnt);
                    fileCntHandler.sendMessage(m);
                }
                // State is restored before the listener is attached, so this setChecked does not
                // change the counts.
                chk.setChecked(checked[position]);
                // The tag carries the position into the listener.
                chk.setTag(position);
                // keep the selected file / folder count up to date
                chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        int i = (Integer) buttonView.getTag();
                        checked[i] = isChecked;
                        if (isChecked) {
                            if (fileList.get(i).isDirectory()) {
                                // Counts are held to 0..max, e.g. with maxFileCnt=3 a fourth tick
                                // on a file keeps fileCheckCnt at 3.
                                if (folderCheckCnt < maxFolderCnt)
                                    folderCheckCnt++;
                            } else {
                                if (fileCheckCnt < maxFileCnt)
                                    fileCheckCnt++;
                            }
                        } else {
                            if (fileList.get(i).isDirectory()) {
                                if (folderCheckCnt != 0)
                                    folderCheckCnt--;
                            } else {
                                if (fileCheckCnt != 0)
                                    fileCheckCnt--;
                            }
                        }

                        // Every toggle reports both counts, even when the clamp left them
                        // unchanged.
                        Message m = fileCntHandler.obtainMessage(0, fileCheckCnt, folderCheckCnt);
                        fileCntHandler.sendMessage(m);
                    }
                });
            } catch (Exception e) {
                // An index outside checked[], for example before updatedLength has sized it, lands
                // here and the row is returned as built so far.
                e.printStackTrace();
            }

        }
        return rowView;
    }
    
    /**
     * Runs on the looper it was created on; a null frame leaves the video icon.
     */
    static class ThumbnailHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                VideoThumbnailInfo thumbnailInfo = (VideoThumbnailInfo) msg.obj;
                ImageView imageView = thumbnailInfo.getImageView();
                Bitmap bmp = thumbnailInfo.getBmp();
                if (bmp != null) {
                    imageView.setImageBitmap(bmp);
                } else {
                    imageView.setImageResource(R.drawable.browse_btn3);
                }
            }
        }
    }

    void checkAll() {
        int i;
        // Counts jump straight to the caps from updatedLength; rows already built keep their
        // checkbox state until getView builds them again.
        fileCheckCnt = maxFileCnt;
        folderCheckCnt = maxFolderCnt;

        for(i=0;i<fileList.size();i++) {
            File file = fileList.get(i);
            checked[i] = true;


            // report the selected file / folder count
            Message m = fileCntHandler.obtainMessage(0, fileCheckCnt, folderCheckCnt);
            fileCntHandler.sendMessage(m);
        }
    }
    /**
     * Receives the VideoThumbnailInfo messages posted by the threads started in getView.
     */
    private Handler thumbnailHandler;

    /**
     * Walks JPEG segments marker by marker until SOS. In an Exif APP1 segment it follows IFD0 to
     * IFD1 and decodes the embedded thumbnail, which is located by tag 0x0201 (offset) and tag
     * 0x0202 (length). Where searchJpgHeaderTag finds no marker the walk ends as at SOS.
     */
    private ThumbnailInfo buildThumbImage(File file, byte[] buf, int width, int height) throws IOException {
        final int mark_SOI = 0xD8;
        final int mark_SOF0 = 0xC0;
        final int mark_SOF2 = 0xC2;
        final int mark_SOS = 0xDA;
        final int mark_APP0 = 0xE0;
        final int mark_APP1 = 0xE1;
        Bitmap bitmap = null;

        DXTdebug.debug_brian("entry!!");

        // offset always points at a marker's first byte; length is the number of bytes held, which
        // may be less than the file size.
        int offset = 0, length = buf.length, headerTag;
        double tag_loop = Math.ceil(file.length()/512d);
        long thumbnailLength = 0;
        // Each step skips the 2-byte marker plus the big-endian length value, which counts its own
        // 2 bytes: an APP1 at offset 2 with length 0x1234 (4660) moves the walk to 2+4660+2=4664.
        for (int period = 0; offset < length; offset += period + 2){
            if ((headerTag = ImageHelper.searchJpgHeaderTag(buf, offset)) < 0){
                break;
            }
            // Marker and length bytes need offset+4 <= length before they are read.
            if (!inRange(offset, 4, length)) {
                break;
            }
            int mark = buf[offset+1]&0xff, len = 0;

            len = ((buf[offset+2]&0xff)<<8) | (buf[offset+3]&0xff);

            switch(mark){
                case mark_SOI:
                    len = 0;    // SOI -> seg_len only 2
                    break;
                case mark_SOS:// "[SOS]",
                    // Setting offset to length ends the loop after this pass, since image data
                    // follows SOS.
                    offset = length;
                    break;
                case mark_APP0://"[APP0]",
                    DXTdebug.debug_brian("JFIF");
                    break;
                case mark_APP1://"[APP1]";
                    // Needs 14 bytes: marker, length, six bytes of Exif header and the four TIFF
                    // bytes checked below.
                    if (!inRange(offset, 14, length)) {
                        break;
                    }
                    if ((buf[offset+4]&0xff)==69 && (buf[offset+5]&0xff)==120 && (buf[offset+6]&0xff)==105 && (buf[offset+7]&0xff)==102) { // "Exif"
                        // tag_offset skips marker, length field and six header bytes; it is the
                        // TIFF header start, from which every Exif offset below is counted.
                        int tag_offset = offset+2+8, intelOrder = 0;
                        if ((buf[tag_offset+0]&0xff)==73 && (buf[tag_offset+1]&0xff)==73 && (buf[tag_offset+2]&0xff)==42 && (buf[tag_offset+3]&0xff)==0)  { // "II*\0"
                            // Intel
                            intelOrder = 1;
                        } else if ((buf[tag_offset+0]&0xff)==77 && (buf[tag_offset+1]&0xff)==77 && (buf[tag_offset+2]&0xff)==0 && (buf[tag_offset+3]&0xff)==42) { // "MM\0*"
                            // Motorola
                            intelOrder = 0;
                        } else {
                            break;
                        }
                        // The segment must end inside buf, and the len bytes copied from
                        // tag_offset must fit too.
                        if(len+offset+2 > length)    break;
                        if (len < 8 || !inRange(tag_offset, len, length))    break;

                        // Copy of the TIFF block so the Exif offsets can index it directly.
                        byte thumbnail_data[] = new byte[len];
                        System.arraycopy(buf, tag_offset, thumbnail_data, 0, len);
                        // byte order for 32-bit (b0..b3) and 16-bit (s0, s1) values
                        int b0, b1, b2, b3, s0, s1;
                        // Index maps put the least significant byte first: for Motorola b0=3, so
                        // bytes 00 00 00 08 read as 8.
                        if (intelOrder == 1) { // Intel
                            b0 = 0; b1 = 1; b2 = 2; b3 = 3;
                            s0 = 0; s1 = 1;
                        } else { // Motorola
                            b0 = 3; b1 = 2; b2 = 1; b3 = 0;
                            s0 = 1; s1 = 0;
                        }

                        // Bytes 4..7 of the TIFF header give the IFD0 offset.
                        int tmpOffset = (thumbnail_data[b0+4]&0xff) | ((thumbnail_data[b1+4]&0xff)<<8) | ((thumbnail_data[b2+4]&0xff)<<16) | ((thumbnail_data[b3+4]&0xff)<<24);
                        DXTdebug.debug_brian("zeroIFDStart:"+tmpOffset);
                        if (!inRange(tmpOffset, 2, len))    break;

                        int cntEntryForIfd0 = (thumbnail_data[tmpOffset+s0]&0xff)|((thumbnail_data[tmpOffset+s1]&0xff)<<8);
                        DXTdebug.debug_brian("zeroIFDCnt:"+cntEntryForIfd0);
                        int zeroIFDLen = 12*cntEntryForIfd0;
                        DXTdebug.debug_brian("zeroIFDLen:"+zeroIFDLen);
                        // IFD0 has a 2-byte count, then 12-byte entries, then a 4-byte link to
                        // IFD1; e.g. IFD0 at 8 with 10 entries puts the link at 8+2+120=130.
                        tmpOffset = tmpOffset + 2 + zeroIFDLen;
                        DXTdebug.debug_brian("zeroIFDLen:"+tmpOffset);
                        if (!inRange(tmpOffset, 4, len))    break;

                        int firstIFDStart =  (thumbnail_data[tmpOffset+b0]&0xff) | ((thumbnail_data[tmpOffset+b1]&0xff)<<8) | ((thumbnail_data[tmpOffset+b2]&0xff)<<16) | ((thumbnail_data[tmpOffset+b3]&0xff)<<24);
                        DXTdebug.debug_brian("firstIFDStart:"+firstIFDStart);
                        // A zero link means there is no IFD1, so this segment has no thumbnail.
                        if (firstIFDStart == 0) {
                            break;
                        }
                        if (!inRange(firstIFDStart, 2, len)) {
                            break;
                        }

                        DXTdebug.debug_brian("firstIFDStart:"+firstIFDStart);

                        // Enter IFD1
                        int cntEntryForIfd1 = (thumbnail_data[firstIFDStart+s0]&0xff)|((thumbnail_data[firstIFDStart+s1]&0xff)<<8);
                        DXTdebug.debug_brian("firstIFDCnt:"+cntEntryForIfd1);
                        int cntIFDTemp = 0;
                        int thumbnailStart = 0;
                        // Tag numbers are read in file byte order; the scan stops at tag 0x0202 or
                        // after the IFD1 entry count, and each entry's value starts 8 bytes in.
                        for (int i=firstIFDStart+2; i + 12 <= thumbnail_data.length; i+=12) {
                            if (((thumbnail_data[i+s0]&0xff)==1) && ((thumbnail_data[i+s1]&0xff)==2)) {
                                DXTdebug.debug_brian("1. i:"+i+", cntIFDTemp:"+cntIFDTemp);
                                thumbnailStart = (thumbnail_data[i+8+b0]&0xff) | ((thumbnail_data[i+8+b1]&0xff)<<8) | ((thumbnail_data[i+8+b2]&0xff)<<16) | ((thumbnail_data[i+8+b3]&0xff)<<24);
                                DXTdebug.debug_brian("1. thumbnailStart:"+thumbnailStart);
                            } else if (((thumbnail_data[i+s0]&0xff)==2) && ((thumbnail_data[i+s1]&0xff)==2)) {
                                DXTdebug.debug_brian("2. i:"+i+", cntIFDTemp:"+cntIFDTemp);
                                int valueOffset = i+8;
                                thumbnailLength = (thumbnail_data[valueOffset+b0]&0xff) | ((thumbnail_data[valueOffset+b1]&0xff)<<8) | ((thumbnail_data[valueOffset+b2]&0xff)<<16) | ((thumbnail_data[valueOffset+b3]&0xff)<<24);
                                DXTdebug.debug_brian("2. thumbnailLength:"+thumbnailLength);
                                break;
                            }
                            ++cntIFDTemp;
                            if (cntEntryForIfd1 == cntIFDTemp)  break;
                        }
                        // Start and length must lie inside the copied block; otherwise the walk
                        // goes on to the next segment.
                        if (thumbnailLength > 0 && thumbnailStart >= 0 && thumbnailStart <= thumbnail_data.length
                                && thumbnailLength <= thumbnail_data.length - thumbnailStart) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            baos.write(thumbnail_data, thumbnailStart, (int) thumbnailLength);
                            // decodeByteArray may return null, in which case getView still tries
                            // the whole file.
                            bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());

                            return new ThumbnailInfo(bitmap, true);
                        };
                    }
                // An APP1 segment that returns no thumbnail falls through to here, and the walk
                // continues.
                case mark_SOF0://"[SOF0],Baseline"
                    break;
                case mark_SOF2://"[SOF2],Progressive"
                    break;
                default:
                    break;

            }

            DXTdebug.debug_brian("mark:"+mark+", len:"+len);
            period = len;
        }

        // The full image is decoded only when buf holds the whole file; for a partial buffer the
        // null bitmap tells getView to read the rest.
        if(buf.length >= file.length()) bitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length);
        return new ThumbnailInfo(bitmap, true);
    }

    private static boolean inRange(int start, int size, int limit) {
        // Written as limit - size so that start + size cannot overflow; e.g. inRange(10,4,14) is
        // true and inRange(11,4,14) is false.
        return start >= 0 && size >= 0 && start <= limit - size;
    }
}
