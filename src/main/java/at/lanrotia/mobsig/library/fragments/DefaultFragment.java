package at.lanrotia.mobsig.library.fragments;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;

/**
 * Base of the component's screens. Once attached, context and fragmentActivity are the hosting
 * activity; the title a screen sets when it builds its view becomes the activity's title. Back,
 * cancel and push are left to the activity unless a screen takes them over.
 */
public class DefaultFragment extends Fragment {

    protected String title = null;
    protected Context context = null;
    protected BaseAppCompatActivity fragmentActivity = null;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof BaseAppCompatActivity) {
            fragmentActivity = (BaseAppCompatActivity) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (title != null && fragmentActivity != null) {
            fragmentActivity.setTitle(title);
        }
    }

    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    public void hideSoftKeyBoard() {
        if (fragmentActivity != null) {
            fragmentActivity.hideKeyboard();
        }
    }

    /** True if the screen handled back itself. */
    public boolean onBackPressed() {
        return false;
    }

    /** True if the screen handled close itself; otherwise the activity ends with code 5. */
    public boolean handleCancel() {
        return false;
    }

    /** True if an incoming push may replace this screen. */
    public boolean canChangeOnPushReceived() {
        return false;
    }
}
