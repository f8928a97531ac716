/*
 * Runs one HTTP request on its own thread and reports the outcome to registered WebServiceListener
 * objects. run builds a Handler on the main looper and then calls sendRequest. sendRequest checks
 * connectivity, sends a GET, POST or DELETE to the stored URL with an optional bearer token, and
 * reads the body as text. Success calls onSuccess directly on this worker thread. Each failure
 * path posts message -1 instead, so onError runs on the main thread with "-1" as its data.
 * Listeners added after start() may miss the result.
 */
package com.seltevo.qosapplication.httpconnector;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.seltevo.qosapplication.events.WebServiceEvent;
import com.seltevo.qosapplication.listener.EventListenerList;
import com.seltevo.qosapplication.listener.WebServiceListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class HttpServiceConnector extends Thread {

    private static final String TAG = HttpServiceConnector.class.getSimpleName();
    /**
     * Request body, used only by the POST branch; GET and DELETE send no body.
     */
    private String mRequest;
    private String mMethod;
    private String mUrlRequest;
    private Context mContext;
    private EventListenerList eventListenerList = new EventListenerList();
    /**
     * Created only in run and bound to the main looper, so messages it handles run on the UI
     * thread, not this one.
     */
    private Handler mHandler;
    private String token;
    /**
     * When true, the body must parse as a JSON object with an integer "code" before success is
     * reported.
     */
    private boolean checkResultCode;
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_DELETE="DELETE";


    /**
     * method is matched with equals against the METHOD_ constants, so it is case-sensitive. A null
     * or empty token means no Authorization header is sent.
     */
    public HttpServiceConnector(Context context, String request, String urlRequest, String method, boolean checkResultCode, String token) {
        this.mContext = context;
        this.mRequest = request;
        this.mUrlRequest = urlRequest;
        this.mMethod = method;
        this.token = token;
        this.checkResultCode=checkResultCode;
        Log.d(TAG, "Message Request:" + mRequest);
    }

    @Override
    public void run() {
        Looper.prepare();

        // Only what == -1 reaches listeners, as onError with "-1" as the event data. The 200
        // message sent from sendRequest produces no event here.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == -1) {
                    WebServiceEvent event = new WebServiceEvent(this, "-1");
                    fireWebServicesErrorEvent(event);
                }
            }
        };
        try {
            // ConnectTimeoutException and SocketTimeoutException both extend IOException, so a
            // timeout also ends here and becomes an error event.
            sendRequest(mRequest, mMethod);
        } catch (IOException e) {
            mHandler.sendEmptyMessage(-1);
        }
    }

    /**
     * Takes the URL and token from fields but the body and method from its arguments. It posts
     * through mHandler, which only run assigns, so run calls it after building the handler.
     */
    public void sendRequest(String request, String method) throws IOException, ConnectTimeoutException, SocketTimeoutException {
        if (isNetworkOnline()) {
            HttpResponse result = null;
            if (METHOD_POST.equals(method)) {
                BasicHttpParams httpParameters = new BasicHttpParams();
                // Two-minute connect and read limits apply only to POST; GET and DELETE use the
                // client's default timeouts.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 120000);
                HttpConnectionParams.setSoTimeout(httpParameters, 120000);
                HttpProtocolParams.setContentCharset(httpParameters, HTTP.UTF_8);
                HttpProtocolParams.setHttpElementCharset(httpParameters, HTTP.UTF_8);
                HttpClient httpClient = new DefaultHttpClient(httpParameters);
                httpClient.
                        getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 120000);
                httpClient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, HTTP.UTF_8);
                HttpPost httpPostRequest = new HttpPost(mUrlRequest);
                StringEntity strEntity = null;
                try {
                    // Encodes the body as UTF-8 bytes, so non-ASCII JSON text keeps its
                    // characters; the JSON content type is also set as a request header below.
                    strEntity = new StringEntity(request, "UTF-8");
                    strEntity.setContentEncoding(HTTP.UTF_8);
                    strEntity.setContentType("application/json;charset=UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                httpPostRequest.setEntity(strEntity);
                httpPostRequest.setHeader("Accept-Charset", "utf-8");
                httpPostRequest.setHeader("Accept", "application/json");
                httpPostRequest.setHeader("Content-type", "application/json;charset=UTF-8");
                httpPostRequest.setHeader("Accept-Language", "vi-VN");
                // Skips the header for both null and empty text, so an empty token never sends a
                // bare "Bearer ".
                if (token != null && !"".equals(token)) {
                    httpPostRequest.setHeader("Authorization", "Bearer " + token);
                }
                result = httpClient.execute(httpPostRequest);
                result.addHeader("Content-Type", "application/json; charset=UTF-8");
            } else if (METHOD_GET.equals(method)) {
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGetRequest = new HttpGet(mUrlRequest);
                if (token != null && !"".equals(token)) {
                    httpGetRequest.setHeader("Authorization", "Bearer " + token);
                }
                result = httpClient.execute(httpGetRequest);
            }else if (METHOD_DELETE.equals(method)){
                HttpClient httpClient = new DefaultHttpClient();
                HttpDelete httpDeleteRequest = new HttpDelete(mUrlRequest);
                if (token != null && !"".equals(token)) {
                    httpDeleteRequest.setHeader("Authorization", "Bearer " + token);
                }
                result = httpClient.execute(httpDeleteRequest);
            }

            // The whole body is read as UTF-8 text with line breaks dropped. A response without a
            // body, such as 204, reads as empty text.
            String responseResult = result.getEntity() == null ? "" : getStringFromInputStream(result.getEntity().getContent());
            Log.d(TAG, responseResult);
            if (responseResult != null) {
                try {
                    // A success event needs a JSON object whose "code" is an integer, which
                    // json-simple returns as Long. A missing "code", a non-object body, a parse
                    // failure or a listener's exception is caught below and posts -1, the error.
                    // The code value itself is logged but never changes the outcome.
                    if(checkResultCode){
                        JSONParser parser = new JSONParser();
                        JSONObject json = (JSONObject) parser.parse(responseResult);
                        long code = (Long) json.get("code");
                        Log.d(TAG, "Response Code:" + code);
                        mHandler.sendEmptyMessage(200);
                        WebServiceEvent event = new WebServiceEvent(this, responseResult);
                        fireWebServicesSuccessEvent(event);

                    }else{
                        // The HTTP status is not read on either branch, so any body, including
                        // empty text from a 204, goes to onSuccess.
                        mHandler.sendEmptyMessage(200);
                        WebServiceEvent event = new WebServiceEvent(this, responseResult);
                        fireWebServicesSuccessEvent(event);
                    }

                } catch (Exception ex) {
                    mHandler.sendEmptyMessage(-1);
                }
            }

        } else {
            // No request is made when there is no connected network; listeners get the same "-1"
            // error as for a failed request.
            mHandler.sendEmptyMessage(-1);
        }

    }

    /**
     * Stores the listener under the WebServiceListener.class key, which both fire methods match
     * on.
     */
    public void addWebServiceListener(WebServiceListener l) {
        eventListenerList.add(WebServiceListener.class, l);
    }

    /**
     * The null and count checks make removal a no-op on an empty list.
     */
    public void removeWebServiceListener(WebServiceListener l) {
        if (eventListenerList != null && eventListenerList.getListenerCount() > 0) {
            eventListenerList.remove(WebServiceListener.class, l);
        }
    }

    /**
     * Reads the list as alternating class and listener entries, which is why i steps by two. It
     * runs on the calling worker thread. If a listener throws, sendRequest catches it and posts
     * -1, so listeners before it get onSuccess and all get onError for the same request.
     */
    public void fireWebServicesSuccessEvent(WebServiceEvent event) {
        Object[] listeners = eventListenerList.getListenerList();
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == WebServiceListener.class) {
                ((WebServiceListener) listeners[i + 1]).onSuccess(event);
            }
        }
    }

    /**
     * Called from the handler, so listeners receive onError on the main thread.
     */
    public void fireWebServicesErrorEvent(WebServiceEvent event) {
        Object[] listeners = eventListenerList.getListenerList();
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == WebServiceListener.class) {
                ((WebServiceListener) listeners[i + 1]).onError(event);
            }
        }
    }

    /**
     * readLine strips line terminators, so a body of "a\nb" becomes "ab". A read error is thrown,
     * so a cut body is never passed on.
     */
    private static String getStringFromInputStream(InputStream stream) throws IOException {
        BufferedReader br = null;
        String line = null;
        StringBuilder sb = new StringBuilder();
        try {
            br = new BufferedReader(new InputStreamReader(stream, HTTP.UTF_8));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Reports only local connectivity, not whether the server is reachable; it returns false when
     * there is no active network or it is not connected.
     */
    public boolean isNetworkOnline() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();

    }

}
