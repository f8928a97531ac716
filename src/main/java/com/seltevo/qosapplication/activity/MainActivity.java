/*
 * Runs the app's main screen: a tab host with speed test, history and settings tabs, a listener
 * that stores signal readings, and first-launch dialogs. onCreate sets the status bar colour and
 * builds the tabs. It registers the signal listener, greets the user by stored name and starts
 * AutoTestService when that option is on. It then shows the terms dialog until accepted and asks
 * for fine location. The listener writes RSCP and SINGESTRENGTH values through the StoreAdapter it
 * shares with onCreate and the terms dialog. Back presses are blocked while the terms dialog is
 * open and otherwise go first to the current tab's own stack; onDestroy unregisters the listener.
 */
package com.seltevo.qosapplication.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTabHost;

import com.seltevo.qosapplication.R;
import com.seltevo.qosapplication.adapter.StoreAdapter;
import com.seltevo.qosapplication.fragment.HistoryFragment;
import com.seltevo.qosapplication.fragment.SettingFragment;
import com.seltevo.qosapplication.fragment.SpeedTestFragment;
import com.seltevo.qosapplication.fragment.TabRootFragment;
import com.seltevo.qosapplication.service.AutoTestService;
import com.seltevo.qosapplication.util.MapUtil;
import com.seltevo.qosapplication.views.TextViewPlus;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Holds the one StoreAdapter, TelephonyManager and listener that its callbacks share;
 * termConditionShowing ties the terms dialog to back handling.
 */
