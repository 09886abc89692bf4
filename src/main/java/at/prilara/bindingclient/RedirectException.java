/*
 * IOException that carries a detail string in a public field; it is not set as the exception
 * message.
 */
package at.prilara.bindingclient;

import java.io.IOException;

public class RedirectException extends IOException {
    public final String detail;

    public RedirectException(final String detail) {
        this.detail = detail;
    }
}
