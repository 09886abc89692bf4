package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.content.SharedPreferences;

import at.lanrotia.mobsig.library.dataClasses.SignatorData;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to store and read signer data in shared preferences
 */

public class SignerData {

    private static final Logger LOGGER = LoggerFactory.getLogger(SignerData.class);

    private static final String SIGNER_PREFERENCES = "SignerData";

    // keys for shared preferences
    private static final String KEY_NAME_OLD = "Name";
    private static final String KEY_GIVENNAME = "Givenname";
    private static final String KEY_SURNAME = "Surname";
    private static final String KEY_CIN = "cin";
    private static final String KEY_STATUS = "status";
    private static final String KEY_VALIDITY = "validity";
    private static final String KEY_CERT_SERIAL = "certserial";
    private static final String KEY_FIRSTFACTORID_OLD = "tel";
    private static final String KEY_FIRSTFACTORID = "firstfactorid";
    private static final String KEY_CONTRACTTYPE = "contracttype";
    private static final String KEY_CERT = "cert";

    // clear signer data
    public static void clear(Context context) {
        setString(context, KEY_NAME_OLD, "");
        setString(context, KEY_GIVENNAME, "");
        setString(context, KEY_SURNAME, "");
        setString(context, KEY_CIN, "");
        setString(context, KEY_STATUS, "");
        setString(context, KEY_VALIDITY, "");
        setString(context, KEY_CERT_SERIAL, "");
        setString(context, KEY_FIRSTFACTORID_OLD, "");
        setString(context, KEY_FIRSTFACTORID, "");
        setString(context, KEY_CERT, "");
        setInt(context, KEY_CONTRACTTYPE, -1);
    }


    /*************************************************************************************************
     * Get basic data
     *************************************************************************************************/

    /**
     * get signer's full name divided into given name and surname
     *
     * @param context App or activity context
     * @return Signer's full name or empty string
     */
    public static String getName(Context context) {
        String name = "";
        String givenName = getGivenname(context);
        String surname = getSurname(context);
        if (surname.length() > 0 && (givenName.length() > 0)) {
            name = givenName + " " + surname;
        } else {
            // fall back, use old key
            name = getString(context, KEY_NAME_OLD);
        }

        return name;
    }

    /**
     * set signer's given name
     *
     * @param context     App or activity context
     * @param signerGName Given name
     */
    public static void setGivenname(Context context, String signerGName) {
        setString(context, KEY_GIVENNAME, signerGName);
    }

    /**
     * get signer's given name
     *
     * @param context App or activity context
     * @return Signer's given name or empty string
     */
    public static String getGivenname(Context context) {
        return getString(context, KEY_GIVENNAME);
    }

    /**
     * set signer's surname
     *
     * @param context     App or activity context
     * @param signerSname Surname
     */
    public static void setSurname(Context context, String signerSname) {
        setString(context, KEY_SURNAME, signerSname);
    }

    /**
     * get signer's surname
     *
     * @param context App or activity context
     * @return Signer's surname or empty string
     */
    public static String getSurname(Context context) {
        return getString(context, KEY_SURNAME);
    }

    /**
     * get signer's CIN
     *
     * @param context App or activity context
     * @return CIN or empty string
     */
    public static String getCin(Context context) {
        return getString(context, KEY_CIN);
    }

    /**
     * set signer's CIN
     *
     * @param context     App or activity context
     * @param cardCodeIdn CIN
     */
    public static void setCin(Context context, String cardCodeIdn) {
        setString(context, KEY_CIN, cardCodeIdn);
    }

    /**
     * get certificates status
     *
     * @param context App or activity context
     * @return Certificates status or empty string
     */
    public static String getStatus(Context context) {
        return getString(context, KEY_STATUS);
    }

    /**
     * set certificates status
     *
     * @param context      App or activity context
     * @param status Certificates status
     */
    public static void setStatus(Context context, String status) {
        setString(context, KEY_STATUS, status);
    }

    /**
     * get certificates validty to date
     *
     * @param context App or activity context
     * @return To date as formatted String ("EEEE, dd. MMMM yyyy")
     */
    public static String getValidity(Context context) {
        return getString(context, KEY_VALIDITY);
    }

    /**
     * set certificates validty to date
     *
     * @param context       App or activity context
     * @param validToFormatted Formatted validity date
     */
    public static void setValidity(Context context, String validToFormatted) {
        setString(context, KEY_VALIDITY, validToFormatted);
    }

    /**
     * get certificates serial number
     *
     * @param context App or activity context
     * @return Certificates serial number
     */
    public static String getCertSerial(Context context) {
        return getString(context, KEY_CERT_SERIAL);
    }

    /**
     * set certificates serial number
     *
     * @param context         App or activity context
     * @param certificateSerial Certificates serial number
     */
    public static void setCertSerial(Context context, String certificateSerial) {
        setString(context, KEY_CERT_SERIAL, certificateSerial);
    }

    /**
     * get first factor id (FFID, old: telephone number)
     *
     * @param context App or activity context
     * @return First factor id (FFID, old: telephone number) or empty string
     */
    public static String getFirstFactorId(Context context) {
        String firstFactorId = "";
        String firstFactorIdNew = getString(context, KEY_FIRSTFACTORID);
        if (firstFactorIdNew == null || firstFactorIdNew.isEmpty()) {
            // fall back
            firstFactorId = getString(context, KEY_FIRSTFACTORID_OLD);
        } else {
            firstFactorId = firstFactorIdNew;
        }

        return firstFactorId;
    }

