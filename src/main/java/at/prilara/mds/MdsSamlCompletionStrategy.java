/*
 * A SAML completion strategy for executeStartAuth that takes none of the completion paths: cookie
 * completion reports an AuthenticationException through the error callback it was built with,
 * while artifact and post completion return false.
 */
package at.prilara.mds;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import at.prilara.authclient.SamlCompletionStrategy;
import at.prilara.common.ContextAdapter;
import at.prilara.common.Error;
import at.prilara.common.exception.detail.UnexpectedErrorException;
import at.prilara.common.exception.general.AuthenticationException;

public class MdsSamlCompletionStrategy implements SamlCompletionStrategy {

    public final Error error;
    public final ContextAdapter contextAdapter;

    public MdsSamlCompletionStrategy(Error error, ContextAdapter contextAdapter) {
        this.error = error;
        this.contextAdapter = contextAdapter;
    }

    @Override
    public void completeCookie(String url, String cookie) {
        // this path is not expected here
        error.error(AuthenticationException.build(new UnexpectedErrorException("completeCookie not expected"), contextAdapter));
    }

    @Override
    public boolean completeArtifact(String url, @NonNull String samlArtifact, @Nullable String relayState) {
        return false;
    }

    @Override
    public boolean completePost(String url, String samlResponse, String relayState) {
        return false;
    }
}
