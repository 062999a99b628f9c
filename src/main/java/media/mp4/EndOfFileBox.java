/*
 * An "enof" data box, built either empty or with a size and offset passed through to DataBox.
 */
package media.mp4;

public class EndOfFileBox extends DataBox {

    public static String fourcc() {
        return "enof";
    }

    public EndOfFileBox() {
        super(new BoxHeader(fourcc()));
    }

    public EndOfFileBox(int size, int offset) {
        super(new BoxHeader(fourcc()), size, offset);
    }
}
