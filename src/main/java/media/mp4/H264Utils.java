package media.mp4;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * H.264 helpers of the MP4 writer; hand on to JCodec's H264Utils.
 */
public final class H264Utils {
    private H264Utils() {}

    /** Moves the SPS and PPS NAL units of an Annex-B frame into the two lists. */
    public static void collectParameterSets(ByteBuffer frame, List<ByteBuffer> spsList, List<ByteBuffer> ppsList) {
        org.jcodec.codecs.h264.H264Utils.wipePS(frame, spsList, ppsList);
    }

    /** Turns an Annex-B frame into an MP4 sample in place: each start code becomes its NAL unit's 4-byte length. */
    public static void unescape(ByteBuffer frame) {
        org.jcodec.codecs.h264.H264Utils.encodeMOVPacket(frame);
    }

    /** The picture height in macroblocks, counting both fields of a field-coded stream. */
    public static int getMbHeight(SpsNal sps) {
        return org.jcodec.codecs.h264.H264Utils.getPicHeightInMbs(sps.sps);
    }
}
