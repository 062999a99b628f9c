/*
 * Writes the "gmin" box body. It writes FullBox's version and flags word, then graphics mode,
 * three opcolor components and balance as 16-bit values, and finally a 16-bit zero.
 */
package media.mp4;

import java.nio.ByteBuffer;

public class BaseMediaInfoBox extends FullBox {

    private short graphicsMode;
    private short opRed;
    private short opGreen;
    private short opBlue;
    private short balance;

    public static String fourcc() {
        return "gmin";
    }

    public BaseMediaInfoBox(BoxHeader atom) {
        super(atom);
    }

    public BaseMediaInfoBox() {
	    this(new BoxHeader(fourcc()));
    }

    @Override
    protected void writeContent(ByteBuffer out) {
	    super.writeContent(out);
		out.putShort(graphicsMode);
		out.putShort(opRed);
		out.putShort(opGreen);
		out.putShort(opBlue);
		out.putShort(balance);
		out.putShort((short) 0);
    }
}
