package at.gv.oe.app.testing;

import android.os.Bundle;

import at.gv.oe.app.plugins.uuid.SharedUUID;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;

import host.mote.capacitornativelog.CAPNativeLog;

import java.util.ArrayList;

/** Registers the Capacitor plugins that build so far, as MainActivity does (MainActivity joins in issue 9). */
public class HostActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<Class<? extends Plugin>> plugins = new ArrayList<>();
        plugins.add(SharedUUID.class);
        plugins.add(CAPNativeLog.class);
        init(savedInstanceState, plugins);
    }
}
