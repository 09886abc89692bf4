/*
 * Shows a PDF as a zoomable vertical list of pages supplied by PdfViewer2Adapter, with a page
 * counter that updates on scroll. Intent extras choose the title, whether preview text and an
 * external-view button appear, and an eID-contract layout. The theme check picks the layout, back
 * icon and close menu. The adapter opens the document in onStart and closes it in onStop, and
 * showExtern hands externUrl to a browser and closes the viewer.
 */
package at.lanrotia.mobsig.library.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.extendedUI.ZoomableRecyclerView;
import at.lanrotia.mobsig.library.util.PdfViewer2Adapter;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfViewer2 extends BaseAppCompatActivity {

    private static final Logger LOGGER = LoggerFactory.getLogger(PdfViewer2.class);


    private ZoomableRecyclerView recyclerView;
    private PdfViewer2Adapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private TextView mPageIndicator;


    /**
     * Defaults only; onCreate overwrites these three flags from the intent extras.
     */
    private boolean showPreviewText = true;
    private boolean showExternButton = true;
    private boolean eidContractDesign = false;

    /**
     * May become null, because getStringExtra returns null for a missing extra; onCreate checks
     * for both null and empty.
     */
    private String m_title = "";

    private String externUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOGGER.debug("onCreate");
        super.onCreate(savedInstanceState);

        // Switches to the theme with a visible action bar before any content view is set. The back
        // icon is hidden first and re-enabled only for the contract design and the non-Oegv
        // layout.
        setThemeWithActionBar();
        disableBackIcon();

        final Intent intent = getIntent();
        externUrl = intent.getStringExtra("externUrl");
        showPreviewText = intent.getBooleanExtra("ShowPreviewText", true);
        showExternButton = intent.getBooleanExtra("ShowExternButton", true);
        eidContractDesign = intent.getBooleanExtra("EidContractDesign", false);
        m_title = intent.getStringExtra("title");

        if (ThemeUtil.isOegv(this)) {

            if( eidContractDesign ) {
                setContentView(R.layout.activity_oegv_view_pdf2_eid_contract);
                enableBackIcon();
            } else {
                setContentView(R.layout.activity_oegv_view_pdf2);
            }
            // A missing or empty title extra falls back to the theme-specific string resource.
            if (m_title != null && m_title.length() > 0) {
                setTitle(m_title);
            } else {
                setTitle(R.string.preview_document_oegv_title);
            }
        } else {
            setContentView(R.layout.activity_lanrotia_view_pdf2);
            if (m_title != null && m_title.length() > 0) {
                setTitle(m_title);
            } else {
                setTitle(R.string.preview_document_lanrotia_title);
            }
            enableBackIcon();
        }

        recyclerView = findViewById(R.id.my_recycler_view);
        mPageIndicator = findViewById(R.id.pageIndicator);

        recyclerView.setScaleFactor((float) 0.95);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        mAdapter = new PdfViewer2Adapter(this, showPreviewText);
        recyclerView.setAdapter(mAdapter);

        // Determine to display the PageIndication text:
        final LinearLayoutManager recyclerViewLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int total = recyclerViewLayoutManager.getItemCount();
                // Positions are zero-based, so 1 is added. Example: 10 pages with index 2 last
                // visible shows " 3/10 ".
                int current = recyclerViewLayoutManager.findLastVisibleItemPosition() + 1;

                PdfViewer2.this.mPageIndicator.setText(String.format(" %d/%d ", current, total));
            }

        });

        // The contract design uses a clickable viewExtern row that is shown or hidden by the flag.
        // The other layouts instead drop button2 from the footer when the button is not wanted.
        if( eidContractDesign) {
            LinearLayout viewExternLayout = (LinearLayout) findViewById(R.id.viewExtern);
            if( viewExternLayout != null) {
                viewExternLayout.setVisibility(showExternButton ? View.VISIBLE : View.GONE);
                viewExternLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showExtern(null);
                    }
                });

            }
        } else if (!showExternButton) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.footer_layout);
            Button button = null;
            if( layout != null) {
                button = (Button) layout.findViewById(R.id.button2);
            }
            if (button != null) {
                // layout is non-null here because button can only have been found through it.
                layout.removeView(button);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {


        // Returning true still shows the menu, which stays empty for the contract design and for
        // non-Oegv themes.
        if( eidContractDesign ) {
            // no close icon in the EID contract design
        } else  if (ThemeUtil.isOegv(this)) {
            getMenuInflater().inflate(R.menu.close_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Both items close the viewer without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_close) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    //region state changes
    @Override
    public void onStart() {
        super.onStart();

        // Opened on every start and closed in onStop, so the document is held only while the
        // activity is visible. IOExceptions are logged, not rethrown.
        try {
            mAdapter.openPDF();
        } catch (IOException e) {
            LOGGER.error("IOException ", e);
        }
    }

    @Override
    public void onStop() {
        try {
            mAdapter.closePDF();
        } catch (IOException e) {
            LOGGER.error("IOException ", e);
        }
        super.onStop();
    }
    //endregion


    public void showExtern(View view) {
        // The view argument is not used, which lets the contract click listener pass null. The
        // viewer finishes after handing off the URL.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(externUrl));
        startActivity(browserIntent);
        finish();
    }

    /**
     * Closes the viewer without setting a result; the view argument is not used.
     */
    public void back(View view) {
        finish();
    }


}
