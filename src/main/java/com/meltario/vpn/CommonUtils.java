package com.meltario.vpn;

import android.os.ParcelFileDescriptor;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;

/**
 * Utilities that are associated only with VPN functions.
 *
 */
public class CommonUtils{
    /**
     * Second precision with no zone marker in the text; the zone is fixed to GMT below.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    static {
        // Set once in the static initializer so that every nowTimestamp result is GMT, whatever
        // the device zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private static final String logTag = LogTags.formatMessage(LogTags.LogModule.VPN_LIB, "Utils");

    public static Charset utf8Charset = Charset.forName("UTF-8");
    public static CharsetEncoder utf8Encoder = utf8Charset.newEncoder();
    public static CharsetDecoder utf8Decoder = utf8Charset.newDecoder();

    /**
     * Get the current timestamp with the correct format.
     * @return current timestamp.
     */
    public static String nowTimestamp(){
        synchronized (dateFormat) {
            return dateFormat.format(new Date());
        }
    }

    /**
     * quietly close an IO stream.
     *
     * @param closeable stream.
     * @return whether the close call was successful.
     */
    public static boolean closeQuietly(Closeable closeable){
        // A null argument counts as a successful close.
        if(null!= closeable){
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Quietly close a socket channel.
     *
     * @param socketChannel to be closed.
     * @return whether the close call was successful.
     */
    public static boolean closeSocketQuietly(SocketChannel socketChannel){
        if(null!= socketChannel){
            try {
                socketChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Quietly close a parcelfile descriptor.
     *
     * @param pfd the ParcelFileDescriptor to be closed
     * @return whether the close call was successful.
     */
    public static boolean closeDescriptorQuietly(ParcelFileDescriptor pfd){
        if(null != pfd){
            try{
                pfd.close();
            } catch(IOException e){
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * get an unsigned short integer in java format.
     * @param data bytebuffer to deserialize from
     * @return unsigned short in java int format.
     */
    public static int readUnsignedShort(ByteBuffer data){
        // Reads two bytes in the buffer's byte order and advances the position by 2. The mask
        // undoes sign extension: bytes 0xFF 0xFE read as short -2 and return 65534.
        return (int)data.getShort() & 0xFFFF;
    }

    /**
     * Get the current timestamp in the format of the server.
     *
     * @param isUtc is the time in UTC.
     * @return Timestamp String
     */
    public static String getCurrentTime(boolean isUtc){
        // A new formatter is built per call. XXX writes the zone's offset, which is "Z" in UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ENGLISH);
        if(isUtc) {
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            FileLogger.logInfo(logTag, "getCurrentTime: Current time zone = UTC");
        }
        else {
            Calendar calendar = Calendar.getInstance();
            TimeZone currentTimeZone = calendar.getTimeZone();
            sdf.setTimeZone(currentTimeZone);
            FileLogger.logInfo(logTag, "getCurrentTime: Current time zone = "
                    + currentTimeZone.getDisplayName());
        }
        String reportDate = sdf.format(new Date());
        FileLogger.logInfo(logTag, "getCurrentTime: Current time = " + reportDate);
        return reportDate;
    }
}
