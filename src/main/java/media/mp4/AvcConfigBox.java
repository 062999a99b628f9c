package media.mp4;

import org.jcodec.codecs.h264.mp4.AvcCBox;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * The H.264 decoder configuration ("avcC"): profile, compatibility, level and the parameter sets.
 * Samples carry 4-byte NAL unit lengths, as H264Utils.unescape writes them.
 */
public class AvcConfigBox extends AvcCBox {
    public AvcConfigBox(int profile, int profileCompat, int level, List<ByteBuffer> spsList, List<ByteBuffer> ppsList) {
        super(profile, profileCompat, level, 4, spsList, ppsList);
    }
}
