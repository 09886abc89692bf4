/*
 * Shows the PDF cached as tempFile.pdf as a RecyclerView list, with one rendered page bitmap per
 * row. openPDF closes any open document, copies the bundled asset of the same name into the cache
 * if no cached copy exists, and opens it with PdfRenderer. Until openPDF succeeds, the list
 * reports zero items. Each row is inflated from the oegv or default layout according to ThemeUtil,
 * and each bind opens, renders and closes one page.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOverlay;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.activity.PreviewOverlayDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PdfViewer2Adapter extends RecyclerView.Adapter<PdfViewer2Adapter.MyViewHolder> {

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        private View mView;
        public ImageView mImage;

        public MyViewHolder(View v) {
            super(v);
            this.mView = v;

            mImage = (ImageView) v.findViewById(R.id.imageView);
        }
    }

    private Context m_context = null;
    private LayoutInflater mInflater;
    private PdfRenderer mPdfRenderer;
    private int pageCount;
    private ParcelFileDescriptor mFileDescriptor;
    /**
     * When true, each newly created row gets a PreviewOverlayDrawable drawn over its page image.
     */
    private boolean showPreviewText = true;


    public PdfViewer2Adapter(Context context, boolean showPreviewText) {
        this.mPdfRenderer = null;
        this.m_context = context;
        this.showPreviewText = showPreviewText;
        this.mInflater = LayoutInflater.from(context);
        this.pageCount = 0;

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {

        View v;
        if (ThemeUtil.isOegv(m_context)) {
            v = mInflater.inflate(R.layout.activity_oegv_view_pdf2_page, parent, false);
        }
        else {
            v = mInflater.inflate(R.layout.activity_lanrotia_view_pdf2_page, parent, false);
        }

        // ViewOverlay exists only from API 18 (JELLY_BEAN_MR2), so older devices show no overlay
        // even when showPreviewText is set.
        if (showPreviewText && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ViewOverlay overlay = v.findViewById(R.id.imageView).getOverlay();
            String text = m_context.getResources().getString(R.string.text_preview_overlay);
            overlay.add(new PreviewOverlayDrawable(m_context.getApplicationContext(), text));
        }

        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // Rejects positions outside 0..pageCount-1. That covers every position while no PDF is
        // open, since pageCount is 0 then.
        if (position >= pageCount || position < 0) {
            return;
        }

        PdfRenderer.Page mCurrentPage = mPdfRenderer.openPage(position);

        // The bitmap takes the page size in PDF points and uses 4 bytes per pixel. For example, a
        // 612 × 792 page needs 612 × 792 × 4 = 1,938,816 bytes for one row.
        Bitmap bitmap = Bitmap.createBitmap(mCurrentPage.getWidth(), mCurrentPage.getHeight(), Bitmap.Config.ARGB_8888);
        mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

        holder.mImage.setImageBitmap(bitmap);

        // PdfRenderer allows only one open page at a time, so the page must be closed before the
        // next bind opens another.
        mCurrentPage.close();
    }

    @Override
    public int getItemCount() {
        return pageCount;
    }


    /**
     * Returns true once the renderer is open. pageCount changes here without any notify call to
     * the adapter's observers. An IOException from the copy or the open propagates to the caller.
     */
    public boolean openPDF() throws IOException {

        // Closing first releases the renderer and descriptor from any earlier call before new ones
        // overwrite the fields.
        closePDF();

        pageCount = 0;

        File tmpFile = new File(m_context.getCacheDir(), PdfViewer2Adapter.FILENAME);

        // An existing cached file, such as one saved under the same name by MyWebViewClient, is
        // used as is; the asset is read only when none exists.
        if (!tmpFile.exists()) {
            InputStream inputStream = m_context.getAssets().open(PdfViewer2Adapter.FILENAME);
            boolean copied = false;
            try {
                FileOutputStream out = new FileOutputStream(tmpFile);
                try {
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = inputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
                copied = true;
            } finally {
                inputStream.close();
                // A failed copy deletes the partial file, so the next call copies again instead of
                // opening a truncated PDF.
                if (!copied) {
                    tmpFile.delete();
                }
            }
        }

        mFileDescriptor = ParcelFileDescriptor.open(tmpFile, ParcelFileDescriptor.MODE_READ_ONLY);

        if (mFileDescriptor != null) {
            mPdfRenderer = new PdfRenderer(mFileDescriptor);
            if (mPdfRenderer != null) {
                pageCount = mPdfRenderer.getPageCount();
                return true;
            }
        }

        return false;
    }

    /**
     * The renderer is closed before its descriptor, and both fields are set to null, so a second
     * call does nothing.
     */
    public void closePDF() throws IOException {

        if (mPdfRenderer != null) {
            mPdfRenderer.close();
            mPdfRenderer = null;
        }

        if (mFileDescriptor != null) {
            mFileDescriptor.close();
            mFileDescriptor = null;
        }
    }

    /**
     * Name of the cached file and of the asset shown when none is cached (AssetManager takes no
     * leading slash).
     */
    private final static String FILENAME = "tempFile.pdf";
}
