/*
 * Runs the splash screen: it shows the app version, then, if a network is connected, starts three
 * web requests (server list, external IP and customer lookup by internal IP) whose results are
 * stored under fixed keys through a shared StoreAdapter. A successful customer lookup saves the
 * token and user name and starts a history request. Whether the customer lookup succeeds or fails,
 * a delayed Runnable opens MainActivity and finishes this screen. With no network, a -1 message to
 * the handler shows a blocking alert instead. Parsed servers also go into a static list that other
 * classes can read.
 */
package com.seltevo.qosapplication.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.seltevo.qosapplication.R;
import com.seltevo.qosapplication.adapter.StoreAdapter;
import com.seltevo.qosapplication.constants.Constants;
import com.seltevo.qosapplication.entity.ServerInfo;
import com.seltevo.qosapplication.events.WebServiceEvent;
import com.seltevo.qosapplication.httpconnector.HttpServiceConnector;
import com.seltevo.qosapplication.listener.WebServiceListener;
import com.seltevo.qosapplication.util.NetworkUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class SplashActivity extends Activity {
    private static final String TAG = SplashActivity.class.getSimpleName();

    /**
     * Bound to the main looper, so the -1 message and the delayed navigation Runnables run on the
     * UI thread, where dialogs and activity starts are allowed; any other message code is ignored.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            int what = inputMessage.what;
            if(what == -1) {
                showAlertBox(getResources().getString(R.string.network_connection_issue));
            }
        }
    };

    /**
     * Held in a field because the button listener is built before create() returns the dialog and
     * needs it to call dismiss().
     */
    private AlertDialog alertDialog = null;

    /**
     * Static, so its contents outlive this activity instance; only parseServerInfor fills it.
     */
    public static ArrayList<ServerInfo> serverInfos = new ArrayList<ServerInfo>();
    private HttpServiceConnector mHttpServiceConnector;
    private StoreAdapter mStoreAdapter;

    /**
     * Called when the activity is first created.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_splash);

        // Fallback shown when the package lookup fails; otherwise the text is the version label, a
        // space, then versionName.
        String version = "1.0.0";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = getString(R.string.version) + " " + pInfo.versionName;
        }catch (PackageManager.NameNotFoundException er) {
            er.printStackTrace();
        }

        TextView versionNumber = findViewById(R.id.versionNumberTextView);
        versionNumber.setText(version);

        try {
            setStatusBarColor();

            // Must run before the requests start, because their callbacks write through
            // mStoreAdapter; it also blanks HISTORY_DATA so history from an earlier launch is not
            // left behind.
            initStoreAdapter();

            //Check if device has access to internet or not.
            if(isNetworkOnline()) {
                getListServerInfo();
                getExternalIpAddress();
                // The internal IP goes into the request body as the lookup key for the customer.
                getCustomerInformation(NetworkUtil.getInternalIp(true));
            }
            else {
               // Handled by mHandler, which shows the connection alert; no request is made.
               mHandler.sendEmptyMessage(-1);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getCustomerInformation(String ip) {
        if(mStoreAdapter == null) {
            initStoreAdapter();
        }

        // Cleared before the request so that a failed lookup leaves empty values rather than those
        // of an earlier session.
        mStoreAdapter.saveValue("TOKEN", "");
        mStoreAdapter.saveValue("USER_NAME", "");

        Log.d(TAG, "Start Get ISDN FROM IP:" + ip);

        String param = "{\"ip\":\"" + ip + "\",\"applicationType\":\"Android\"}";

        HttpServiceConnector connector = new HttpServiceConnector(SplashActivity.this, param, Constants.URL_GET_ISDN, "POST", true, null);
        connector.addWebServiceListener(new WebServiceListener() {
            @Override
            public void onSuccess(WebServiceEvent event) {
                try {
                    // Expects result.token and result.user.username; a missing or mistyped field
                    // throws into the catch, which leaves TOKEN and USER_NAME empty and skips the
                    // history request.
                    JSONObject json = (JSONObject)new JSONParser().parse(event.getJsonResval());
                    JSONObject result = (JSONObject)json.get("result");

                    String token = (String)result.get("token");
                    JSONObject user = (JSONObject)result.get("user");
                    String username = (String)user.get("username");
                    if(username != null && !username.equals("")) {
                        // Strip the country code prefix
                        if(username.startsWith("51")) {
                            // For example "51987654321" becomes "987654321".
                            username = username.substring(2);
                        }
                    }

                    Log.d(TAG, "Token received");
                    Log.d(TAG, "userName:" + username);
                    if(mStoreAdapter == null) {
                        initStoreAdapter();
                    }

                    mStoreAdapter.saveValue("TOKEN", token);
                    mStoreAdapter.saveValue("USER_NAME", username);

                    //Start Get Histoty Data
                    getHistoryData(username,token);
                }
                catch(Exception ex) {
                    Log.d(TAG, ex.getMessage());
                }

                // Placed outside the try so navigation happens even when parsing the response
                // failed.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent mainIntent = new Intent();
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mainIntent.setClass(getApplicationContext(), MainActivity.class);
                        startActivity(mainIntent);
                        finish();
                    }
                }, 1500);
            }

            @Override
            public void onError(WebServiceEvent event) {
                Log.d(TAG, "Login error");
                // The error path also moves on, after 1000 ms rather than 1500, with the empty
                // token and user name written earlier.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent mainIntent = new Intent();
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mainIntent.setClass(getApplicationContext(), MainActivity.class);
                        startActivity(mainIntent);
                        finish();
                    }
                }, 1000);
            }
        });
        connector.start();
    }

    private void getHistoryData(String username, String token) {
        if(mStoreAdapter == null) {
            mStoreAdapter = new StoreAdapter();
            mStoreAdapter.init(this);
        }

        // The user name becomes the last URL path segment, and the token from the customer lookup
        // is passed where the other requests pass null.
        HttpServiceConnector connector = new HttpServiceConnector(SplashActivity.this, "", Constants.URL_GET_HISTORY + "/" + username, "GET", true, token);
        connector.addWebServiceListener(new WebServiceListener() {
            @Override
            public void onSuccess(WebServiceEvent event) {
                try {
                    JSONObject json = (JSONObject)new JSONParser().parse(event.getJsonResval());
                    // json-simple parses whole numbers as Long; the null check stops unboxing from
                    // throwing when "code" is absent.
                    Long code = (Long)json.get("code");
                    if(code != null && code == Constants.RESPONSE_SUCCESS_CODE) {
                        // The whole raw body is stored, not only its data part, and only when the
                        // code matches.
                        mStoreAdapter.saveValue("HISTORY_DATA", event.getJsonResval());
                    }
                }
                catch(Exception ex) {
                    Log.d(TAG, ex.getMessage());
                }
            }

            @Override
            public void onError(WebServiceEvent event) {
            }
        });

        connector.start();
    }

    private void getListServerInfo() {
        mHttpServiceConnector = new HttpServiceConnector(this, "", Constants.URL_GET_SERVERINFO, "GET", true, null);
        mHttpServiceConnector.addWebServiceListener(new WebServiceListener() {
            @Override
            public void onSuccess(WebServiceEvent event) {
                String jsonResponse = event.getJsonResval();
                try {
                    parseServerInfor(jsonResponse);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(WebServiceEvent event) {

            }
        });

        mHttpServiceConnector.start();
    }

    /**
     * Returns the servers parsed from the response and, as side effects, refills serverInfos and
     * updates the stored SERVER_CHOOSED entry.
     */
    private List<ServerInfo> parseServerInfor(String json) throws ParseException {
        if(mStoreAdapter == null) {
            mStoreAdapter = new StoreAdapter();
            mStoreAdapter.init(getApplicationContext());
        }

        if(mStoreAdapter != null) {
            // Saved before parsing, so the raw list is kept even if parsing then throws.
            mStoreAdapter.saveValue("SERVERS_KEY", json);
        }

        String serverChoosed = "";
        if(mStoreAdapter != null) {
            // Read once before the loop, so the writes inside the loop do not change what later
            // servers are compared with; an unset key gives "".
            serverChoosed = mStoreAdapter.getValueByKey("SERVER_CHOOSED");
        }
        List<ServerInfo> retValue = new ArrayList<ServerInfo>();
        JSONObject jsonObj = (JSONObject)new JSONParser().parse(json);
        if(jsonObj.containsKey("result")) {
            JSONArray servers = (JSONArray)jsonObj.get("result");
            // A missing or empty result array leaves serverInfos as it was.
            if(servers != null && servers.size() > 0) {
                // The list outlives this screen, so a new start replaces what an earlier one loaded.
                serverInfos.clear();
                for(int i=0;i<servers.size();i++) {
                    JSONObject each = (JSONObject)servers.get(i);
                    Gson gson = new Gson();
                    ServerInfo info = gson.fromJson(each.toJSONString(), ServerInfo.class);
                    serverInfos.add(info);
                    retValue.add(info);
                    if(serverChoosed != null && !serverChoosed.equals("")) {
                        ServerInfo oldValue = gson.fromJson(serverChoosed, ServerInfo.class);
                        // A previous choice is matched by id or by IP address, and the matching
                        // entry is saved again so the stored copy has its current fields.
                        if(info.getId() == oldValue.getId() || info.getIpAddress().equals(oldValue.getIpAddress())) {
                            mStoreAdapter.saveValue("SERVER_CHOOSED", new Gson().toJson(info));
                        }
                    }
                    else {
                        // With no previous choice, each server of priority 0 or 1 overwrites the
                        // key, so the last such server in the list is the one kept.
                        if(info.getPriority() == 1 || info.getPriority() == 0) {
                            mStoreAdapter.saveValue("SERVER_CHOOSED", new Gson().toJson(info));
                        }
                    }
                    Log.d(TAG, info.getName());
                }
            }
        }

        Log.d(TAG, "Server choosed:" + mStoreAdapter.getValueByKey("SERVER_CHOOSED"));
        return retValue;
    }

    private void getExternalIpAddress() {
        mHttpServiceConnector = new HttpServiceConnector(this, "", Constants.URL_GET_EXTERNAL_IP, "GET", false, null);
        mHttpServiceConnector.addWebServiceListener(new WebServiceListener() {
            @Override
            public void onSuccess(WebServiceEvent event) {
                try {
                    JSONParser parser = new JSONParser();
                    JSONObject json = (JSONObject) parser.parse(event.getJsonResval());
                    // The "result" field holds JSON as a string, so it is parsed a second time;
                    // the IP itself is read from the top-level "extraResult".
                    JSONObject result = (JSONObject) parser.parse((String)json.get("result"));
                    String ipAddress = (String)json.get("extraResult");
                    String ipsProvider = (String)result.get("org");

                    Log.d(TAG, "IPS_PROVIDER:" + ipsProvider);
                    // Relies on mStoreAdapter having been set in onCreate before this request
                    // started.
                    mStoreAdapter.saveValue("EXTERNAL_IP_KEY", ipAddress);
                    mStoreAdapter.saveValue("IPS_PROVIDER", ipsProvider);
                }
                catch(Exception ex) {
                    Log.d(TAG, ex.getMessage());
                }
            }

            @Override
            public void onError(WebServiceEvent event) {

            }
        });

        mHttpServiceConnector.start();
    }

    private void showAlertBox(final String msg) {
        AlertDialog.Builder alertDialogBuilder = null;

        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        }else {
            alertDialogBuilder = new AlertDialog.Builder(this);
        }

        // Not cancelable, so the Close button is the only way out of the dialog, and it also
        // finishes the activity.
        alertDialogBuilder.setMessage(msg).setCancelable(false).setPositiveButton(getResources().getString(R.string.close),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                alertDialog.dismiss();
                finish();
            }
        });

        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public boolean isNetworkOnline() {
        boolean isOnline = false;
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline.
        if (netInfo != null && netInfo.isConnected()) {
            isOnline = true;
        }
        return isOnline;
    }

    private void initStoreAdapter() {
        mStoreAdapter = new StoreAdapter();
        mStoreAdapter.init(this);
        // Each call makes a new adapter and blanks HISTORY_DATA.
        mStoreAdapter.saveValue("HISTORY_DATA", "");
    }

    private void setStatusBarColor() {
        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // setStatusBarColor only takes effect when the window draws the system bar
            // backgrounds, so this flag is set first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorTextTitle));
        }
    }
}
