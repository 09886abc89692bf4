/*
 * Maps the theme number kept by TanAppPreferences to Android style resource IDs and colors.
 * Numbers 1 and 2 select light themes, 4 and 5 their dark forms, anything below 1 the oegv styles,
 * and other values such as 3 or 6 fall back to theme 2's styles. isDarkThemeSelected counts any
 * number above 3 as dark, which decides getBgColor. resolveThemeAttr and resolveColorAttr read
 * attributes from the context's current theme, returning null or white instead of throwing.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import at.lanrotia.mobsig.library.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThemeUtil
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ThemeUtil.class);

    private ThemeUtil(){}

    public static boolean isOegv(Context context)
    {
        // Below 1 covers the default -1 returned when nothing is stored or parsing fails, so an
        // unset preference selects oegv.
        return TanAppPreferences.getThemeNumber(context) < 1;
    }

    public static boolean isDarkThemeSelected(Context context)
    {
        // Any number above 3 counts as dark, e.g. 4 and 5, while 3 stays light.
        return TanAppPreferences.getThemeNumber(context) > 3;
    }

    public static int getBgColor(Context context)
    {
        // Both colors are looked up on every call, and isDarkThemeSelected reads the preference
        // again.
        int colorLight = context.getResources().getColor(R.color.BackgroundLight);
        int colorDark = context.getResources().getColor(R.color.BackgroundDark);
        return (isDarkThemeSelected(context))?colorDark:colorLight;
    }

    public static int getTheme(Context context)
    {
        int themeNumber = TanAppPreferences.getThemeNumber(context);
        int theme;
        // Explicit numbers are checked before isOegv, so 2 gives MobSigTheme2, -1 reaches the oegv
        // branch, and 3 or 6 fall through to the last branch.
        if (themeNumber == 1)
        {
            theme =R.style.MobSigTheme1;
        }
        else if (themeNumber == 2)
        {
            theme =R.style.MobSigTheme2;
        }
        else if (themeNumber == 4)
        {
            theme =R.style.MobSigTheme1Dark;
        }
        else if (themeNumber == 5)
        {
            theme =R.style.MobSigTheme2Dark;
        }
        else if (isOegv(context))
        {
            theme =R.style.MobSigThemeOeGV;
        }
        else
        {
            // Reached for 3 and for numbers above 5.
            theme =R.style.MobSigTheme2;
        }
        return theme;
    }



    /**
     * Same number-to-style mapping as getTheme but with the no-action-bar variants; a theme added
     * to one method needs a matching branch here.
     */
    public static int getThemeWithInvisibleActionBar(Context context)
    {
        int theme;
        int themeNumber = TanAppPreferences.getThemeNumber(context);
        if (themeNumber == 1)
        {
            theme = R.style.MobSigTheme1NoActionBar;
        }
        else if (themeNumber == 2)
        {
            theme = R.style.MobSigTheme2NoActionBar;
        }
        else if (themeNumber == 4)
        {
            theme = R.style.MobSigTheme1NoActionBarDark;
        }
        else if (themeNumber == 5)
        {
            theme = R.style.MobSigTheme2NoActionBarDark;
        }
        else if (isOegv(context))
        {
            theme = R.style.MobSigThemeOeGVNoActionBar;
        }
        else
        {
            theme = R.style.MobSigTheme2NoActionBar;
        }
        return theme;
    }

    public static int resolveColorAttr(@NonNull Context context, int colorAttr) {
        try {
            TypedValue colorRes = resolveThemeAttr(context, colorAttr);
            // resolveThemeAttr returns null only when it caught an exception.
            if(colorRes == null)
                return Color.WHITE;

            int resourceId = colorRes.resourceId;
            int color = Color.WHITE;

            // A nonzero resourceId means the attribute points to a resource; a color value
            // holds itself in colorRes.data; anything else stays white.
            if(resourceId != 0)
                color = ContextCompat.getColor(context, resourceId);
            else if(colorRes.type >= TypedValue.TYPE_FIRST_COLOR_INT && colorRes.type <= TypedValue.TYPE_LAST_COLOR_INT)
                color = colorRes.data;

            return color;
        } catch(Exception ex) {
            LOGGER.error("exception resolveColorAttr",ex);
            return Color.WHITE;
        }
    }

    /**
     * Resolves with resolveRefs set to true so references are followed; if the attribute is
     * missing, tv keeps its defaults (resourceId 0, type null), which resolveColorAttr turns into
     * white.
     */
    public static TypedValue resolveThemeAttr(@NonNull Context context, int attrRes) {
        try {
            Resources.Theme theme = context.getTheme();
            TypedValue tv = new TypedValue();
            theme.resolveAttribute(attrRes, tv, true);
            return tv;
        } catch (Exception ex) {
            LOGGER.error("exception resolveThemeAttr", ex);
            return null;
        }
    }

    public static int getDialogResId(Context context)
    {
        // Checked first here, unlike getTheme; since isOegv means a number below 1, no explicit
        // branch below could match anyway.
        if (isOegv(context))
            return R.style.OegvThemeDialog;
        int themeNumber = TanAppPreferences.getThemeNumber(context);
        if (themeNumber == 1)
        {
            return R.style.MobSigTheme1Dialog;
        }
        else if (themeNumber == 2)
        {
            return R.style.MobSigTheme2Dialog;
        }
        else if (themeNumber == 4)
        {
            return R.style.MobSigTheme1DialogDark;
        }
        else if (themeNumber == 5)
        {
            return R.style.MobSigTheme2DialogDark;
        }
        // Fallback for 3 and for numbers above 5.
        return R.style.MobSigTheme2Dialog;
    }
}
