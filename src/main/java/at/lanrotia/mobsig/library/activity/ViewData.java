/*
 * Shows the page at an intent-supplied URL in a WebView, styled by one of two themes. It can add a
 * diagonal preview overlay and a control that opens the same URL in an external app. onCreate
 * reads every option from the intent extras, picks the layout and title, and configures the
 * WebView. Loading is deferred to the first onResume and happens once, guarded by dataLoaded.
 * enableCloseOnResume makes the next resume return an OK result through RoutingUtil, and showPdf
 * passes the same display options on to PdfViewer2.
 */
package at.lanrotia.mobsig.library.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewOverlay;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.util.MyWebViewClient;
import at.lanrotia.mobsig.library.util.RoutingUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Show data in WebView <code>ViewData</code>. Open data with external viewer.
 * START with Intent:
 * <code>Intent viewIntent = new Intent(getApplicationContext(), ViewData.class);
 * viewIntent.putExtra(ViewData.WEB_DATA_URL, URL);
 * startActivityForResult(viewIntent, ...);</code>
 */
public class ViewData extends BaseAppCompatActivity {

    private static final Logger LOGGER = LoggerFactory.getLogger(ViewData.class);

    private WebView myWebView = null;
    private String webDataUrl;

    public static final String WEB_DATA_URL = "WebDataUrl";
    public static final String SHOW_PREVIEW_TEXT = "ShowPreviewText";
    public static final String SHOW_EXTERN = "ShowExternButton";
    public static final String TAG_EID_CONTRACT_DESIGN = "EidContractDesign";
    public static final String OPEN_LINKS_EXTERNAL = "OpenLinksExternal";

    public static final String TAG_TITLE = "title";

    /**
     * Set after the first loadUrl, so later resumes (for example after returning from the external
     * viewer) do not reload the page.
     */
    private boolean dataLoaded = false;

    /**
     * While true, every onResume returns OK through RoutingUtil. It is toggled only by
     * enableCloseOnResume and disableCloseOnResume.
     */
    private boolean closeOnResume = false;

    private boolean showPreviewText = true;
    private boolean showExternButton = true;
    private boolean eidContractDesign = false;
    private boolean openLinksExternal = false;

    /**
     * Holds the intent title and may become null when the extra is absent, so it is checked for
     * null and emptiness before use.
     */
    private String m_title = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOGGER.debug("onCreate");
        super.onCreate(savedInstanceState);

        setThemeWithActionBar();

        disableBackIcon();

        Intent intent = getIntent();

        // Null when the extra is missing. The WebView is then never set up and nothing is loaded.
        webDataUrl = intent.getStringExtra(WEB_DATA_URL);
        showPreviewText = intent.getBooleanExtra(SHOW_PREVIEW_TEXT, true);
        showExternButton = intent.getBooleanExtra(SHOW_EXTERN, true);
        eidContractDesign = intent.getBooleanExtra(TAG_EID_CONTRACT_DESIGN, false);
        openLinksExternal = intent.getBooleanExtra(OPEN_LINKS_EXTERNAL, false);
        m_title = intent.getStringExtra(TAG_TITLE);

        // Every layout chosen here must contain webView and progressBar, and preview_view when the
        // overlay is shown, because those lookups are used without null checks.
        if (ThemeUtil.isOegv(this)) {
            if (eidContractDesign) {
                setContentView(R.layout.activity_oegv_view_data_eid_contract);
                enableBackIcon();
            } else {
                setContentView(R.layout.activity_oegv_view_data);
            }

            // A null or empty title falls back to the theme's default title string.
            if (m_title != null && m_title.length() > 0)
                setTitle(m_title);
            else
                setTitle(R.string.preview_document_oegv_title);

        } else {
            setContentView(R.layout.activity_lanrotia_view_data);

            if (m_title != null && m_title.length() > 0)
                setTitle(m_title);
            else
                setTitle(R.string.preview_document_lanrotia_title);

            enableBackIcon();
        }

        // Without a URL, myWebView stays null. onResume and onKeyDown test for this to skip
        // loading and in-page back navigation.
        if (webDataUrl == null || webDataUrl.isEmpty()) {
            LOGGER.debug("webDataUrl == null || webDataUrl.isEmpty()");
        } else {
            LOGGER.debug("initializing WebView");

            myWebView = (WebView) findViewById(R.id.webView);
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);

