/*
 * Writes the "ftyp" body: the major brand as four bytes, the minor version as a 32-bit int, then
 * each compatible brand as four bytes in iteration order.
 */
package media.mp4;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.LinkedList;

public class FileTypeBox extends Box {
    private String majorBrand;
    private int minorVersion;
    private Collection<String> compatibleBrands = new LinkedList<String>();

    public FileTypeBox(String majorBrand, int minorVersion, Collection<String> compatibleBrands) {
        super(new BoxHeader(fourcc()));
        this.majorBrand = majorBrand;
        this.minorVersion = minorVersion;
        // The caller's collection replaces the LinkedList default and is read at write time, so
        // later changes to it show up in the output.
        this.compatibleBrands = compatibleBrands;
    }

    public static String fourcc() {
        return "ftyp";
    }

    @Override
    public void writeContent(ByteBuffer out) {
        out.put(FourCC.toBytes(majorBrand));
        out.putInt(minorVersion);
        for (String brand : compatibleBrands) {
            out.put(FourCC.toBytes(brand));
        }
    }
}
