/*
 * Stand-in for the Facebook SDK (sign-in and the Graph API), whose service can't be reached.
 * Requests are answered from the request itself, asynchronously on the main looper: without a
 * token, an error; otherwise a small in-memory store of objects by path, where "me" is the
 * token's user: GET gives the object (only the asked "fields" when given), POST sets its
 * parameters on it, DELETE removes it.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private static final Map<String, JSONObject> store = new HashMap<>();

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        // The bundle is kept as given, so null parameters make a POST or GET request throw; the
        // SDK stores a copy and treats null as an empty bundle.
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", new Bundle(), HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public static void executeBatchAsync(GraphRequest... requests) {
        Handler main = new Handler(Looper.getMainLooper());
        for (final GraphRequest request : requests) {
            // Each answer is built at once on the calling thread and only the callback is
            // deferred, whereas the SDK sends the batch over the network in the background.
            final GraphResponse response = request.answer();
            main.post(new Runnable() {
                @Override
                public void run() {
                    request.callback.onCompleted(response);
                }
            });
        }
    }

    private GraphResponse answer() {
        if (accessToken == null) {
            return new GraphResponse(null, new FacebookRequestError("No access token: log in first"));
        }
        String id = graphPath.replaceFirst("^/", "");
        if (id.equals("me")) {
            id = accessToken.getUserId();
        }
        try {
            synchronized (store) {
                JSONObject object = store.containsKey(id) ? store.get(id) : new JSONObject().put("id", id);
                switch (httpMethod) {
                    case DELETE:
                        store.remove(id);
                        return new GraphResponse(new JSONObject().put("success", true), null);
                    case POST:
                        for (String key : parameters.keySet()) {
                            object.put(key, parameters.getString(key));
                        }
                        store.put(id, object);
                        return new GraphResponse(new JSONObject(object.toString()), null);
                    default:
                        String fields = parameters.getString("fields");
                        if (fields == null) {
                            return new GraphResponse(new JSONObject(object.toString()), null);
                        }
                        JSONObject picked = new JSONObject();
                        for (String field : fields.split(",")) {
                            picked.putOpt(field, object.opt(field));
                        }
                        return new GraphResponse(picked, null);
                }
            }
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
        }
    }
}
