/*
 * Sends the plugin's participant and topic calls to the push server over Volley. Each public
 * method builds a URL from the base url, the fixed projects path and the project key. It puts a
 * JSON body, or no body, into a request from one of the two builders, adds it to the lazily
 * created shared queue and returns the future. Both builders add the API key header, turn non-2xx
 * responses seen during parsing into errors and apply the same retry policy.
 */
package at.gv.brz.oegvat.mpns.app.plugin.android;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds Volley requests against the participants API. All calls share one request queue and each
 * returns a RequestFuture that acts as both success and error listener. Its get() blocks, and a
 * failure surfaces as ExecutionException wrapping the VolleyError.
 */
public class RestClient
{

	private static final String TAG = "RegParticipantWorker";
	private static final String ENDPOINT_URL = "api/v1/projects/";
	private String url;
	private String apiKey;
	/**
	 * Static, so all RestClient instances post to one queue. It is created on first use by
	 * getRequestQueue and never replaced.
	 */
	private static RequestQueue sharedQueue;

	/**
	 * Synchronized so that two threads asking at once cannot each build a queue. The application
	 * context is used so the queue does not keep the caller's Activity or Service alive.
	 * Volley.newRequestQueue also starts the queue's dispatch threads.
	 */
	private static synchronized RequestQueue getRequestQueue(Context context) {
		if (sharedQueue == null) {
			sharedQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
		return sharedQueue;
	}

	public RestClient(String url, String apiKey) {
		// Ensures exactly one slash before the path, so base 'srv' and 'srv/' both give
		// 'srv/api/v1/projects/...'. A null url throws NullPointerException here.
		this.url = url.endsWith("/") ? url : url + "/";
		this.apiKey = apiKey;
	}

	/**
	 * POSTs to the participants collection URL, which has no participant id, with the Firebase id
	 * and the new client id. The future yields the parsed response JSON.
	 */
	public RequestFuture<JSONObject> registerFirebaseId(String firebaseId, String projectKey, String newClientID, Context context) throws JSONException {
		final RequestQueue requestQueue = getRequestQueue(context);
		RequestFuture<JSONObject> future = RequestFuture.newFuture();

		final JSONObject data = new JSONObject();
		data.put("firebaseId",firebaseId);
		data.put("firebaseInstanceId",newClientID);

		JsonObjectRequest req = buildJsonObjectRequest(Request.Method.POST, getParticipantEndopoint(projectKey), data, future, future);
		requestQueue.add(req);
		return future;
	}

	public RequestFuture<JSONObject> registerTopic(String participantId, String projectKey, String topic, Context context) throws JSONException {
		RequestFuture<JSONObject> future = RequestFuture.newFuture();

		JsonObjectRequest req = buildJsonObjectRequest(Request.Method.PATCH, getParticipantEndpoint(projectKey, participantId), createTopicJSONObject(topic), future, future);
		getRequestQueue(context).add(req);
		return future;
	}

	public RequestFuture<JSONObject> unregisterTopic(String participantId, String projectKey, String topic, Context context) throws JSONException {
		RequestFuture<JSONObject> future = RequestFuture.newFuture();

		// The body is the same as in registerTopic; only the unsubscribe=true query parameter
		// tells the two PATCH calls apart.
		JsonObjectRequest req = buildJsonObjectRequest(Request.Method.PATCH, String.format("%s?unsubscribe=true", getParticipantEndpoint(projectKey, participantId)), createTopicJSONObject(topic), future, future);
		getRequestQueue(context).add(req);
		return future;
	}

	public RequestFuture<JSONObject> updateParticipant(String firebaseId, String participantId, String projectKey, Context context) throws JSONException {
		final RequestQueue requestQueue = getRequestQueue(context);
		RequestFuture<JSONObject> future = RequestFuture.newFuture();

		final JSONObject data = new JSONObject();
		data.put("firebaseId",firebaseId);

		JsonObjectRequest req = buildJsonObjectRequest(Request.Method.PATCH, getParticipantEndpoint(projectKey, participantId), data, future, future);
		requestQueue.add(req);
		return future;
	}

	public RequestFuture<String> deleteParticipant(String participantId, String projectKey, boolean deleteFirebaseInstance, Context context) {
		final RequestQueue requestQueue = getRequestQueue(context);
		RequestFuture<String> future = RequestFuture.newFuture();

		String endpoint = getParticipantEndpoint(projectKey, participantId);
		// The query parameter is added only when the flag is true, so false sends a plain DELETE.
		if(deleteFirebaseInstance) {
			endpoint += "?deleteFirebaseInstance=true";
		}
		StringRequest req = buildStringRequest(Request.Method.DELETE, endpoint, future, future);
		requestQueue.add(req);
		return future;
	}

	public RequestFuture<JSONObject> unregisterTopicQuery(String participantId, String projectKey, String topicQuery, Context context) {
		final RequestQueue requestQueue = getRequestQueue(context);
		RequestFuture<JSONObject> future = RequestFuture.newFuture();

		// topicQuery goes into the URL encoded, and the body is an empty JSON object.
		JsonObjectRequest req = buildJsonObjectRequest(Request.Method.PATCH, String.format("%s?unsubscribe=true&unsubscribeQuery=%s", getParticipantEndpoint(projectKey, participantId), Uri.encode(topicQuery)), new JSONObject(), future, future);
		requestQueue.add(req);
		return future;
	}

	/**
	 * Builds {"topics":[{"topicName": topic}]}, a one-element list that both topic PATCH calls
	 * send.
	 */
	private JSONObject createTopicJSONObject(String topic) throws JSONException {
		JSONObject data = new JSONObject();
		JSONArray topics = new JSONArray();
		JSONObject topicObj = new JSONObject();
		topicObj.put("topicName", topic);
		topics.put(topicObj);
		data.put("topics", topics);
		return data;
	}

	/**
	 * With participantId null the result ends in 'participants/', the collection URL used by the
	 * POST. Otherwise the id is appended: base 'srv/', key 'K' and id 'P' give
	 * 'srv/api/v1/projects/K/participants/P'. Key and id are inserted as given, without URL
	 * encoding.
	 */
	private String getParticipantEndpoint(String projectKey, String participantId){
		String endpoint = String.format("%s%s%s/participants/", this.url, ENDPOINT_URL, projectKey);
		if (participantId != null){
			endpoint = String.format("%s%s", endpoint, participantId);
		}

		return  endpoint;
	}

	private String getParticipantEndopoint (String projectKey) {
		return getParticipantEndpoint(projectKey, null);
	}

	/**
	 * With one retry, a timed-out request is sent at most twice, and the multiplier 1.0 doubles
	 * the timeout for the second attempt.
	 */
	private void setRetryPolicy(final Request<?> request) {
		// Volley's default initial timeout, one retry, backoff multiplier 1.0, for every request
		// this class builds.
		request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 1, 1.0f));
	}
	private JsonObjectRequest buildJsonObjectRequest(int method, String url, JSONObject body, Response.Listener<JSONObject> onSuccess, Response.ErrorListener onFailure) {
		JsonObjectRequest request = new JsonObjectRequest(method, url, body, onSuccess, onFailure) {
			@Override
			protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
				// Status 200 to 299 goes to the parent JSON parser, so a 2xx with an empty body
				// comes back as a parse error rather than a result. Any other status that reaches
				// parsing is delivered as a VolleyError that carries the response, so its status
				// code can be inspected.
				if(response.statusCode < 300 && response.statusCode >= 200) {
					return super.parseNetworkResponse(response);
				} else {
					Log.w(TAG, "errorParsingNetworkResponse statusCode:" + response.statusCode);
					return Response.error(new VolleyError(response));
				}
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<>();
				headers.putAll(super.getHeaders());
				// Put after the parent headers are copied, so this key replaces any parent header
				// of the same name.
				headers.put("X_APP_API_KEY", apiKey);

				return headers;
			}

		};
		setRetryPolicy(request);
		return request;
	}

	private StringRequest buildStringRequest(int method, String url, Response.Listener<String> onSuccess, Response.ErrorListener onFailure) {
		StringRequest request = new StringRequest(method, url, onSuccess, onFailure) {
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				// Same status check as the JSON builder, but without the warning log. A 2xx with
				// an empty body succeeds with an empty string.
				if(response.statusCode < 300 && response.statusCode >= 200) {
					return super.parseNetworkResponse(response);
				} else {
					return Response.error(new VolleyError(response));
				}
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<>();
				headers.putAll(super.getHeaders());
				headers.put("X_APP_API_KEY", apiKey);

				return headers;
			}

		};
		setRetryPolicy(request);
		return request;
	}
}
