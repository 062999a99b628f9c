package media.mp4;

import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.TrackType;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.io.IOException;

/**
 * Writes an MP4 file through a channel; hands on to JCodec's MP4Muxer. finish() writes the movie
 * header after the samples.
 */
public class Mp4Muxer {
    private final MP4Muxer muxer;

    public Mp4Muxer(SeekableChannel out, Brand brand) throws IOException {
        muxer = new MP4Muxer(out, brand);
    }

    public SampleSink addTrack(TrackType type, int timescale) {
        return new SampleSink(muxer.addTrack(type, timescale));
    }

    public static VisualSampleEntry createSampleEntry(String fourcc, Size size, String encoderName) {
        return new VisualSampleEntry(MP4Muxer.videoSampleEntry(fourcc, size, encoderName));
    }

    public void finish() throws IOException {
        muxer.writeHeader();
    }
}
