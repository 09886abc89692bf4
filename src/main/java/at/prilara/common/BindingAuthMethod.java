package at.prilara.common;

/**
 * Enum representing different authentication methods used in the binding process.
 */
public enum BindingAuthMethod {
    QR_CODE,  // QR code-based authentication.
    VDA,  // Authentication via the VDA component.
    EIDAS  // eIDAS authentication.
}
