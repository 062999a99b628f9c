package media.mp4;

import org.jcodec.containers.mp4.boxes.VideoSampleEntry;

/**
 * The sample entry of a video track (codec, picture size), to which codec boxes are added; hands
 * on to JCodec's VideoSampleEntry.
 */
public class VisualSampleEntry {
    private final VideoSampleEntry entry;

    VisualSampleEntry(VideoSampleEntry entry) {
        this.entry = entry;
    }

    public void addBox(org.jcodec.containers.mp4.boxes.Box box) {
        entry.add(box);
    }

    VideoSampleEntry getEntry() {
        return entry;
    }
}
