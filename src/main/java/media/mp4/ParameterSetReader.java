package media.mp4;

import org.jcodec.codecs.h264.MappedH264ES;
import org.jcodec.codecs.h264.io.model.PictureParameterSet;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.Packet;

import java.nio.ByteBuffer;

/**
 * Reads an Annex-B H.264 stream one frame at a time and keeps the parameter sets it meets; hands
 * on to JCodec's MappedH264ES.
 */
public class ParameterSetReader {
    private final MappedH264ES stream;

    public ParameterSetReader(ByteBuffer stream) {
        this.stream = new MappedH264ES(stream);
    }

    /** The next frame, or null at the end of the stream. */
    public Packet nextPacket() {
        return stream.nextFrame();
    }

    public SpsNal[] getSps() {
        SeqParameterSet[] read = stream.getSps();
        SpsNal[] result = new SpsNal[read.length];
        for (int i = 0; i < read.length; i++) {
            result[i] = new SpsNal(read[i]);
        }
        return result;
    }

    public PictureParameterSet[] getPps() {
        return stream.getPps();
    }
}
