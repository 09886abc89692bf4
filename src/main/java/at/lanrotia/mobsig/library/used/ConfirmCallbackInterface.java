package at.lanrotia.mobsig.library.used;

/**
 * Told when the user confirmed the notice with the given id.
 */
public interface ConfirmCallbackInterface {
    void confirm(int notificationId);
}
