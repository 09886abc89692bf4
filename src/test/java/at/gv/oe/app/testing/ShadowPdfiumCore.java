package at.gv.oe.app.testing;

import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfPasswordException;
import com.shockwave.pdfium.PdfiumCore;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * pdfium's native library can't load under Robolectric: this shadow opens a document as pdfium
 * does (its page count and page sizes in points, read with PDFBox; a password-protected one
 * refused with PdfPasswordException, anything else unreadable with pdfium's message), so that
 * pages show. Rendering stays a no-op: pages show blank.
 */
@Implements(PdfiumCore.class)
public class ShadowPdfiumCore {
    private static final Map<PdfDocument, List<int[]>> PAGES = Collections.synchronizedMap(new WeakHashMap<>());

    @Implementation
    protected PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        List<int[]> sizes;
        try {
            sizes = pageSizes(fd, password);
        } catch (InvalidPasswordException e) {
            throw new PdfPasswordException("Password required or incorrect password.");
        } catch (IOException e) {
            throw new IOException("cannot create document: File not in PDF format or corrupted.");
        }
        try {
            Constructor<PdfDocument> constructor = PdfDocument.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            PdfDocument document = constructor.newInstance();
            Field descriptor = PdfDocument.class.getDeclaredField("parcelFileDescriptor");
            descriptor.setAccessible(true);
            descriptor.set(document, fd);
            PAGES.put(document, sizes);
            return document;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The document's page sizes in points (its crop boxes), read with PDFBox. */
    static List<int[]> pageSizes(ParcelFileDescriptor fd, String password) throws IOException {
        List<int[]> sizes = new ArrayList<>();
        try (PDDocument pdf = PDDocument.load(new FileInputStream(fd.getFileDescriptor()), password == null ? "" : password)) {
            for (PDPage page : pdf.getPages()) {
                sizes.add(new int[]{(int) page.getCropBox().getWidth(), (int) page.getCropBox().getHeight()});
            }
        }
        return sizes;
    }

    @Implementation
    protected int getPageCount(PdfDocument document) {
        return PAGES.get(document).size();
    }

    @Implementation
    protected int getPageWidthPoint(PdfDocument document, int index) {
        return PAGES.get(document).get(index)[0];
    }

    @Implementation
    protected int getPageHeightPoint(PdfDocument document, int index) {
        return PAGES.get(document).get(index)[1];
    }
}
