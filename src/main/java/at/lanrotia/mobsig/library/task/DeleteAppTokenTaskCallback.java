/*
 * Callback told the int result of deleting an app token.
 */
package at.lanrotia.mobsig.library.task;

public interface DeleteAppTokenTaskCallback {
    void deleteSuccessful(int result);
}
