package at.gv.oe.app.testing;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The platform's PDF library behind android.graphics.pdf.PdfRenderer has no native code under
 * Robolectric: this shadow of its PdfProcessor opens a document as it does (page count and page
 * sizes in points, read with PDFBox; anything unreadable refused with an IOException), so that
 * PdfRenderer's pages open. Rendering stays a no-op: pages show blank.
 */
@Implements(value = PdfProcessor.class, isInAndroidSdk = false)
public class ShadowPdfProcessor {
    private List<int[]> sizes = new ArrayList<>();

    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        try {
            sizes = ShadowPdfiumCore.pageSizes(input, params == null ? null : params.getPassword());
        } catch (IOException e) {
            throw new IOException("file not in PDF format or corrupted", e);
        }
    }

    @Implementation
    protected int getNumPages() {
        return sizes.size();
    }

    @Implementation
    protected int getPageWidth(int index) {
        return sizes.get(index)[0];
    }

    @Implementation
    protected int getPageHeight(int index) {
        return sizes.get(index)[1];
    }

    @Implementation
    protected void retainPage(int index) {
    }

    @Implementation
    protected void releasePage(int index) {
    }

    @Implementation
    protected void renderPage(int index, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean forPrinting) {
    }
}
