/*
 * Adapts a FileChannel to SeekableChannel by forwarding reads, writes, position, size, truncate
 * and close to it. It also carries a path and a length fixed at construction. setChannel swaps the
 * underlying channel, and every later call goes to the new one, while path and length stay
 * unchanged. getLength reports the constructor value, which can differ from size(), the channel's
 * current size.
 */
package media.mp4;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class SeekableFileChannel implements SeekableChannel {

    private FileChannel channel;
    private String path;
    private long length;

    public SeekableFileChannel(FileChannel channel, String path, long length) {
        this.channel = channel;
        this.path = path;
        this.length = length;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        return channel.read(dst);
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }

    @Override
    public boolean isOpen() {
        return channel.isOpen();
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        return channel.write(src);
    }

    @Override
    public long position() throws IOException {
        return channel.position();
    }

    @Override
    public SeekableChannel position(long newPosition) throws IOException {
        channel.position(newPosition);
        return this;
    }

    @Override
    public long size() throws IOException {
        return channel.size();
    }

    @Override
    public SeekableChannel truncate(long size) throws IOException {
        channel.truncate(size);
        return this;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public void setChannel(FileChannel channel) {
        this.channel = channel;
    }

    @Override
    public long getLength() {
        return length;
    }
}