public class MainActivity extends FragmentActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Shared by the listener, getRSSI and getSignalStrength to tell an unknown GSM reading apart
     * from a real one.
     */
    public static final int UNKNOW_CODE = 99;

    private FragmentTabHost mTabHost;
    private StoreAdapter mStoreAdapter;
    private MyPhoneStateListener myPhoneStateListener;
    /**
     * Divisor for the percent figure; a reading of 31 maps to 100 percent.
     */
    private int MAX_SIGNAL_DBM_VALUE = 31;

    /**
     * Set in onCreate before the listener is registered; both signal helpers read the network type
     * from it, so they rely on that order.
     */
    private TelephonyManager tel;

    /**
     * True from the moment the terms dialog opens until its accept button is pressed;
     * onBackPressed ignores back presses while it is set.
     */
    private boolean termConditionShowing = false;
    /**
     * Kept in a field so the close button's listener can dismiss the greeting dialog.
     */
    private AlertDialog alertDialog;


    private class MyPhoneStateListener extends PhoneStateListener {
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            Log.d(TAG, "Level Network:" + signalStrength.isGsm());
            // getGsmSignalStrength() reports 99 when the signal is unknown; such readings are
            // skipped and nothing is stored, except on LTE, whose values are read apart.
            if (signalStrength != null && (signalStrength.getGsmSignalStrength() != UNKNOW_CODE
                    || tel.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE)) {
                int signalStrengthInPercent = calculateSignalStrengthInPercent(signalStrength.getGsmSignalStrength());
                Log.d(TAG, "====================RSCP================:" + getSignalStrength(signalStrength));
                Log.d(TAG, "====================RSSI================:" + getRSSI(signalStrength));
                // Created on demand so a reading can always be stored, even if the store has not
                // been built yet.
                if (mStoreAdapter == null) {
                    mStoreAdapter = new StoreAdapter();
                    mStoreAdapter.init(MainActivity.this);
                }
                // RSCP gets the value from getSignalStrength and SINGESTRENGTH the one from
                // getRSSI, each saved as a decimal string and both worked out from the same
                // SignalStrength.
                mStoreAdapter.saveValue("RSCP", String.valueOf(getSignalStrength(signalStrength)));
                mStoreAdapter.saveValue("SINGESTRENGTH", String.valueOf(getRSSI(signalStrength)));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Setup runs in one try block, so a failure in any step does not stop the terms and
        // location checks below; the stack trace is only written into a local StringWriter.
        try {
            setStatusBarColor();
            initTabs();
            tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            myPhoneStateListener = new MyPhoneStateListener();
            if (tel != null) {
                tel.listen(myPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            }
            if (mStoreAdapter == null) {
                initStoreAdapter();
            }
            // A missing or empty USER_NAME falls back to the guest string, which then fills the
            // placeholder in message_to_show.
            String name = mStoreAdapter.getValueByKey("USER_NAME");
            if (name == null || name.equals("")) {
                name = getResources().getString(R.string.guest);
            }
            String message = String.format(getResources().getString(R.string.message_to_show), name);
            showAlertBox(message);
            String manufacturer = Build.MANUFACTURER;
            String brand = android.os.Build.BRAND;
            String product = android.os.Build.PRODUCT;
            String model = android.os.Build.MODEL;
            Log.d(TAG, "Device Name:" + manufacturer + "-" + brand + "-" + product + "-" + model);

            // An option value of 1 means automatic testing is on; the service is started only when
            // the ActivityManager does not already list it as running.
            int isAutoTest = mStoreAdapter.getOptionByKey("AUTO_TEST_KEY");
            if (isAutoTest == 1 && !isMyServiceRunning(AutoTestService.class)) {
                startService(new Intent(getBaseContext(), AutoTestService.class));
            }
        } catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
        }

        // Repeated here because the try block may have failed before the store was created.
        if (mStoreAdapter == null) {
            initStoreAdapter();
        }
        // A value of 0 means the terms were never accepted, so the dialog is shown on every launch
        // until its accept button stores 1.
        int termAccepted = mStoreAdapter.getOptionByKey("TERM_ACCEPTED");
        if (termAccepted == 0) {
            showTermAlertBox(getResources().getString(R.string.term_condition));
        }
        checkLocationPermission();

    }

    /**
     * Asks for fine location with request code 0 when it is not granted, and the answer arrives in
     * onRequestPermissionsResult. When it is already granted, the location lookup starts at once.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        } else {
            getLocationAndAddress();
        }
    }

    private void initStoreAdapter() {
        mStoreAdapter = new StoreAdapter();
        mStoreAdapter.init(this);
    }

    /**
     * Each tab hosts a TabRootFragment that gets the real fragment's class name as an argument.
     * The order of the addTab calls fixes the indexes 0, 1 and 2 that setDefaultForTab uses.
     */
    private void initTabs() {
        mTabHost = findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        addTab("speedtest", "", SpeedTestFragment.class);

        addTab("history", "", HistoryFragment.class);

        addTab("setting", "", SettingFragment.class);

        // On each change only the selected tab gets the active look, and the other two get the
        // inactive one.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                int currentTab = mTabHost.getCurrentTab();
                if (currentTab == 0) {
                    setDefaultForTab(0, true);
                    setDefaultForTab(1, false);
                    setDefaultForTab(2, false);
                } else if (currentTab == 1) {
                    setDefaultForTab(0, false);
                    setDefaultForTab(1, true);
                    setDefaultForTab(2, false);
                } else if (currentTab == 2) {
                    setDefaultForTab(0, false);
                    setDefaultForTab(1, false);
                    setDefaultForTab(2, true);
                }
            }
        });


        mTabHost.getTabWidget().setStripEnabled(false);
        mTabHost.getTabWidget().setDividerDrawable(null);

        // Starts with the speed test tab, the first one added, marked as active.
        setDefaultForTab(0, true);
        setDefaultForTab(1, false);
        setDefaultForTab(2, false);
    }

    /**
     * Finds the custom indicator view inflated in addTab by its position in the tab widget. Active
     * means the active icon, a yellow title and a visible underline; inactive means the plain
     * icon, a blue title and a hidden underline.
     */
    private void setDefaultForTab(int index, boolean active) {
        RelativeLayout relativeLayout = (RelativeLayout) mTabHost.getTabWidget().getChildAt(index);
        ImageView lineHover = relativeLayout.findViewById(R.id.line_hover);
        ImageView tabIcon = relativeLayout.findViewById(R.id.tab_icon);
        TextViewPlus tabTitle = relativeLayout.findViewById(R.id.tab_title);
        if (active) {
            switch (index) {
                case 0:
                    tabIcon.setBackgroundResource(R.drawable.icon_speedtest_active);
                    break;
                case 1:
                    tabIcon.setBackgroundResource(R.drawable.icon_history_active);
                    break;
                case 2:
                    tabIcon.setBackgroundResource(R.drawable.icon_settings_active);
                    break;
                default:
                    break;
            }
            tabTitle.setTextColor(ContextCompat.getColor(this, R.color.colorYellow));
            lineHover.setVisibility(View.VISIBLE);
        } else {
            switch (index) {
                case 0:
                    tabIcon.setBackgroundResource(R.drawable.icon_speedtest);
                    break;
                case 1:
                    tabIcon.setBackgroundResource(R.drawable.icon_history);
                    break;
                case 2:
                    tabIcon.setBackgroundResource(R.drawable.icon_settings);
                    break;
                default:
                    break;
            }
            tabTitle.setTextColor(ContextCompat.getColor(this, R.color.colorBlue));
            lineHover.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The tabName indicator is replaced below by the custom view, so tabId alone picks the icon
     * and title. An id other than the three known ones leaves the layout's own defaults.
     */
    private void addTab(String tabId, String tabName, Class<? extends Fragment> tabRoot) {
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tabId).setIndicator(tabName);
        RelativeLayout tabView = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_custom_tab, null);
        ImageView tabIcon = tabView.findViewById(R.id.tab_icon);
        TextViewPlus tabTitle = tabView.findViewById(R.id.tab_title);
        if ("speedtest".equals(tabId)) {
            tabIcon.setBackgroundResource(R.drawable.icon_speedtest);
            tabTitle.setText(getResources().getString(R.string.tab_speedtest));
        } else if ("history".equals(tabId)) {
            tabIcon.setBackgroundResource(R.drawable.icon_history);
            tabTitle.setText(getResources().getString(R.string.tab_history));
        } else if ("setting".equals(tabId)) {
            tabIcon.setBackgroundResource(R.drawable.icon_settings);
            tabTitle.setText(getResources().getString(R.string.tab_settings));
        }
        tabSpec.setIndicator(tabView);
        Bundle args = new Bundle();
        // Stores the tab's fragment class name under the key root; the host always creates
        // TabRootFragment for the tab.
        args.putString("root", tabRoot.getName());

        mTabHost.addTab(tabSpec, TabRootFragment.class, args);
    }

    private void setStatusBarColor() {
        // Only on API 21 and up; setStatusBarColor takes effect only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set, so the flag is added first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorTextTitle));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 0 matches the request in checkLocationPermission. The lookup runs once the user
        // answers, without looking at grantResults.
        switch (requestCode) {
            case 0:
                getLocationAndAddress();
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Hands this activity and the LocationManager to a new MapUtil and keeps no reference to it;
     * when there is no location service, nothing happens.
     */
    private void getLocationAndAddress() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        MapUtil mapUtil = new MapUtil();
        if (lm != null) {
            mapUtil.init(this, lm);
        }
    }

    @Override
    protected void onDestroy() {
        // The telephony service would otherwise keep this activity and go on storing readings.
        if (tel != null) {
            tel.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back presses that reach the activity while the terms dialog is up are dropped, so the
        // user cannot leave without accepting.
        if (termConditionShowing) {
            return;
        }
        TabRootFragment currentFragment = getCurrentFragment();

        // Each tab keeps its own stack in TabRootFragment, and the activity's default back
        // handling runs only when popBackStack returns false.
        if (!currentFragment.popBackStack()) {
            super.onBackPressed();
        }
    }

    private TabRootFragment getCurrentFragment() {
        return (TabRootFragment) getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /**
     * On non-LTE networks returns the raw GSM reading (0 to 31); on LTE it returns a value parsed
     * from the text form. It keeps -120 when nothing usable is found.
     */
    private int getRSSI(SignalStrength signalStrength) {
        int asu = -120;
        // Which field holds the LTE value depends on how SignalStrength.toString() lays out its
        // fields, split here on single spaces.
        String ssignal = signalStrength.toString();
        String[] parts = ssignal.split(" ");
        int networkType = tel.getNetworkType();
        if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
            try {
                // LTE value is read from the 11th field of the SignalStrength string
                int parsed = Integer.parseInt(parts[10]);
                // Only values below -2 replace the default; anything else, such as 0, keeps -120.
                if (parsed < -2) {
                    asu = parsed;
                }
            } catch (NumberFormatException e) {
                Log.d("Error when", "parse signal from string to integer");
            }
        } else if (signalStrength.getGsmSignalStrength() != UNKNOW_CODE) {
            asu = signalStrength.getGsmSignalStrength();
        }
        return asu;
    }

    /**
     * Same shape as getRSSI, but it reads the field before it on LTE. On other networks it
     * converts ASU to dBm as 2 × ASU − 113, so ASU 20 gives -73 and ASU 0 gives -113.
     */
    private int getSignalStrength(SignalStrength signalStrength) {
        String ssignal = signalStrength.toString();
        String[] parts = ssignal.split(" ");
        int networkType = tel.getNetworkType();
        int asu = -120;
        if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
            try {
                // LTE value is read from the 10th field of the SignalStrength string
                int parsed = Integer.parseInt(parts[9]);
                if (parsed < -2) {
                    asu = parsed;
                }
            } catch (NumberFormatException e) {
                Log.d("Error when", "parse signal from string to integer");
            }
        } else if (signalStrength.getGsmSignalStrength() != UNKNOW_CODE) {
            asu = signalStrength.getGsmSignalStrength() * 2 - 113;
        }
        return asu;
    }

    /**
     * Truncated integer percent; for example, 15 gives (int)(15 / 31 × 100) = 48.
     */
    private int calculateSignalStrengthInPercent(int gsmSignalStrength) {
        return (int) ((float) gsmSignalStrength / MAX_SIGNAL_DBM_VALUE * 100.0f);
    }

    /**
     * Uses the Material light alert theme on API 21 and up. The dialog cannot be cancelled by back
     * or an outside touch, only closed by its button.
     */
    private void showAlertBox(String message) {
        AlertDialog.Builder alertDialogBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(this);
        }
        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The field is read at click time, so it refers to the dialog most
                        // recently created by this method.
                        alertDialog.dismiss();
                    }
                });
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Builds a title-less dialog from dialog_terms_conditions whose own back key does nothing.
     * Only the accept button closes it, after storing TERM_ACCEPTED as 1 and clearing
     * termConditionShowing.
     */
    private void showTermAlertBox(String message) {
        termConditionShowing = true;
        final Dialog dialog = new Dialog(this, android.R.style.DeviceDefault_Light_ButtonBar) {
            public void onBackPressed() {
                // Disable button back
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_terms_conditions);

        ImageButton btnAccept = dialog.findViewById(R.id.btn_accept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                termConditionShowing = false;
                if (mStoreAdapter == null) {
                    initStoreAdapter();
                }
                mStoreAdapter.saveOption("TERM_ACCEPTED", 1);
                dialog.dismiss();
            }
        });

        // The web view is set up but kept hidden; the terms appear as HTML in the text view below.
        WebView wvView = dialog.findViewById(R.id.term_content_wv);
        wvView.setWebChromeClient(new WebChromeClient());
        wvView.setWebViewClient(new WebViewClient());
        wvView.getSettings().setDefaultTextEncodingName("utf-8");
        wvView.setVisibility(View.INVISIBLE);
        TextViewPlus tvMessage = dialog.findViewById(R.id.term_content);
        String termFile = "term.html";
        AssetManager assets = getAssets();
        // The shown text comes from message, not from the asset. If opening the asset throws, the
        // text is never set, but the dialog still opens.
        try {
            InputStream is = assets.open(termFile);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            tvMessage.setText(Html.fromHtml(message));
        } catch (IOException e) {
            e.printStackTrace();
        }
        dialog.show();

    }

    /**
     * Walks every running service the ActivityManager reports and compares full class names; it
     * returns false when none matches.
     */
    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
