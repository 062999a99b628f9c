package media.mp4;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Opens the output file of a muxer, created or emptied, for reading and writing.
 */
public final class ChannelOpener {
    private ChannelOpener() {}

    public static SeekableFileChannel open(String path, long length) throws IOException {
        FileChannel channel = FileChannel.open(Paths.get(path), StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.READ, StandardOpenOption.WRITE);
        return new SeekableFileChannel(channel, path, length);
    }
}
