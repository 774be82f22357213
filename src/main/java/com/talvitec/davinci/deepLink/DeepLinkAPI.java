/*
 * Turns incoming deep links into JSON strings and hands them to native code. Links come in two
 * ways: from the Branch library session opened in onStart, and from new intents in onNewIntent.
 * Both paths post NativeOnNewIntent through DaVinci.post. The onNewIntent path first runs
 * waitOnServices on DaVinci's executor. onCreate sets up the Branch instance that onStart relies
 * on.
 */
package com.talvitec.davinci.deepLink;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.talvitec.davinci.ActivityService;
import com.talvitec.davinci.DaVinci;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DeepLinkAPI extends ActivityService {

    /**
     * Receives either {"params": ...} with Branch referring parameters or the ParseUriToJson
     * result, which is an empty string when parsing failed.
     */
    static private native void NativeOnNewIntent(String uri);

    static private native void nativeDeepLinkInit();

    private static final String TAG = "DeepLinkAPI";

    private final DaVinci _daVinci;

    /**
     * The native init runs during construction, so the native library must already be loaded or
     * this throws UnsatisfiedLinkError.
     */
    public DeepLinkAPI(DaVinci davinci) {
        _daVinci = davinci;
        nativeDeepLinkInit();
    }

    /**
     * The package name serves as the store id. If no app handles the market scheme, the same
     * listing is opened as a web page instead.
     */
    public void openAppStorePage() {
        final String appName = _daVinci.getMainActivity().getPackageName();
        try {
            Log.i(TAG, "openAppStorePage: market://details?id=" + appName);
            _daVinci.getMainActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
        } catch (ActivityNotFoundException anfe) {
            Log.i(TAG, "openAppStorePage market call failed attempting http link: https://play.google.com/store/apps/details?id=" + appName);
            _daVinci.getMainActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates the Branch singleton from the application context so that the later getInstance
        // calls, including the one in onStart, find it.
        Branch.getAutoInstance(_daVinci.getMainActivity().getApplicationContext());
        Branch.getInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        Branch branch = Branch.getInstance();
        // Branch reads the link from the activity's current intent data, which onNewIntent keeps
        // updated. On error nothing reaches native code.
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    JSONObject objParams = new JSONObject();
                    try {
                        objParams.put("params", referringParams);
                    } catch (JSONException je) {
                        Log.i(TAG, "error parsing JSon object from Branch.io");
                        return;
                    }
                    final String jsonReferingParams = objParams.toString();
                    _daVinci.post(new Runnable() {
                        @Override
                        public void run() {
                            NativeOnNewIntent(jsonReferingParams);
                        }
                    });
                }
            }
        }, _daVinci.getMainActivity().getIntent().getData(), _daVinci.getMainActivity());
    }

    @Override
    public void onNewIntent(Intent in) {

        super.onNewIntent(in);
        // Replacing the activity intent makes later getIntent calls, such as the one in onStart,
        // see this link rather than the launch intent.
        _daVinci.getMainActivity().setIntent(in);

        if (in.getData() == null)
            return;

        final String jsonReferingParams = ParseUriToJson(in.getData().toString());
        Log.i(TAG, "onNewIntent: " + jsonReferingParams);
        // waitOnServices runs on an executor thread rather than inside this callback, and the
        // native call is posted only after it returns.
        _daVinci.getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                _daVinci.waitOnServices();
                _daVinci.post(new Runnable() {
                    @Override
                    public void run() {
                        NativeOnNewIntent(jsonReferingParams);
                    }
                });
            }
        });
    }

    private String ParseUriToJson(String uriAsString) {
        URI uri;
        try {
            uri = new URI(uriAsString);
        } catch (URISyntaxException e) {
            Log.i(TAG, "error parsing uri: " + uriAsString);
            return "";
        }

        JSONObject objParams = new JSONObject();
        try {
            objParams.put("uri", uriAsString);
            objParams.put("scheme", uri.getScheme());
            objParams.put("host", uri.getHost());
            objParams.put("path", uri.getPath());
            objParams.put("port", uri.getPort());
            JSONObject jsonParamsObject = new JSONObject();
            List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");
            for (NameValuePair param : params) {
                jsonParamsObject.put(param.getName(), param.getValue());
            }
            objParams.put("params", jsonParamsObject);
        } catch (JSONException je) {
            Log.i(TAG, "error parsing uri: " + uriAsString);
            return "";
        }
        return objParams.toString();
    }
}
