package at.lanrotia.mobsig.library.constants;

/**
 * What follows a successful fingerprint signature.
 */
public enum NextStep {
    notSpecified,
    pwdResetStart,
    pwdResetChange
}