            myWebView.getSettings().setLoadsImagesAutomatically(true);
            MyWebViewClient client = new MyWebViewClient(this, progressBar);
            client.openLinksExternal = openLinksExternal;
            myWebView.setWebViewClient(client);
            myWebView.getSettings().setSupportZoom(true);
        }

        if (showPreviewText) {
            // ViewOverlay exists only from API 18 (JELLY_BEAN_MR2), so on older devices the
            // preview text is left out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                ViewOverlay vo = findViewById(R.id.preview_view).getOverlay();
                String text = getString(R.string.text_preview_overlay);
                vo.add(new PreviewOverlayDrawable(getApplicationContext(), text));
            }
        }

        // In the contract design, the external-view control is the viewExtern row, which is either
        // shown or hidden. Otherwise, hiding the extern button means removing the whole footer
        // from main_layout.
        if (eidContractDesign) {
            LinearLayout viewExtern = (LinearLayout) findViewById(R.id.viewExtern);

            if (viewExtern != null) {
                if (showExternButton) {
                    viewExtern.setVisibility(View.VISIBLE);

                    viewExtern.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passes null as the view argument because showExtern does not read
                            // it.
                            showExtern(null);
                        }
                    });
                } else {
                    viewExtern.setVisibility(View.GONE);
                }
            }
        } else if (!showExternButton) {
            LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout);
            LinearLayout footerLayout = null;

            if (mainLayout != null) {
                footerLayout = (LinearLayout) mainLayout.findViewById(R.id.footer_layout);
            }

            if (mainLayout != null && footerLayout != null) {
                footerLayout.removeAllViews();
                mainLayout.removeView(footerLayout);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the close menu only for the isOegv theme outside the contract design. Returning
        // true still lets the menu be shown.
        if (!eidContractDesign && ThemeUtil.isOegv(this)) {
            getMenuInflater().inflate(R.menu.close_menu, menu);
        }

        return true;
    }

    @Override
    protected void onResume() {
        LOGGER.debug("ViewData onResume");
        super.onResume();

        // Checked on every resume, before the one-time load below.
        if (closeOnResume) {
            LOGGER.debug("ViewData return ok");
            RoutingUtil.returnOK(this);
        }

        // Loads only once, and only when onCreate set up a WebView.
        if (dataLoaded || myWebView == null) return;

        LOGGER.debug("ViewData load data");

        myWebView.loadUrl(webDataUrl);
        dataLoaded = true;
    }

    // back navigates inside the WebView first, then closes the activity
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // canGoBack is false on the first page, so a back press there finishes the activity.
        if(keyCode == KeyEvent.KEYCODE_BACK && myWebView != null && myWebView.canGoBack()){
            myWebView.goBack();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        // Back is reported as handled; other keys return the result from super.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            // Handles the action-bar up arrow that enableBackIcon turns on in onCreate; it closes
            // the activity like the back key.
            this.finish();
            return true;
        } else if (item.getItemId() == R.id.action_close) {
            // action_close exists only when close_menu was inflated in onCreateOptionsMenu.
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes a View so it matches the click-handler signature; it closes the activity like the back
     * key.
     */
    public void back(View v) {
        finish();
    }

    @SuppressWarnings("unused")
    public void showExtern(View v) {
        // Opens webDataUrl in whichever app handles ACTION_VIEW for it.
        // FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS keeps that task out of the recents list.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(webDataUrl));
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(browserIntent);
    }

    /**
     * The extra keys are literals equal to SHOW_PREVIEW_TEXT, SHOW_EXTERN, TAG_EID_CONTRACT_DESIGN
     * and TAG_TITLE, so PdfViewer2 receives the same display options; externUrl carries the
     * document address. The result comes back under request code 22.
     */
    public void showPdf(String externUrl) {
        Intent viewIntent = new Intent(getApplicationContext(), PdfViewer2.class);
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        viewIntent.putExtra("externUrl", externUrl);
        viewIntent.putExtra("ShowPreviewText", showPreviewText);
        viewIntent.putExtra("ShowExternButton", showExternButton);
        viewIntent.putExtra("EidContractDesign", eidContractDesign);
        viewIntent.putExtra("title", m_title);
        startActivityForResult(viewIntent, 22);
    }

    /**
     * Makes the next onResume return an OK result through RoutingUtil.
     */
    public void enableCloseOnResume() {
        LOGGER.debug("ViewData enableCloseOnResume");
        closeOnResume = true;
    }

    public void disableCloseOnResume() {
        LOGGER.debug("ViewData disableCloseOnResume");
        closeOnResume = false;
    }

}
