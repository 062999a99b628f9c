package media.mp4;

import org.jcodec.containers.mp4.MP4Packet;
import org.jcodec.containers.mp4.muxer.FramesMP4MuxerTrack;

import java.io.IOException;

/**
 * One track of an Mp4Muxer: takes its samples and sample entries; hands on to JCodec's track.
 */
public class SampleSink {
    private final FramesMP4MuxerTrack track;

    SampleSink(FramesMP4MuxerTrack track) {
        this.track = track;
    }

    public void putSample(MP4Packet sample) throws IOException {
        track.addFrame(sample);
    }

    public void addSampleEntry(VisualSampleEntry entry) {
        track.addSampleEntry(entry.getEntry());
    }
}
