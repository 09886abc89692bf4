/*
 * Holds a server reply as encrypted data, an IV text and a numeric code. A code of 0 means success
 * and any other code means failure.
 */
package at.lanrotia.mobsig.library.dataClasses;

public class EncryptedServerResponse {
    private String encData = null;
    private String ivB64 = null;
    private Integer code = -1;
    private String errorMsg = null;

    public EncryptedServerResponse() {
    }

    public String getErrorMessage() {return errorMsg;}
    public void setErrorMessage(String s) {errorMsg = s;}

    public String getEncData() {return encData;}
    public void setEncData(String s) {encData = s;}

    public String getIvB64() {return ivB64;}
    public void setIvB64(String s) {ivB64 = s;}

    public Integer getCode() {return code;}
    public void setCode(Integer code) {this.code = code;}
    /**
     * Compares by value with equals, because == on Integer objects tests identity and can fail for
     * equal codes outside the cached range.
     */
    public boolean isCode(Integer code) {return this.code == null ? code == null : this.code.equals(code); }
    public boolean isErrorWithMsg() {return 107 == code.intValue();}

    public boolean isSuccess() {return (code.intValue() == 0x0);}
    public boolean hasFailure() {return (code.intValue() != 0x0);}
    /**
     * Both null and an empty string count as empty.
     */
    public boolean isEmpty() {return(encData == null || encData.length() <= 0); }
}
