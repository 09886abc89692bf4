/*
 * Static helpers that find the visible fragment of an activity and swap fragments in the single
 * container named by ContentResourceId, using the support FragmentManager. Replacing, switching
 * with back navigation and popping all run through that manager, then ask the UI thread to execute
 * pending transactions so later calls see the updated back stack. replaceFragment keeps the back
 * stack depth unchanged once it is deeper than one, and clearBackstackAndSetNewTopActivity empties
 * the stack before the same replace. Failures are logged and swallowed, so callers get null, false
 * or the input fragment back.
 */
package at.lanrotia.mobsig.library.util;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.fragments.DefaultFragment;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FragmentUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(FragmentUtil.class);

    /**
     * Container view id used by every replace in this class. It is a public mutable static, so
     * reassigning it redirects all later transactions from any caller.
     */
    public static int ContentResourceId = R.id.flContent;

    /**
     * returns the current fragment if type DefaultFragment
     * @return the current fragment or null on error
     */
    public static DefaultFragment getCurrentDefaultFragment(AppCompatActivity activity) {
        Fragment fragment = getCurrentFragment(activity);

        try {
            // isInstance is also false for null, so the null check only shortens the path. A
            // visible fragment of another type yields null without any logging.
            if(fragment != null && DefaultFragment.class.isInstance(fragment)) {
                return (DefaultFragment)fragment;
            }
        } catch (Exception e) {
            LOGGER.error("Cannot cast do default fragment, exception", e);
        }

        return null;
    }


    /**
     * returns the current visible fragment
     * @return the current visible fragment or null, if no fragment is currently visible
     */
    public static Fragment getCurrentFragment(AppCompatActivity activity) {
        Fragment fragment = null;

        FragmentManager fm = null;
        try {
            fm = activity.getSupportFragmentManager();
            List<Fragment> fragments = fm.getFragments();
            // Iterate through all fragments
            if(fragments != null) {
                // The first visible fragment in the manager's list order wins, so when several are
                // visible the result depends on that order. If none is visible the method returns
                // null.
                for (Fragment f : fragments) {
                    if (f != null && f.isVisible()) {
                        fragment = f;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Cannot get current fragment, exception", e);
        }

        return fragment;
    }

    public static Fragment switchFragmentWithBack(FragmentActivity activity, Fragment fragment)
    {
        if(fragment == null) {
            LOGGER.error("Can't switch fragments, fragment is null");
            return fragment;
        }

        try {
            // commitAllowingStateLoss lets the swap run even after the activity saved its state,
            // so the change may be lost on restore. addToBackStack(null) makes Back undo this
            // replace.
            activity.getSupportFragmentManager().beginTransaction().replace(ContentResourceId, fragment).addToBackStack(null).commitAllowingStateLoss();
            executePendingTransactionsAndIgnore(activity);
        }
        catch (Exception e) {
            LOGGER.error("Can't switch fragments, exception", e);
        }
        return fragment;
    }

    public static Fragment replaceFragment(FragmentActivity activity, Class fragmentClass)
    {
        Fragment fragment = null;
        try
        {
            // newInstance needs an accessible no-argument constructor. If it throws, fragment
            // stays null, and the overload below logs that and returns null.
            fragment = (Fragment)fragmentClass.newInstance();
        }
        catch (Exception e) {
            LOGGER.error("Exception", e);
        }
        return replaceFragment(activity, fragment);
    }

    public static Fragment replaceFragment(FragmentActivity activity, Fragment fragment) {
        if (fragment == null) {
            LOGGER.error("Can't switch fragments, fragment is null");
            return fragment;
        }

        try
        {
            FragmentManager fm = activity.getSupportFragmentManager();

            // With zero or one entry, the replace is not added to the back stack. Example: with 3
            // entries, the top is popped to 2, then switchFragmentWithBack pushes back to 3, so
            // the depth is unchanged and Back skips the replaced screen.
            if (fm.getBackStackEntryCount() <= 1)
            {
                fm.beginTransaction().replace(ContentResourceId, fragment).commitAllowingStateLoss();
                executePendingTransactionsAndIgnore(activity);
            }
            else
            {
                popFragment(activity);
                switchFragmentWithBack(activity, fragment);
            }
        } catch (Exception e) {
            LOGGER.error("Can't switch fragments, exception", e);
        }
        return fragment;
    }

    public static boolean popFragment(FragmentActivity activity) {
        boolean ret = false;

        try
        {
            FragmentManager fm = activity.getSupportFragmentManager();
            // Pops only when an entry exists, so an empty stack returns false.
            // popBackStackImmediate already applies the pop synchronously.
            if (fm.getBackStackEntryCount() >= 1) {
                fm.popBackStackImmediate();
                executePendingTransactionsAndIgnore(activity);
                ret = true;
            }
        } catch (Exception e) {
            LOGGER.error("error pop Fragment", e);
        }
        return ret;
    }

    protected static void executePendingTransactionsAndIgnore(final FragmentActivity tempActivity)
    {
        try {
            // runOnUiThread runs the block at once on the UI thread and otherwise queues it.
            // Called from a background thread, the transactions may still be pending when this
            // returns. Exceptions from both scheduling and execution are dropped.
            tempActivity.runOnUiThread(new Runnable() {

                public void run() {
                    try {
                        tempActivity.getSupportFragmentManager().executePendingTransactions();
                    } catch (Exception ex) {

                    }
                }
            });
        } catch (Exception ex) {

        }
    }

    public static void clearBackstackAndSetNewTopActivity(FragmentActivity activity, Fragment fragment) {
        LOGGER.debug("clearBackstackAndSetNewTopActivity");
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        int backStackSize = fragmentManager.getBackStackEntryCount();
        LOGGER.debug("Backstack size = " + backStackSize);
        if(backStackSize > 0) {
            // Popping inclusively up to the id of the bottom entry removes every entry.
            // popBackStack is asynchronous, hence the forced execution before replaceFragment
            // reads the count.
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), fragmentManager.POP_BACK_STACK_INCLUSIVE);
            executePendingTransactionsAndIgnore(activity);
        }
        // With the stack emptied, this takes the branch that replaces without a back stack entry,
        // so the new fragment becomes the root.
        replaceFragment(activity, fragment);
        backStackSize = fragmentManager.getBackStackEntryCount();
        LOGGER.debug("Backstack size = " + backStackSize);
    }
}
