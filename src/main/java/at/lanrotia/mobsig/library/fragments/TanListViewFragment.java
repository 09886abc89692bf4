/*
 * Shows the TANs handed over by init as a list, one row per TANData in the same order, and leads
 * either to handling one TAN or to requesting new ones. The theme picks the layout and the title.
 * Tapping a row stops the adapter's timers and passes that entry and the session id to
 * SLCommand.handleSL1Tan. The adapter is given this fragment, whose timeOver, like the refresh
 * button, moves on to RequestTanFragment. init has to run before onCreateView, which reads
 * tanData.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.dataClasses.TanInfo;
import at.lanrotia.mobsig.library.used.ITimeOverHandler;
import at.lanrotia.mobsig.library.used.TanInfoArrayAdapter;
import at.lanrotia.mobsig.library.util.AccessibilityUtil;
import at.lanrotia.mobsig.library.util.DateUtil;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.SLCommand;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TanListViewFragment extends DefaultFragment implements ITimeOverHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(TanListViewFragment.class);

    private View rootView;
    private ListView listView = null;
    private List<TANData> tanData = null;
    private String sessionId = null;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");
        rootView = null;

        if (ThemeUtil.isOegv(context)) {
            title = getLifecycleActivity().getString(R.string.sign_multi_tan_oegv_title);
            rootView = inflater.inflate(R.layout.fragment_oegv_tan_list, container, false);
        }
        else {
            title = getLifecycleActivity().getString(R.string.sign_multi_tan_lanrotia_title);
            rootView = inflater.inflate(R.layout.fragment_lanrotia_tan_list, container, false);
            fragmentActivity.disableBackIcon();
        }

        Button bRefresh = (Button) rootView.findViewById(R.id.buttonRefresh);
        // The null check lets a layout leave out the refresh button.
        if (bRefresh != null) {
            bRefresh.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    FragmentUtil.replaceFragment(fragmentActivity, RequestTanFragment.class);
                }
            });
        }

        listView = (ListView) rootView.findViewById(R.id.tan_list_list);
        listView.setOnItemClickListener(createListener());

        List<TanInfo> items = new ArrayList<>();
        // tanData starts as null, so this loop throws a NullPointerException unless init was
        // called first.
        for (TANData t : tanData) {
            TanInfo ti;
            String showText = getString(R.string.one_tan_reference_value);
            int numDocs = t.getNumDocs();

            // When the reference value is hidden the row text is empty; otherwise it is the label,
            // a space and the value as formatted by AccessibilityUtil.
            if (!t.isShowReferenceValue()) {
                ti =  new TanInfo("", t.getIdentificationURL(), t.getValidTo(), numDocs);
            }
            else {
                String text = showText + " ";
                text += AccessibilityUtil.formatReferenceValue(t.getReferenceValue());

                ti = new TanInfo(text, t.getIdentificationURL(), t.getValidTo(), numDocs);
            }

            items.add(ti);
        }

        // This fragment is passed to the adapter along with the items. List positions match
        // tanData indices because the items were built from it one for one.
        TanInfoArrayAdapter adapter = new TanInfoArrayAdapter(context, R.id.tan_list_list, items, this, fragmentActivity);
        listView.setAdapter(adapter);

        return rootView;
    }

    public void init(String session_id, List<TANData> data) {
        sessionId = session_id;
        tanData = data;
    }

    AdapterView.OnItemClickListener createListener() {
        return new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                LOGGER.debug("Click on Pos " + position + " id " + id);

                // The clicked position indexes tanData directly and relies on the one-to-one order
                // set up in onCreateView.
                TANData data = tanData.get(position);

                if (listView != null && listView.getAdapter() != null) {
                    TanInfoArrayAdapter tiAdapter = ((TanInfoArrayAdapter) listView.getAdapter());
                    // Stops all row timers before the TAN is handled, so none of them keeps
                    // counting after this choice.
                    tiAdapter.cancelAllTimer();
                }

                SLCommand.handleSL1Tan(fragmentActivity, sessionId, data);
            }
        };
    }

    @Override
    public void timeOver() {
        // This is the same guarded cancel as in the click listener; the null checks cover a call
        // before the list has an adapter.
        if (listView != null && listView.getAdapter() != null) {
            TanInfoArrayAdapter tiAdapter = ((TanInfoArrayAdapter) listView.getAdapter());
            tiAdapter.cancelAllTimer();
        }

        List<TANData> newList = new ArrayList<>();
        for (TANData tan : tanData) {
            // Keeps only entries whose validity is above zero seconds, so an entry at exactly zero
            // is dropped. For example, validities of 30, 0 and -5 seconds leave only the first.
            if (DateUtil.getValidityInSeconds(tan.getValidTo()) > 0) {
                newList.add(tan);
            }
        }

        tanData = newList;
        FragmentUtil.replaceFragment(fragmentActivity, RequestTanFragment.class);
    }

    @Override
    public boolean canChangeOnPushReceived() {
        return true;
    }
}