    /**
     * set first factor id (FFID, old: telephone number)
     *
     * @param context           App or activity context
     * @param firstFactorId FFID
     */
    public static void setFirstFactorId(Context context, String firstFactorId) {
        setString(context, KEY_FIRSTFACTORID, firstFactorId);
    }

    /**
     * get users signature certificate
     *
     * @param context App or activity context
     * @return Users signature certificate or empty string
     */
    public static String getCert(Context context) {
        return getString(context, KEY_CERT);
    }

    /**
     * set users signature certificate
     *
     * @param context     App or activity context
     * @param certificate Users signature certificate
     */
    public static void setCert(Context context, String certificate) {
        setString(context, KEY_CERT, certificate);
    }

    /**
     * get users contract type
     *
     * @param context App or activity context
     * @return users contract type or -1 (KEY_CONTRACTTYPE not yet set)
     */
    public static Integer getContractType(Context context) {
        return getInt(context, KEY_CONTRACTTYPE);
    }

    /**
     * get users contract type
     *
     * @param context App or activity context
     * @return contract type as readable String
     */
    public static String getContractTypeString(Context context) {
        String contractType = "Handy-Signatur"; // default
        Integer contractTypeInt = getInt(context, KEY_CONTRACTTYPE);
        if (contractTypeInt == 0) {
            contractType = "Handy-Signatur";
        } else if (1 == contractTypeInt || 2 == contractTypeInt) {
            contractType = "ID Austria";
        }

        return contractType;
    }

    /**
     *  check if contract type was set
     *
     * @param context App or activity context
     * @return true if users contract type was set
     */
    public static boolean hasContractType(Context context) {
        Integer contractTypeInt = getContractType(context);
        return -1 == contractTypeInt ? false : true;
    }

    /**
     * set users contract type
     *
     * @param context      App or activity context
     * @param contractType Users contract type
     */
    public static void setContractType(Context context, Integer contractType) {
        setInt(context, KEY_CONTRACTTYPE, contractType);
    }

    /*************************************************************************************************
     * SharedPreferences functions
     *************************************************************************************************/

    /**
     * Get string value from shared preferences
     *
     * @param context Activity or app context
     * @param key     Getting value for this key
     * @return String value or empty string
     */
    private static String getString(Context context, String key) {
        if (context == null)
            return "";
        if (key == null)
            return "";
        SharedPreferences settings = context.getSharedPreferences(SIGNER_PREFERENCES, Context.MODE_PRIVATE);
        if (settings == null)
            return "";

        return settings.getString(key, "");
    }

    /**
     * Set string value in shared preferences
     *
     * @param context App or activity context
     * @param key     Key for storage
     * @param value   String value
     */
    private static void setString(Context context, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences(SIGNER_PREFERENCES, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Get integer value from shared preferences
     *
     * @param context Activity or app context
     * @param key     Getting value for this key
     * @return int value or -1 if not set
     */
    private static Integer getInt(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(SIGNER_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getInt(key, -1);
    }

    /**
     * Set integer value in shared preferences
     *
     * @param context App or activity context
     * @param key     Key for storage
     * @param value   Integer value
     */
    private static void setInt(Context context, String key, Integer value) {
        SharedPreferences settings = context.getSharedPreferences(SIGNER_PREFERENCES, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Load signer data from SignatorData object to shared preferences
     *
     * @param appContext App context
     * @param signator   Object with signer data
     */
    public static void saveSignatorData(Context appContext, SignatorData signator) {
        clear(appContext);

        String CIN = signator.cin;
        String statusTxt = signator.statustxt;
        String givenName = signator.givenname;
        String surname = signator.surname;
        Date validToDate = signator.validto;
        String beautyDate = beautify(validToDate);
        String certificateSerial = signator.serialnr;
        String firstFactorIdDec = signator.firstfactorId;
        String certificateBase64 = signator.certificate;
        Integer contractType = signator.contractType;

        if (!ThemeUtil.isOegv(appContext)) {
            // avoid printing person data for OÖ app
            LOGGER.debug(CIN);
            LOGGER.debug(statusTxt);
            LOGGER.debug(givenName);
            LOGGER.debug(surname);
            LOGGER.debug(beautyDate);
            LOGGER.debug(certificateSerial);
            LOGGER.debug(firstFactorIdDec);
            LOGGER.debug(certificateBase64);
            LOGGER.debug("contractType: " + contractType.toString());
        }

        // store in cache for later use
        SignerData.setCert(appContext, certificateBase64);
        SignerData.setCin(appContext, CIN);

        // use new preferences for later calls
        SignerData.setCertSerial(appContext, certificateSerial);
        SignerData.setGivenname(appContext, givenName);
        SignerData.setSurname(appContext, surname);
        SignerData.setStatus(appContext, statusTxt);
        SignerData.setValidity(appContext, beautyDate);
        SignerData.setFirstFactorId(appContext, firstFactorIdDec);
        SignerData.setContractType(appContext, contractType);
    }

    /*************************************************************************************************
     * private helper functions
     *************************************************************************************************/

    /**
     * private function: beautify date to "EEEE, dd. MMMM yyyy" format
     *
     * @param validTo Date object with the end of the certificates validity
     * @return Beautified date as String
     */
    private static String beautify(Date validTo) {
        String beautyDate = "";
        if (validTo != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
            beautyDate = sdf.format(validTo);
        }

        return beautyDate;
    }

}
