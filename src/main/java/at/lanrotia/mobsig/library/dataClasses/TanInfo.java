/*
 * Holds the display values of one pending TAN: a fixed reference value and identification URL, a
 * validTo string and a document count. It can also hold a ProgressBar that is attached after
 * construction.
 */
package at.lanrotia.mobsig.library.dataClasses;

import android.widget.ProgressBar;

public class TanInfo {
    private final String referenceValue;
    private final String identificationURL;
    private String validTo;
    private int numberOfDocuments;
    /**
     * volatile, so a ProgressBar set on one thread is seen by reads on another without extra
     * locking. It stays null until setProgressBar is called.
     */
    private volatile ProgressBar mProgressBar;

    public TanInfo(final String referenceValue,
                   final String identificationURL,
                   final String validTo,
                   final int numberOfDocuments) {
        this.referenceValue = referenceValue;
        this.identificationURL = identificationURL;
        this.validTo = validTo;
        this.numberOfDocuments = numberOfDocuments;
        this.mProgressBar = null;
    }

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.mProgressBar = progressBar;
    }

    public String getReferenceValue() {
        return referenceValue;
    }

    public String getIdentificationURL() {
        return identificationURL;
    }

    public String getValidTo() {
        return validTo;
    }

    public int getNumberOfDocuments() {
        return numberOfDocuments;
    }

    /**
     * Only the document count can change after construction; the reference value and URL are
     * final, and validTo has no setter.
     */
    public void setNumberOfDocuments(int numberOfDocuments) {
        this.numberOfDocuments = numberOfDocuments;
    }
}
