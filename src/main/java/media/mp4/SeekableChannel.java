package media.mp4;

import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * A file channel that can be positioned, knows its path and length, and is a JCodec
 * SeekableByteChannel, so the muxer writes through it.
 */
public interface SeekableChannel extends org.jcodec.common.SeekableByteChannel {
    @Override
    long position() throws IOException;

    @Override
    SeekableChannel position(long newPosition) throws IOException;

    String getPath();

    void setChannel(FileChannel channel);

    long getLength();
}
