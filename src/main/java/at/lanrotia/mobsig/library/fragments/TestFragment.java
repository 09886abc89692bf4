/*
 * Test screen that, off the main thread, makes sure the JSON signature and encryption keys exist,
 * sends a SignatorInfo command to the server and shows the raw response text. On first run the
 * keys are generated and their CSRs are sent with ComUtil.setMessageKeys before the command goes
 * out. The result is written to a text view back on the UI thread.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.dataClasses.JsonComResponse;
import at.lanrotia.mobsig.library.dataClasses.JsonCommands.BaseCommand;
import at.lanrotia.mobsig.library.util.ComUtil;
import at.lanrotia.mobsig.library.util.JsonComUtil;
import at.lanrotia.mobsig.library.util.KeystoreUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestFragment extends DefaultFragment {
    private static final Logger LOGGER = LoggerFactory.getLogger(TestFragment.class);

    private View rootView;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.info("onCreateView");

        // rootView is set before the thread starts, because the UI callback looks up the text view
        // in it.
        rootView = inflater.inflate(R.layout.fragment_test, container, false);

        // The keys and the command go over the network, so they run off the main thread.
        new Thread(() -> {
            // first init:
            if (!KeystoreUtil.hasJsonKeys()) {
                // This runs only when hasJsonKeys reports no keys; later calls skip both
                // generation and the setMessageKeys call.
                KeystoreUtil.generateJsonKeys(context);

                // setMessageKeys
                ComUtil.setMessageKeys(fragmentActivity.server, fragmentActivity.getApiKey(),
                    context, KeystoreUtil.getCsrAsPem("JsonSignatureKey"), KeystoreUtil.getCsrAsPem("JsonEncryptionKey"));
            }

            // SignatorInfo
            BaseCommand bc = new BaseCommand(context, fragmentActivity.getApiKey());
            // The command name selects what the server runs, and the reply comes back as a
            // JsonComResponse.
            bc.commandName = "SignatorInfo";
            JsonComResponse res = JsonComUtil.sendToServer(context, fragmentActivity.server, bc);

            // Android views may only be changed on the UI thread, so the update is posted there.
            fragmentActivity.runOnUiThread(() -> {
                TextView tv = (TextView) rootView.findViewById(R.id.textView6);
                if (tv != null) {
                    tv.setText(res.response);
                }
            });
        }).start();

        return rootView;
    }

    private void setMessageKeys() {
      String msc = KeystoreUtil.getCsrAsPem("JsonSignatureKey");
      String mec = KeystoreUtil.getCsrAsPem("JsonEncryptionKey");
      boolean res = ComUtil.setMessageKeys(fragmentActivity.server, fragmentActivity.getApiKey(), context, msc, mec);
      LOGGER.warn("setMessageKeys returns " + res);
    }
}
