package at.lanrotia.mobsig.library.used;

/**
 * Told when the validity of a listed TAN ran out.
 */
public interface ITimeOverHandler {
    void timeOver();
}
