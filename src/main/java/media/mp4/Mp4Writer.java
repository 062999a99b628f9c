/*
 * Wraps a file of H.264 packets into an MP4 with one video track. write opens the output, adds a
 * track with timescale 1,000,000, and feeds it each packet with the matching entry of pts. It then
 * adds the avc1 sample entry built from the parameter sets the reader found, and finishes the
 * muxer. The channel is closed even when a step throws. avcConfig is static and replaced on every
 * call, so concurrent writes share it.
 */
package media.mp4;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.jcodec.codecs.h264.io.model.PictureParameterSet;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.MP4Packet;
import org.jcodec.containers.mp4.TrackType;

/***
 * packets -> mp4
 */
public class Mp4Writer {

    private static AvcConfigBox avcConfig;

    public Mp4Writer() {}

    public void write(File srcFile, String file, List<Long> pts) throws IOException {

        // The output is opened by the path in file, with the source file's length passed as the
        // length.
        SeekableFileChannel ch = ChannelOpener.open(file, srcFile.length());
        try {

        Mp4Muxer mp4Muxer = new Mp4Muxer(ch, Brand.MP4);

       SampleSink videoTrack = mp4Muxer.addTrack(TrackType.VIDEO, 1000000);

       writeSamples(videoTrack, srcFile, pts);

        // Finish the MP4 file and close the output channel
        mp4Muxer.finish();
        } finally {
        ch.close();
        }

    }

    /**
     * A mapping stays valid after its RandomAccessFile is closed, as FileChannel.map specifies, so
     * the buffer can be returned.
     */
    private static final MappedByteBuffer mapFile(File file) throws IOException {
        RandomAccessFile raf;
        raf = new RandomAccessFile(file, "rw");
        MappedByteBuffer buf = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, file.length());
        raf.close();
        return buf;
    }

    private static void writeSamples(SampleSink track, File source, List<Long> pts) throws IOException {

            ParameterSetReader rdr = new ParameterSetReader(mapFile(source));

            ArrayList<ByteBuffer> spsList = new ArrayList<ByteBuffer>();
            ArrayList<ByteBuffer> ppsList = new ArrayList<ByteBuffer>();

            Packet packet;
            int i=0;
            while ((packet = rdr.nextPacket()) != null) {

                ByteBuffer data = packet.getData();
                // Detect parameter sets
                H264Utils.collectParameterSets(data, spsList, ppsList);
                H264Utils.unescape(data);
                // pts needs at least one entry per packet; a source with more packets than
                // timestamps makes pts.get throw IndexOutOfBoundsException.
                long currentPts = pts.get(i);
                long duration;
                // Duration is the gap to the next timestamp: pts 0 then 40000 gives 40000, which
                // is 40 ms at this timescale. The last packet has no successor and gets 250000, a
                // quarter second.
                if(pts.size()-1 > i) {
                    duration = pts.get(i+1) - currentPts;
                } else {
                    duration = 250000L;
                }
                // Every sample is marked as a key frame, numbered by its index, and given
                // currentPts as both timestamp and media time, with sample entry 0.
                track.putSample(new MP4Packet(data, currentPts, 1000000L, duration, i, true, null, currentPts, 0));
                i++;
            }
            writeAvcSampleEntry(track, rdr.getSps(), rdr.getPps());
    }

    private static void writeAvcSampleEntry(SampleSink track, SpsNal[] sps, PictureParameterSet[] pps) {

        // Only the first SPS sets the picture size, profile and level, so at least one SPS must be
        // present or sps[0] throws.
        SpsNal spu = sps[0];
        int mbWidth = spu.picWidthMinus1 + 1;
        int mbHeight = H264Utils.getMbHeight(spu);

        // Sizes are counted in 16-pixel macroblocks, hence the shift by 4: 80 macroblocks wide
        // gives 1280 pixels.
        VisualSampleEntry v = Mp4Muxer.createSampleEntry("avc1", new Size(mbWidth << 4, mbHeight << 4), "JCodec");

        avcConfig = new AvcConfigBox(spu.profileIdc, 0, spu.levelIdc, encodeSps(sps), encodePps(pps));
        v.addBox(avcConfig);

        track.addSampleEntry(v);
    }

    private static List<ByteBuffer> encodePps(PictureParameterSet[] pps) {
        List<ByteBuffer> encodedPps = new ArrayList<ByteBuffer>();
        for (PictureParameterSet _pps : pps) {
            // Each set gets its own 1024-byte buffer, so a set larger than that throws
            // BufferOverflowException. flip makes position 0 to limit cover exactly the written
            // bytes. The cast to Buffer calls Buffer.flip, which also exists on runtimes that lack
            // ByteBuffer's covariant override.
            ByteBuffer res = ByteBuffer.allocate(1024);
            _pps.write(res);
            ((Buffer) res).flip();
            encodedPps.add(res);
        }
        return encodedPps;
    }

    /**
     * Same encoding as encodePps, applied to each SPS in order.
     */
    private static List<ByteBuffer> encodeSps(SpsNal[] sps) {
        List<ByteBuffer> encodedSps = new ArrayList<ByteBuffer>();
        for (SpsNal _sps : sps) {
            ByteBuffer res = ByteBuffer.allocate(1024);
            _sps.write(res);
            ((Buffer) res).flip();
            encodedSps.add(res);
        }
        return encodedSps;
    }


}
