/*
 * Carries the values of one authentication request as a mutable bean that Android can pass between
 * components as a Parcelable. The Parcel constructor and writeToParcel must read and write the
 * same fields in the same order and types, because a Parcel holds no field names. CREATOR is how
 * the platform rebuilds instances from a Parcel.
 */
package at.lanrotia.mobsig.library.dataClasses;

import android.os.Parcel;
import android.os.Parcelable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TANData implements Parcelable {
    /**
     * These constants name the values used for authCodeType, but setAuthCodeType accepts any int.
     */
    public static final int AUTH_CODE_TYPE_TAN = 0;
    public static final int AUTH_CODE_TYPE_QR = 1;
    public static final int AUTH_CODE_TYPE_FINGERPRINT = 2;
    public static final int AUTH_CODE_TYPE_EID_Registrierung = 5;
    private static final Logger LOGGER = LoggerFactory.getLogger(TANData.class);

    /**
     * The platform looks up this static CREATOR field by name, and createFromParcel delegates to
     * the Parcel constructor.
     */
    public static final Parcelable.Creator<TANData> CREATOR = new Parcelable.Creator<TANData>() {
        @Override
        public TANData createFromParcel(Parcel source) {
            return new TANData(source);
        }

        @Override
        public TANData[] newArray(int size) {
            return new TANData[size];
        }
    };
    private String tan = null;
    private String identificationURL = null;
    private String smsText = null;
    private String validTo = null;
    private String webDataUrl = null;
    private String referenceValue = null;
    /**
     * Boxed so it can stay null until setNumDocs runs, and getNumDocs returns it as it is.
     */
    private Integer numDocs = null;
    private String nonceToSign = null;
    /**
     * The defaults are a plain TAN type and a visible reference value, which the no-argument
     * constructor keeps.
     */
    private int authCodeType = AUTH_CODE_TYPE_TAN;
    private boolean showReferenceValue = true;


    public TANData() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The final byte becomes
     * showReferenceValue, where any non-zero value means true.
     */
    protected TANData(Parcel source) {
        tan = source.readString();
        identificationURL = source.readString();
        smsText = source.readString();
        validTo = source.readString();
        webDataUrl = source.readString();
        referenceValue = source.readString();
        numDocs = source.readInt();
        nonceToSign = source.readString();
        authCodeType = source.readInt();
        showReferenceValue = source.readByte() != 0;
    }

    /**
     * Copies each field from source except showReferenceValue, which keeps its default of true in
     * the new object.
     */
    public TANData(TANData source) {
        tan = source.tan;
        identificationURL = source.identificationURL;
        smsText = source.smsText;
        validTo = source.validTo;
        webDataUrl = source.webDataUrl;
        referenceValue = source.referenceValue;
        numDocs = source.numDocs;
        nonceToSign = source.nonceToSign;
        authCodeType = source.authCodeType;

    }

    public String getTan() {
        return tan;
    }

    public void setTan(String tan) {
        this.tan = tan;
    }

    public String getIdentificationURL() {
        return identificationURL;
    }

    public void setIdentificationURL(String identificationURL) {
        this.identificationURL = identificationURL;
    }

    public String getSmsText() {
        return smsText;
    }

    public void setSmsText(String smsText) {
        this.smsText = smsText;
    }

    public String getValidTo() {
        return validTo;
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }

    public String getWebDataUrl() {
        return webDataUrl;
    }

    public void setWebDataUrl(String webDataUrl) {
        this.webDataUrl = webDataUrl;
    }

    public String getReferenceValue() {
        return referenceValue;
    }

    public void setReferenceValue(String referenceValue) {
        this.referenceValue = referenceValue;
    }

    public Integer getNumDocs() {
        return numDocs;
    }

    /**
     * Any parse failure is logged and stores 1, for example null or "abc". "3" stores 3.
     */
    public void setNumDocs(String numDocs) {
        try {
            this.numDocs = Integer.parseInt(numDocs);
        } catch (Exception e) {
            LOGGER.error("Exception", e);
            this.numDocs = 1;
        }
    }

    public String getNonceToSign() {
        return nonceToSign;
    }

    public void setNonceToSign(String nonceToSign) {
        this.nonceToSign = nonceToSign;
    }

    public int getAuthCodeType() {
        return authCodeType;
    }

    public void setAuthCodeType(int authCodeType) {
        this.authCodeType = authCodeType;
    }

    public boolean isShowReferenceValue() {
        return showReferenceValue;
    }

    public void setShowReferenceValue(boolean showReferenceValue) {
        this.showReferenceValue = showReferenceValue;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tan);
        dest.writeString(identificationURL);
        dest.writeString(smsText);
        dest.writeString(validTo);
        dest.writeString(webDataUrl);
        dest.writeString(referenceValue);
        // writeInt takes a primitive, so the boxed numDocs is unboxed at this point.
        dest.writeInt(numDocs);
        dest.writeString(nonceToSign);
        dest.writeInt(authCodeType);
        // The boolean is written as one byte, 1 or 0, matching the byte read in the Parcel
        // constructor.
        dest.writeByte((byte) (showReferenceValue ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
