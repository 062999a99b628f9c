package media.mp4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.mp4.AvcCBox;
import org.jcodec.common.FileChannelWrapper;
import org.jcodec.common.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.boxes.MovieBox;
import org.jcodec.containers.mp4.boxes.TrakBox;
import org.jcodec.containers.mp4.boxes.VideoSampleEntry;
import org.jcodec.containers.mp4.MP4Util;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class Mp4WriterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesAnnexBStreamAsOneAvcTrackWithOneSamplePerFrame() throws IOException {
        File stream = tmp.newFile("video.h264");
        NIOUtils.writeTo(encodeFrames(32, 32, 3), stream);
        File mp4 = new File(tmp.getRoot(), "video.mp4");

        new Mp4Writer().write(stream, mp4.getPath(), Arrays.asList(0L, 40000L, 80000L));

        MovieBox movie = MP4Util.parseMovie(mp4);
        assertEquals(1, movie.getTracks().length);
        TrakBox track = movie.getTracks()[0];
        assertTrue(track.isVideo());
        assertEquals(3, track.getSampleCount());
        // Two 40 ms gaps, then 250 ms for the last sample.
        assertEquals(330000, track.getMediaDuration());
        VideoSampleEntry entry = (VideoSampleEntry) track.getSampleEntries()[0];
        assertEquals("avc1", entry.getFourcc());
        assertEquals(32, entry.getWidth());
        assertEquals(32, entry.getHeight());
        AvcCBox avcC = H264Utils.parseAVCC(entry);
        assertEquals(1, avcC.getSpsList().size());
        assertEquals(1, avcC.getPpsList().size());
        // The first sample in MP4 form: parameter sets moved out, the IDR slice behind its length.
        FileChannelWrapper in = NIOUtils.readableFileChannel(mp4);
        try {
            ByteBuffer sample = new MP4Demuxer(in).getVideoTrack().nextFrame().getData();
            assertEquals(sample.remaining() - 4, sample.getInt(sample.position()));
            assertEquals(5, sample.get(sample.position() + 4) & 0x1f);
        } finally {
            in.close();
        }
    }

    /** An Annex-B stream: SPS, PPS and an IDR slice, then P slices, from JCodec's encoder. */
    private static ByteBuffer encodeFrames(int width, int height, int count) {
        Picture picture = Picture.create(width, height, ColorSpace.YUV420);
        for (int plane = 0; plane < 3; plane++) {
            int[] data = picture.getPlaneData(plane);
            for (int i = 0; i < data.length; i++) {
                data[i] = (i * 7 + plane * 50) % 256;
            }
        }
        H264Encoder encoder = new H264Encoder();
        ByteBuffer stream = ByteBuffer.allocate(1 << 16);
        for (int frame = 0; frame < count; frame++) {
            stream.put(encoder.encodeFrame(picture, ByteBuffer.allocate(1 << 14), frame == 0, frame * 2));
        }
        stream.flip();
        return stream;
    }
}
