/*
 * Static helpers for the signing flow, grouped around three jobs. Strings are round-tripped
 * through windows-1252 to decide whether they can enter the PDF unchanged. PDF documents are
 * inspected with PDFBox: signature fields are counted and numbered, and encryption and owner
 * permission are checked. Signature images are loaded and measured from a path or from raw data,
 * and rendered page bitmaps are scanned to find where drawn content starts. The methods share no
 * state besides the static signatoryName field and can be called in any order.
 */
package at.telrozo.signaturelibrary.Utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ParcelFileDescriptor;

import at.telrozo.signaturelibrary.Activity.Renderer;
import at.telrozo.signaturelibrary.Positioning.ISettings;
import at.telrozo.signaturelibrary.Utils.exceptions.SignException;

import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.io.IOUtils;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDSignatureField;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Utils {

    public static String signatoryName = "";

    /**
     * The encoder replaces characters outside windows-1252, and convertStringToPDFFormat relies on
     * that to detect them.
     */
    public static byte[] applyWinAnsiEncoding(String content)
            throws UnsupportedEncodingException
    {
        return content.getBytes("windows-1252");
    }

    /**
     * Counts only signature fields that already carry a signature value; empty signature fields
     * are not counted.
     */
    static public int checkExistingSignatures(PDDocument doc) throws IOException {
        int sigCount = 0;
        List<PDSignatureField> signatureFields = doc.getSignatureFields();
        for (PDSignatureField singatureField : signatureFields) {
            if (singatureField.getSignature() != null) {
                sigCount++;
            }
        }
        return sigCount;
    }

    /**
     * Never returns true. An encrypted document throws error.pdf.sign.21, and one without owner
     * permission throws error.pdf.sign.22. Encryption is checked first, so an encrypted file
     * reports 21 even when permission is also missing.
     */
    public static boolean checkPDFNotPermited(PDDocument doc) throws SignException {

        AccessPermission permission = doc.getCurrentAccessPermission();
        if (doc.isEncrypted()) {
            throw new SignException("error.pdf.sign.21");
        }
        if(!permission.isOwnerPermission()){
            throw new SignException("error.pdf.sign.22");
        }
        return false;
    }
    /**
     * Null comes back unchanged. "Müller" survives the windows-1252 round trip and is returned as
     * is. "Łukasz" decodes as "?ukasz", fails the comparison and is URL-encoded as "%C5%81ukasz";
     * in that branch spaces also become plus signs.
     */
    public static String convertStringToPDFFormat(String input)
            throws UnsupportedEncodingException {
        if (input == null) {
            return input;
        }
        byte[] winAnsiEncodedInput = Utils.applyWinAnsiEncoding(input);
        String winAnsiDecodedInput = unapplyWinAnsiEncoding(winAnsiEncodedInput);

        boolean isWinEncodingPossible = input.equals(winAnsiDecodedInput);
        if (isWinEncodingPossible) {
            return input;
        } else {
            return URLEncoder.encode(input, "UTF-8");
        }
    }

    /**
     * Returns one more than the highest numeric suffix among Sig fields whose name starts with
     * name. With fields Sig1 and Sig3 and name "Sig" the result is 4; with no AcroForm or no match
     * it is 1. If the rest of a matching name is not an integer, Integer.parseInt throws
     * NumberFormatException out of the method.
     */
    public static int countSignatures(PDDocument document, String name) {

        COSDictionary trailer = document.getDocument().getTrailer();
        COSDictionary root = (COSDictionary) trailer
                .getDictionaryObject(COSName.ROOT);
        COSDictionary acroForm = (COSDictionary) root
                .getDictionaryObject(COSName.ACRO_FORM);
        if (acroForm == null) {
            return 1;
        }
        COSArray fields = (COSArray) acroForm
                .getDictionaryObject(COSName.FIELDS);
        int i = 0;
        for (int x = 0; x < fields.size(); x++) {
            COSDictionary field = (COSDictionary) fields.getObject(x);
            if ("Sig".equals(field.getNameAsString("FT"))) {
                String fieldName = field.getString(COSName.T);
                if (fieldName != null) {
                    try {

                        if (fieldName.startsWith(name)) {
                            int signatureIndex = Integer.parseInt(fieldName
                                    .replace(name, ""));
                            if (signatureIndex > i) {
                                i = signatureIndex;
                            }

                        }

                    } finally {
                    }
                }
            }
        }
        return i + 1;
    }


    /**
     * Samples the points five pixels in from each corner and returns the colour seen most often
     * among them. A colour shared by two corners gets count 2 because all zeroing puts run before
     * any increment. On a tie, HashMap iteration order picks the winner. The bitmap must be at
     * least six pixels wide and tall.
     */
    public static int determineBackgroundColor(Bitmap bitmap) {
        Map<Integer, Integer> frequencyMap = new HashMap<>();
        int topleft = bitmap.getPixel(5, 5);
        int topright = bitmap.getPixel(bitmap.getWidth() - 5, 5);
        int bottomleft = bitmap.getPixel(5, bitmap.getHeight() - 5);
        int bottomright = bitmap.getPixel(bitmap.getWidth() - 5,
                bitmap.getHeight() - 5);
        frequencyMap.put(topleft, 0);
        frequencyMap.put(topright, 0);
        frequencyMap.put(bottomleft, 0);
        frequencyMap.put(bottomright, 0);
        frequencyMap.put(topleft, frequencyMap.get(topleft) + 1);
        frequencyMap.put(topright, frequencyMap.get(topright) + 1);
        frequencyMap.put(bottomleft, frequencyMap.get(bottomleft) + 1);
        frequencyMap.put(bottomright, frequencyMap.get(bottomright) + 1);
        int highestFrequency = 0;
        int highestFrequencyKey = -1;
        for (int key : frequencyMap.keySet()) {
            if (frequencyMap.get(key) > highestFrequency) {
                highestFrequency = frequencyMap.get(key);
                highestFrequencyKey = key;
            }
        }
        return highestFrequencyKey;
    }


    /**
     * The stream is closed even when decoding fails, and BitmapFactory returns null rather than
     * throwing for data it cannot decode.
     */
    public static Bitmap getBitmapFromAsset( final Context context, String assetPath) throws IOException {
        AssetManager assetManager = context.getAssets();
        InputStream is = null;
        is = assetManager.open(assetPath);
        try {
            return BitmapFactory.decodeStream(is);
        } finally {
            is.close();
        }
    }

    public static Bitmap getImage(Context context) throws IOException {
        return Utils.getBitmapFromAsset(context, "img/logo.png");
    }
    /**
     * With inJustDecodeBounds set, only the bounds and MIME type are filled and no pixel memory is
     * allocated; the stream is read but not closed.
     */
    public static BitmapFactory.Options getImageDimensions(InputStream imageInputStream) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(imageInputStream, null, options);
        return options;
    }
    /**
     * A relative path such as "sig.png" is resolved as the working directory plus separator plus
     * "sig.png"; a missing file throws error.pdf.sign.23.
     */
    public static File getImageFile(String imageData,
                                     ISettings settings) throws SignException {
        File file = new File(imageData);
        if (!file.isAbsolute()) {
            file = new File(settings.getWorkingDirectory()
                    + File.separator + imageData);
        }
        if (!file.exists()) {
            throw new SignException("error.pdf.sign.23");
        }
        return file;
    }
    /**
     * When no file is found, imageData itself is taken as the image bytes in the platform default
     * charset, so a missing path gives a stream over the path text instead of an error.
     */
    public static InputStream getImageInputStream(String imageData,
                                                   ISettings settings) throws SignException, IOException {
        InputStream  imageInputStream = null;
        try {
            File file = null;
            try {
                file = getImageFile(imageData, settings);
                if (!file.exists()) {
                    throw new SignException("error.pdf.sign.20");
                }
                imageInputStream = new FileInputStream(file);
            } catch (SignException ex) {

                imageInputStream = new ByteArrayInputStream(
                        imageData.getBytes());
            } catch (IOException ex) {

                imageInputStream = new ByteArrayInputStream(
                        imageData.getBytes());
            }
        } finally {
        }
        return imageInputStream;
    }
    /**
     * The stream is closed on both paths, and a decode failure is wrapped in a SignException with
     * error.pdf.sign.19, keeping the original as its cause.
     */
    public static BitmapFactory.Options getImageDimensions(String imageData,
                                                           ISettings settings) throws SignException, IOException {
        BitmapFactory.Options dimensions;
        InputStream imageInputStream;

            imageInputStream = getImageInputStream(imageData, settings);
            try {
                dimensions = getImageDimensions(imageInputStream);
            } catch (Throwable t) {
                try {
                    throw new SignException("error.pdf.sign.19", t);
                } finally {
                    IOUtils.closeQuietly(imageInputStream);
                }
            }
            IOUtils.closeQuietly(imageInputStream);


        return dimensions;
    }
    /**
     * Renders page n, then scans rows upward from height - 1 - maxHeight and returns the first row
     * with any pixel that differs from the corner-derived background. For a 1000-pixel page and
     * maxHeight 200 the scan starts at row 799; if row 650 is the first with content, 650 is
     * returned. If no row differs, the start row is returned, and it is negative once maxHeight
     * reaches the page height.
     */
    public static float getMaxYPosition(int n, float maxHeight,
                                        ParcelFileDescriptor descriptor) throws SignException {
        Renderer renderer = new Renderer(descriptor);
        Bitmap bitmap = renderer.getPdfpage(n);
        renderer.close();
        int bottomBorder = bitmap.getHeight() - 1 - (int) maxHeight;
        int topBorder = bitmap.getHeight() - 1 - (int) maxHeight;
        int backgroundColor = determineBackgroundColor(bitmap);
        for (int y = topBorder; y >= 0; y--) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int color = bitmap.getPixel(x, y);
                if (color != backgroundColor) {
                    // Row with data found.
                    bottomBorder = y;
                    // Setting y to 0 lets the outer loop's y-- end it once the break leaves the
                    // inner loop.
                    y = 0;
                    break;
                }
            }
        }
        return bottomBorder;
    }

    /**
     * Copies in 4096-byte chunks until read returns -1, then closes the given stream, so callers
     * cannot reuse it. An empty stream yields an empty array.
     */
    public static byte[] inputStreamToByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int bufferTail;
        while ((bufferTail = in.read(buffer)) != -1) {
            bos.write(buffer, 0, bufferTail);
        }
        in.close();
        bos.close();
        return bos.toByteArray();
    }

    public static Bitmap removeAlphaChannel(Bitmap bitmap) {
        Bitmap bmOut = null;

        bmOut = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if(bmOut.hasAlpha() == true) {
            for(int y = 0; y < bmOut.getHeight(); y++) {
                for(int x = 0; x < bmOut.getWidth(); x++) {
                    int checknow = bmOut.getPixel(x,y);
                    // The packed colour is compared as a signed int, and 0xFF000000 is negative.
                    // Only pixels with alpha 0x80 to 0xFE fall below it and become opaque black;
                    // opaque pixels and those with alpha below 0x80 keep their value.
                    if(checknow < 0xFF000000){
                        bmOut.setPixel(x,y, 0xFF000000);
                    }
                }
            }
        }
        return bmOut;
    }

    public static String unapplyWinAnsiEncoding(byte[] winAnsiEncodedInput)
            throws UnsupportedEncodingException {
        return new String(winAnsiEncodedInput, "windows-1252");
    }
}
