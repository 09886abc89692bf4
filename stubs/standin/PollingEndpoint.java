package standin;

import java.util.Map;

import static standin.SignatureServer.el;

/**
 * Stand-in for the polling endpoint (TanAppPolling.ashx?pollingid=): the state of a polling id,
 * unsigned and unencrypted; an unknown id is an error.
 */
final class PollingEndpoint extends SignatureServer.Endpoint {

    PollingEndpoint(SignatureServer server) {
        super(server);
    }

    @Override
    String answer(Map<String, String> query, String body) {
        SignatureServer.Polling polling = server.pollings.get(String.valueOf(query.get("pollingid")));
        String state = polling == null ? "error" : polling.state;
        return "<PollingResult>" + el("error", state.equals("error")) + el("finished", state.equals("finished"))
                + el("wait", state.equals("wait")) + "</PollingResult>";
    }
}
