package at.prilara.common;

import java.util.Date;

/**
 * Class representing essential information for a binding process.
 * This class stores details about the binding's validity period, the service URL,
 * the subject, and the environment in which the binding operates.
 */
public class BindingInformation {

    // End date of the binding's validity period.
    public final Date validTo;

    // Start date of the binding's validity period.
    public final Date validFrom;

    // URL of the binding service.
    public final String bindingServiceUrl;

    // Subject associated with the binding.
    public final String subject;

    // The environment in which the binding operates.
    public final BindingEnvironment bindingEnvironment;

    /**
     * Constructs a new BindingInformation object.
     *
     * @param validTo            The end date of the binding's validity period.
     * @param validFrom          The start date of the binding's validity period.
     * @param bindingServiceUrl  The URL for the binding's service.
     * @param subject            The subject associated with the binding.
     * @param bindingEnvironment The environment where the binding operates.
     */
    public BindingInformation(Date validTo, Date validFrom, String bindingServiceUrl, String subject, BindingEnvironment bindingEnvironment) {
        this.validTo = validTo;
        this.validFrom = validFrom;
        this.bindingServiceUrl = bindingServiceUrl;
        this.subject = subject;
        this.bindingEnvironment = bindingEnvironment;
    }

    /**
     * Returns the environment in which the binding operates.
     *
     * @return The binding's environment.
     */
    public BindingEnvironment getBindingEnvironment() {
        return bindingEnvironment;
    }

    /**
     * Returns the URL for the binding service.
     *
     * @return The binding service URL.
     */
    public String getBindingServiceUrl() {
        return bindingServiceUrl;
    }

    /**
     * Returns the subject associated with the binding.
     *
     * @return The subject of the binding.
     */
    public String getSubject() {
        return subject;
    }

    /**
     * Returns the start date of the binding's validity period.
     *
     * @return The start date of validity.
     */
    public Date getValidFrom() {
        return validFrom;
    }

    /**
     * Returns the end date of the binding's validity period.
     *
     * @return The end date of validity.
     */
    public Date getValidTo() {
        return validTo;
    }

    /**
     * Returns a string representation of the BindingInformation object.
     * This includes the validity dates, service URL, subject, and environment.
     *
     * @return A string representation of the binding information.
     */
    @Override
    public String toString() {
        return "BindingInformation{" +
                "validTo=" + validTo +
                ", validFrom=" + validFrom +
                ", bindingServiceUrl='" + bindingServiceUrl + '\'' +
                ", subject='" + subject + '\'' +
                ", bindingEnvironment=" + bindingEnvironment +
                '}';
    }
}
