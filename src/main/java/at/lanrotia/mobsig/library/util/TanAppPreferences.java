/*
 * Stores the selected theme number in a private SharedPreferences file and reads it back as an
 * int. The number is saved as text under one key, so getThemeNumber parses it and falls back to
 * the default -1 when the context or preferences are null, the key is absent, or the stored text
 * is not an integer. ThemeUtil reads this number to choose styles and colors.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TanAppPreferences
{
    private static final Logger LOGGER = LoggerFactory.getLogger(TanAppPreferences.class);

    private static final String PREFERENCE_NAME = "at.lanrotia.tanapp_preferences";

    private static final String KEY_THEME_ID = "theme";

    private static int DEFAULT_THEME_ID = -1; //values 1 and 2 are used for the own themes, -1 = oegv

    public static void setThemeNumber(Context context, int themeNumber)
    {
        // The context must be non-null; commit writes the change synchronously before returning.
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (prefs !=null)
            editor = prefs.edit();
        if (editor !=null)
        {
            // Saved as text, e.g. 4 becomes "4", which getThemeNumber parses back into 4.
            editor.putString(KEY_THEME_ID, String.valueOf(themeNumber));
            editor.commit();
        }
    }

    public static int getThemeNumber(Context context)
    {
        SharedPreferences prefs = null;
        if (context != null)
            prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Starting at the default means a null context, a missing key or unparsable text all end
        // as -1.
        int themeNumber = DEFAULT_THEME_ID;
        String defaultTheme = String.valueOf(DEFAULT_THEME_ID);
        String sThemeNumber = null;
        if (prefs!=null)
            sThemeNumber = prefs.getString(KEY_THEME_ID, defaultTheme);
        if (sThemeNumber != null)
        {
            try
            {
                // Stored text such as "abc" throws NumberFormatException, caught below, so
                // themeNumber keeps -1.
                themeNumber = Integer.parseInt(sThemeNumber);
            }
            catch (Exception ex)
            {
                LOGGER.debug("Can't parse theme id, using " + themeNumber);
            }
        }
        return themeNumber;
    }

    public static boolean isConfirmationRequired(Context context)
    {
        // Returns true for every non-null context; a null context fails in getSharedPreferences
        // before the return.
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return true;
    }
}
