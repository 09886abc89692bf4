package at.telrozo.signaturelibrary.SecurityLayer.Utils;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Byte-range helpers for SL2.0 signing. A byte range {a, b, c, d} is the PDF's signed part: the
 * bytes a..a+b-1 and c..c+d-1; between them (b..c-1) lies the signature value.
 */
public class SL20Utils {

    private static final Pattern BYTE_RANGE =
            Pattern.compile("/ByteRange\\s*\\[\\s*(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s*]");

    /**
     * The last /ByteRange of the PDF (the newest signature's), or null when there is none.
     */
    public static int[] extractSignatureByteRange(byte[] pdf) {
        Matcher matcher = BYTE_RANGE.matcher(new String(pdf, StandardCharsets.ISO_8859_1));
        int[] range = null;
        while (matcher.find()) {
            range = new int[4];
            for (int i = 0; i < 4; i++) {
                range[i] = Integer.parseInt(matcher.group(i + 1));
            }
        }
        return range;
    }

    /**
     * The bytes left out of the byte range as pairs of first and last offset (both included):
     * {a, b, c, d} gives {a+b, c-1}.
     */
    public static int[] buildExcludeRange(int[] byteRange) {
        return new int[]{byteRange[0] + byteRange[1], byteRange[2] - 1};
    }

    /**
     * The whole document from its signed part (the two ranges one after the other, as the signer
     * is handed them), the signature's place filled with zeros.
     */
    public static byte[] blackOutSignature(byte[] pdf, int[] byteRange) {
        byte[] document = new byte[byteRange[2] + byteRange[3]];
        System.arraycopy(pdf, 0, document, byteRange[0], byteRange[1]);
        System.arraycopy(pdf, byteRange[1], document, byteRange[2], byteRange[3]);
        return document;
    }
}
