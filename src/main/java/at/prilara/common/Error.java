package at.prilara.common;

/**
 * Error callback of the library calls: receives the failure of an operation.
 */
public interface Error {
    void error(Throwable t);
}
