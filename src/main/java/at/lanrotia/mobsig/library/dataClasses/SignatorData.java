package at.lanrotia.mobsig.library.dataClasses;

import java.util.Date;

/**
 * The signer and certificate data of the activated account.
 */
public class SignatorData {
    public String cin;
    public String statustxt;
    public String givenname;
    public String surname;
    public String serialnr;
    public String firstfactorId;
    /**
     * Base64 DER of the signer certificate.
     */
    public String certificate;
    public Date validto;
    public Integer contractType;
    public int status;
    public boolean hasPhoneNumber;
    public boolean renewable;
    public boolean canUpgradeToIDAustriaFull;
}
