/*
 * Routes every resource load in the WebView through LanroTiaClient and reacts to what comes back.
 * Navigation goes one of two ways. When openLinksExternal is set, it leaves the app through an
 * ACTION_VIEW intent; otherwise it stays in the WebView and shows the progress bar, which
 * onPageFinished hides again. A PDF response hides the bar. On Lollipop and later, the PDF is
 * copied to the cache as tempFile.pdf, the same file name PdfViewer2Adapter renders, and then
 * activity.showPdf gets the URL. Older devices, or a failed save, get an HTML message instead.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.activity.ViewData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends every resource load through LanroTiaClient, shows and hides the progress bar, and turns PDF
 * responses into a cached file that the activity displays.
 */
public class MyWebViewClient extends WebViewClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(MyWebViewClient.class);
    private ProgressBar progressBar;
    private String noPdfViewOnOldAndroid;
    private String canNotSavePdf;
    /**
     * Read on every navigation; when true, links open outside the app and the WebView never loads
     * them itself.
     */
    public boolean openLinksExternal;
    /**
     * Cleared by the first processRequest call, so enableCloseOnResume runs only once per client
     * instance.
     */
    private boolean firstRequest = true;
    private ViewData activity;

    private static final String CHARSET_UTF8 = "UTF-8";

    public MyWebViewClient(ViewData activity, ProgressBar progressBar) {
        this.progressBar = progressBar;
        this.activity = activity;
        // Both messages are read once here and later used as UTF-8 HTML bodies that replace a PDF
        // response.
        noPdfViewOnOldAndroid = activity.getString(R.string.html_no_pdf_old_android);
        canNotSavePdf = activity.getString(R.string.html_no_pdf_save_error);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The progress bar is a view, so its visibility changes go through runOnUiThread. The
        // intercept callbacks run on a WebView background thread, not the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        super.onPageFinished(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Both overloads funnel into processRequest, so older and newer WebView versions are
        // treated the same way.
        return processRequest(Uri.parse(url));
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return processRequest(request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true tells the WebView the URL was handled and must not be loaded. Returning
        // false lets it load while the bar shows progress.
        if (openLinksExternal) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            return true;
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            });
            return false;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (openLinksExternal) {
            Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            return true;
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            });
            return false;
        }
    }

    /**
     * The order matters. The first-request enable runs before the logo check, so if the very first
     * request is for the logo, close-on-resume ends up disabled.
     */
    private WebResourceResponse processRequest(Uri request) {
        if (firstRequest) {
            firstRequest = false;
            activity.enableCloseOnResume();
        }
        String invalidPreviewMessage = activity.getString(R.string.html_no_preview);

        // Only URLs whose full text ends with this name match; one with a query string after the
        // name does not.
        if (request.toString().endsWith("logo_handysig.png")) {
            activity.disableCloseOnResume();
        }

        // Every request's response comes from LanroTiaClient. getMimeType is called on it below, so
        // it must be non-null.
        WebResourceResponse response = LanroTiaClient.getInstance().processRequest(request, invalidPreviewMessage);

        // Only a MIME type of exactly "application/pdf" is handled here. Any other type, or none,
        // is passed back to the WebView unchanged.
        if (response.getMimeType() != null) {
            if (response.getMimeType().equals("application/pdf")) {

                if (progressBar != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        // The text is encoded as UTF-8 and the response declares the same charset,
                        // so the WebView decodes the message with the encoding it was written in.
                        InputStream errorStream = new ByteArrayInputStream(noPdfViewOnOldAndroid.getBytes(CHARSET_UTF8));
                        response = new WebResourceResponse("text/html", CHARSET_UTF8, errorStream);
                    } catch (UnsupportedEncodingException e) {
                        LOGGER.error("Exception in processRequest", e);
                    }
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On success, showPdf is called and the response from LanroTiaClient is still
                    // returned. On failure, that response is replaced by the save-error page.
                    if (savePdfToTempDir(response.getData())) {
                        activity.showPdf(request.toString());
                    }
                    else {
                        try {
                            InputStream errorStream = new ByteArrayInputStream(canNotSavePdf.getBytes(CHARSET_UTF8));
                            response = new WebResourceResponse("text/html", CHARSET_UTF8, errorStream);
                        } catch (UnsupportedEncodingException e) {
                            LOGGER.error("Exception in processRequest", e);
                        }
                    }
                }
            }
        }
        return response;
    }

    /**
     * Reads the whole stream into memory in 16 KiB chunks, then writes it to tempFile.pdf in the
     * cache directory, replacing any earlier copy. It returns false, after logging, if either the
     * read or the write throws.
     */
    private boolean savePdfToTempDir(InputStream input) {

        byte[] data;

        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] b = new byte[1024 * 16];
            int bytesRead;

            while ((bytesRead = input.read(b, 0, b.length)) != -1) {
                buffer.write(b, 0, bytesRead);
            }
            buffer.flush();
            data = buffer.toByteArray();
        } catch (Exception e) {
            LOGGER.error("Exception in savePdfToTempDir", e);
            return false;
        }

        File outputFile = new File(activity.getCacheDir() + "/tempFile.pdf");
        outputFile.setWritable(true);
        outputFile.setReadable(true);

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
            try {
                fileOutputStream.write(data);
            } finally {
                // Closing in finally releases the file handle even when write throws; the outer
                // catch then turns the failure into false.
                fileOutputStream.close();
            }
        } catch (Exception e) {
            LOGGER.error("Exception in savePdfToTempDir", e);
            return false;
        }

        return true;
    }
}
