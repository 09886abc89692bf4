/*
 * EnablePushTask passes true here only for result code -1.
 */
package at.lanrotia.mobsig.library.task;

public interface EnablePushTaskListener {
    void pushEnabled(boolean enabled);
}
