package media.mp4;

import org.jcodec.codecs.h264.io.model.SeqParameterSet;

import java.nio.ByteBuffer;

/**
 * A parsed H.264 sequence parameter set: the picture width in macroblocks less one, profile and
 * level; hands on to JCodec's SeqParameterSet.
 */
public class SpsNal {
    public final int picWidthMinus1;
    public final int profileIdc;
    public final int levelIdc;
    final SeqParameterSet sps;

    SpsNal(SeqParameterSet sps) {
        this.sps = sps;
        this.picWidthMinus1 = sps.pic_width_in_mbs_minus1;
        this.profileIdc = sps.profile_idc;
        this.levelIdc = sps.level_idc;
    }

    public void write(ByteBuffer out) {
        sps.write(out);
    }
}
