/*
 * Runs a three-stage network test (UDP latency, then HTTP download, then HTTP upload) and shows
 * each stage on a speedometer, a progress bar, header values and small charts. Tapping start
 * resets the screen through beginProcess and launches mUdpLatencyTester, which fires 50 UDPThread
 * packets; the thread that finishes the fiftieth posts MSG_COMPLETE_STATUS, and completeAnProcess
 * then starts mDownloadWorker and, after the download completes, mUploadWorker, each on its own
 * thread. Worker threads post messages to mHandler, which updates the views and drops every
 * message while mResetProcess is true. Transfer threads share live byte counters with sampler
 * threads that post interim speeds, while the packet threads share latency totals under the
 * fragment's monitor. When the upload completes, the results are serialized to JSON and either
 * posted to the server for a logged-in user or appended to locally stored history.
 */
package com.seltevo.qosapplication.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.MemoryFile;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.seltevo.qosapplication.R;
import com.seltevo.qosapplication.adapter.StoreAdapter;
import com.seltevo.qosapplication.constants.Constants;
import com.seltevo.qosapplication.entity.MyAddress;
import com.seltevo.qosapplication.entity.ServerInfo;
import com.seltevo.qosapplication.entity.SpeedInfo;
import com.seltevo.qosapplication.entity.SpeedTestHistory;
import com.seltevo.qosapplication.events.WebServiceEvent;
import com.seltevo.qosapplication.httpconnector.HttpServiceConnector;
import com.seltevo.qosapplication.listener.WebServiceListener;
import com.seltevo.qosapplication.schedule.AutoTestSchedule;
import com.seltevo.qosapplication.util.CommonUtil;
import com.seltevo.qosapplication.util.DeviceUtil;
import com.seltevo.qosapplication.util.NetworkUtil;
import com.seltevo.qosapplication.views.SpeedometerView;
import com.seltevo.qosapplication.views.TextViewPlus;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.achartengine.ChartFactory;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class SpeedTestFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = SpeedTestFragment.class.getSimpleName();

    /**
     * Milliseconds the speed samplers treat as warm-up; startFrameUpdate is set once per sampler,
     * so this only bounds the first 25 ms of each sampling loop.
     */
    private final int FRAME_UPDATE_TIME = 25;

    /**
     * Codes for msg.what on mHandler: MSG_UPDATE_STATUS carries an interim sample,
     * MSG_COMPLETE_STATUS a finished stage, and MSG_UPDATE_CONNECTION_TIME has an empty case in
     * the handler.
     */
    private final int MSG_UPDATE_STATUS = 0;
    private final int MSG_UPDATE_CONNECTION_TIME = 1;
    private final int MSG_COMPLETE_STATUS = 2;

    /**
     * MSG_CONNECTING parks the needle, MSG_START_PROCESS sets up needle and progress drawable for
     * the stage in arg1, and MSG_SERVICE_COMMUNICATION_ERROR resets the screen and shows an alert.
     */
    private final int MSG_CONNECTING = 997;
    private final int MSG_START_PROCESS = 998;
    private final int MSG_SERVICE_COMMUNICATION_ERROR = 999;

    private ImageButton mStartButton;
    private ProgressBar mProgressBar;

    private TextViewPlus mServerNameTextView;
    private TextViewPlus mDownloadValueTextView;
    private TextViewPlus mUploadValueTextView;
    private TextViewPlus mPingValueTextView;

    /**
     * Per-stage header widgets: the icon shows while a stage is pending, and on completion the
     * icon is hidden, the title is recoloured and the value text is shown.
     */
    private ImageView mDownloadHeaderImageView;
    private ImageView mUploadHeaderImageView;
    private ImageView mPingHeaderImageView;

    private TextViewPlus mDownloadHeaderTextView;
    private TextViewPlus mUploadHeaderTextView;
    private TextViewPlus mPingHeaderTextView;
    private TextViewPlus mFinalUploadAvgTextView;
    private TextViewPlus mFinalDownloadAvgTextView;
    private TextViewPlus mFinalLatencyAvgTextView;
    private TableRow mFinalHeaderRow;

    /**
     * X counters and Y samples for the download and upload charts; genChart uses the counter list
     * only for its size and plots each sample at its index. beginProcess replaces all of them with
     * new lists on every reset.
     */
    private ArrayList<Integer> mCountDownload = new ArrayList<Integer>();
    private ArrayList<Double> mDownloadSpeeds = new ArrayList<Double>();
    private ArrayList<Integer> mCountUpload = new ArrayList<Integer>();
    private ArrayList<Double> mUploadSpeeds = new ArrayList<Double>();

    /**
     * Set when a transfer result is shown, so onCreateView can repaint the final values when it
     * reuses a cached view.
     */
    private boolean isDownloadFinish = false;
    private boolean isUploadFinish = false;


    private RelativeLayout mDownloadChartContainer;
    private RelativeLayout mUploadChartContainer;
    private RelativeLayout mLatencyCharContainer;

    /**
     * Round-trip times in completion order, appended by packet threads inside the fragment's
     * monitor; they feed the latency chart and calculateJitter.
     */
    private ArrayList<Integer> mCountPing = new ArrayList<Integer>();
    private ArrayList<Double> mPingSpeeds = new ArrayList<Double>();

    /**
     * Layouts toggled by beginProcess; the connection-issue layout is hidden on every reset.
     */
    private RelativeLayout mConnectionIssueLayout;
    private RelativeLayout mLayoutServer;
    private SpeedometerView mSpeedometerView;
    private AlertDialog alertDialog;
    /**
     * Latency values sent with the history record: minPing is set to the fastest reply when the
     * latency stage completes, and avgPing is copied from mAvgLatency when the ping result is
     * shown.
     */
    private double minPing = -1;
    private long avgPing = 0;
    private int packageLoss = 0;
    /**
     * The max fields hold the largest kilobyte figure any calculateSpeed call produced in the run;
     * the avg fields are bytes per millisecond, computed in completeAnProcess from the stored
     * totals.
     */
    public double maxDownSpeed = 0;
    public double avgDownloadSpeed = 0;
    public double maxUploadSpeed = 0;
    public double avgUploadSpeed = 0;
    private Thread mainThread = null;
    /**
     * Timestamps in the yyyy-MM-dd'T'HH:mm:ssZZZ pattern; startTime is stamped when the latency
     * stage starts and endTime when the upload completes, and calculateDuration turns the pair
     * into seconds.
     */
    private String startTime = "";
    private String endTime = "";
    /**
     * Gate for the whole run: while true, mHandler drops every message and the download and upload
     * loops stop reading. beginProcess sets it, and only starting a test clears it.
     */
    private boolean mResetProcess = true;
    /**
     * Target taken from the stored SERVER_CHOOSED entry by beginProcess; UDP packets go to the IP
     * address, and HTTP transfers go to URLs formatted with the URL.
     */
    private String ipAddressForTest = "";
    private String urlForTest = "";
    private int downloadCount = 0;

    /**
     * Connectivity receiver created by registerNetworkChangeReciever; every broadcast it gets
     * resets the test.
     */
    private BroadcastReceiver mNetworkChangeReciever;


    /**
     * UDP latency settings: each of PACKET_COUNT packets carries PACKET_SIZE zero bytes to
     * SERVER_PORT and waits up to TIME_OUT ms for a reply in a RECEIVE_BUFFER-byte buffer. Packets
     * start TIME_TO_SEND ms apart, so sending spans about 50 × 500 = 25 000 ms.
     */
    private final int SERVER_PORT = 5060;
    private int TIME_OUT = 3000;
    private final int PACKET_COUNT = 50;
    private final int PACKET_SIZE = 200;
    private final int RECEIVE_BUFFER = 300;
    private long TIME_TO_SEND = 500;
    /**
     * Mean round trip of the answered packets in whole milliseconds; a value of 0 after a run
     * makes evaluateNoErrors report failure.
     */
    private long mAvgLatency;

    /**
     * Shared by all packet threads and changed only inside synchronized (SpeedTestFragment.this);
     * mUdpLatencyTester resets them before the first packet starts. minLatencyTime starts at
     * TIME_OUT, so any answered packet lowers it.
     */
    private long totalLatencyTime = 0;
    private long maxLatencyTime = 0;
    private long minLatencyTime = TIME_OUT;
    private int timeOutCount = 0;
    /**
     * Round-trip time per packet index, timed-out packets included.
     */
    private long[] packetsTime = new long[PACKET_COUNT];
    private int packetsFinished = 0;
    /**
     * Unit option read from StoreAdapter and compared with Constants.SPEED_KB and
     * Constants.SPEED_MB to choose labels and scaling; any other value leaves the result labels
     * untouched.
     */
    private int mSpeedTestUnit = 0;
    private StoreAdapter mStoreAdapter;

    /**
     * Screen width in pixels; charts are sized to a third of it.
     */
    private int mScreenWidth;


    /**
     * Doubling sizes from 32 (2 << 4) up to 4096 (2 << 11).
     */
    private final static int[] PREPARE_LIST = new int[]{
            2 << 4, 2 << 5, 2 << 6, 2 << 7, 2 << 8, 2 << 9, 2 << 10, 2 << 11
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // The activity's back button is hidden each time the view is created.
        initNavigatorView();

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mScreenWidth = metrics.widthPixels;


        // The adapter is created once and kept across view recreations.
        if (mStoreAdapter == null) {
            mStoreAdapter = new StoreAdapter();
            mStoreAdapter.init(getActivity());
        }

        // The unit is read before the cached-view check so drawMeter below always uses the current
        // option.
        mSpeedTestUnit = mStoreAdapter.getOptionByKey("SPEED_OPTION_KEY");

        View view;
        // A view stored by onStop under TAG is reused, so the widget fields, click listener and
        // receiver from the first inflation stay as they are, and beginProcess is not run again.
        // Only a fresh inflation looks up and wires every widget.
        if (mapView != null && mapView.containsKey(TAG)) {
            view = mapView.get(TAG);

        } else {
            view = inflater.inflate(R.layout.fragment_speedtest, container, false);
            mConnectionIssueLayout = view.findViewById(R.id.layout_connection_issue);

            mStartButton = view.findViewById(R.id.btn_start);
            mStartButton.setOnClickListener(this);

            mProgressBar = view.findViewById(R.id.main_progressbar);
            mProgressBar.setProgress(0);

            mServerNameTextView = view.findViewById(R.id.server_name);

            mPingHeaderTextView = view.findViewById(R.id.header_ping_title);
            mPingValueTextView = view.findViewById(R.id.header_ping_speed);
            mPingHeaderImageView = view.findViewById(R.id.header_ping_icon);

            mDownloadHeaderTextView = view.findViewById(R.id.header_download_title);
            mDownloadValueTextView = view.findViewById(R.id.header_download_speed);
            mDownloadHeaderImageView = view.findViewById(R.id.header_download_icon);

            mUploadHeaderTextView = view.findViewById(R.id.header_upload_title);
            mUploadValueTextView = view.findViewById(R.id.header_upload_speed);
            mUploadHeaderImageView = view.findViewById(R.id.header_upload_icon);

            mSpeedometerView = view.findViewById(R.id.speedometer_view);

            mFinalHeaderRow = view.findViewById(R.id.layout_final_result_header);

            mFinalLatencyAvgTextView = view.findViewById(R.id.final_avg_latency);
            mFinalDownloadAvgTextView = view.findViewById(R.id.final_avg_download);
            mFinalUploadAvgTextView = view.findViewById(R.id.final_avg_upload);
            mDownloadChartContainer = view.findViewById(R.id.final_chart_download);
            mUploadChartContainer = view.findViewById(R.id.final_chart_upload);
            mLatencyCharContainer = view.findViewById(R.id.final_chart_latency);

            setSizeForPingCircleView();


            mLayoutServer = view.findViewById(R.id.layout_server);
            // Resets every widget to the idle state, so all widget fields above must be assigned
            // first.
            beginProcess();

            // Registers the connectivity receiver only on a fresh inflation; a second call would
            // unregister it instead.
            registerNetworkChangeReciever();
        }

        // Redraws the meter scale for the current unit on both fresh and reused views.
        mSpeedometerView.drawMeter(this.mSpeedTestUnit);
        // Restores finished results on a reused view from the averages kept in the fields.
        if (isDownloadFinish) {
            setValueForFinal(SpeedInfo.FunctionType.DOWNLOAD_TYPE.ordinal());
        }
        if (isUploadFinish) {
            setValueForFinal(SpeedInfo.FunctionType.UPLOAD_TYPE.ordinal());
        }

        initData();
        return view;
    }

    /**
     * Toggles registration: with a receiver present it unregisters and clears it, otherwise it
     * creates one for CONNECTIVITY_ACTION and registers it. The receiver calls beginProcess on
     * every broadcast, which also sets mResetProcess and so halts a running test, and then alerts
     * when the active network reports DISCONNECTED.
     */
    private void registerNetworkChangeReciever() {
        if (mNetworkChangeReciever != null) {
            getActivity().unregisterReceiver(mNetworkChangeReciever);
            mNetworkChangeReciever = null;
        } else {
            mNetworkChangeReciever = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(TAG, "onReceive-" + intent.getAction());

                    beginProcess();
                    ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    // With no active network, getActiveNetworkInfo returns null and no alert is
                    // shown.
                    if (activeNetwork != null) {


                        NetworkInfo.State state = activeNetwork.getState();
                        switch (state) {
                            case DISCONNECTED:
                                showAlertBox(getResources().getString(R.string.network_connection_issue));
                                break;
                            default:
                                break;
                        }
                    }
                }
            };
            getActivity().registerReceiver(mNetworkChangeReciever, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Only logs the speedometer's layout width; no size is changed.
     */
    private void setSizeForPingCircleView() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSpeedometerView.getLayoutParams();
        Log.d(TAG, "mSpeedometerView-width:" + layoutParams.width);
    }

    private void initNavigatorView() {
        ImageView backButton = getActivity().findViewById(R.id.back_button);
        backButton.setVisibility(View.INVISIBLE);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    public void onClick(View view) {
        // A test starts only when the network is online and AutoTestSchedule reports no scheduled
        // test running. beginProcess clears the previous result before the permission check, so a
        // missing permission leaves a reset screen.
        if (view.getId() == mStartButton.getId()) {
            if (NetworkUtil.isNetworkOnline(getActivity())) {
                if (!AutoTestSchedule.isRunning()) {
                    beginProcess();

                    // Without READ_PHONE_STATE the request is made and the test waits;
                    // onRequestPermissionsResult starts it if the permission is granted.
                    if (!checkNetworkPermission()) {
                        Toast.makeText(getContext(), getResources().getString(R.string.permission_phone_state), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    mStartButton.setVisibility(View.INVISIBLE);
                    // Clearing the flag after beginProcess lets mHandler accept this run's
                    // messages; the latency thread then drives the whole chain of stages.
                    mResetProcess = false;

                    mainThread = new Thread(mUdpLatencyTester);
                    mainThread.start();
                } else {

                    showAlertBox(getResources().getString(R.string.auto_test_running));

                }

            } else {
                showAlertBox(getResources().getString(R.string.network_connection_issue));
            }
        }
    }

    /**
     * Shows the chosen server's name; Gson returns null for a missing SERVER_CHOOSED value, and
     * the label is then left as it is.
     */
    private void initData() {

        if (mStoreAdapter == null) {
            mStoreAdapter = new StoreAdapter();
            mStoreAdapter.init(getActivity().getApplicationContext());
        }

        String serverChoosed = mStoreAdapter.getValueByKey("SERVER_CHOOSED");
        Gson gson = new Gson();
        ServerInfo serverInfo = gson.fromJson(serverChoosed, ServerInfo.class);
        if (serverInfo != null) {
            mServerNameTextView.setText(serverInfo.getName());
        }


    }

    /**
     * Returns true when READ_PHONE_STATE is already granted; otherwise it requests the permission
     * with code 16 and returns false.
     */
    private boolean checkNetworkPermission() {

        int permissionCheck = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_PHONE_STATE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestNetworkPermission();
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 16 matches requestNetworkPermission. A grant starts the latency thread as onClick
        // does, without another beginProcess because onClick already ran it.
        if (requestCode == 16) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mStartButton.setVisibility(View.INVISIBLE);
                mResetProcess = false;
                mainThread = new Thread(mUdpLatencyTester);
                mainThread.start();
            } else {
                showAlertBox(getResources().getString(R.string.permission_phone_state));
            }
        }
    }

    private void requestNetworkPermission() {
        requestPermissions(new String[]{
                Manifest.permission.READ_PHONE_STATE
        }, 16);

    }

    /**
     * Puts the run back in the idle state: it sets mResetProcess so late worker messages are
     * dropped and transfer loops exit, reloads the unit and server, replaces the sample lists,
     * clears charts and final labels, and restores the header icons with values hidden. It touches
     * views, so it must run on the UI thread.
     */
    private void beginProcess() {
        mResetProcess = true;
        if (mStoreAdapter == null) {
            mStoreAdapter = new StoreAdapter();
            mStoreAdapter.init(getActivity());
        }

        mSpeedTestUnit = mStoreAdapter.getOptionByKey("SPEED_OPTION_KEY");
        String serverChoosed = mStoreAdapter.getValueByKey("SERVER_CHOOSED");
        Gson gson = new Gson();
        ServerInfo serverInfo = gson.fromJson(serverChoosed, ServerInfo.class);
        // With no stored server, the previous IP and URL are kept.
        if (serverInfo != null) {
            ipAddressForTest = serverInfo.getIpAddress();
            urlForTest = serverInfo.getUrl();
        }
        Log.d(TAG, "ipAddressForTest :" + ipAddressForTest);
        Log.d(TAG, "urlForTest :" + urlForTest);

        isDownloadFinish = false;
        isUploadFinish = false;
        minPing = 0;
        mCountDownload = new ArrayList<Integer>();
        mDownloadSpeeds = new ArrayList<Double>();
        mCountUpload = new ArrayList<Integer>();
        mUploadSpeeds = new ArrayList<Double>();
        mCountPing = new ArrayList<Integer>();
        mPingSpeeds = new ArrayList<Double>();
        maxDownSpeed = 0;
        maxUploadSpeed = 0;

        mProgressBar.setProgress(0);
        mLatencyCharContainer.removeAllViews();
        mDownloadChartContainer.removeAllViews();
        mUploadChartContainer.removeAllViews();
        mFinalLatencyAvgTextView.setText("");
        mFinalDownloadAvgTextView.setText("");
        mFinalUploadAvgTextView.setText("");

        mConnectionIssueLayout.setVisibility(View.INVISIBLE);

        mSpeedometerView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        mLayoutServer.setVisibility(View.VISIBLE);
        mStartButton.setVisibility(View.VISIBLE);
        // -100 is what this class passes to the speedometer for every idle or reset state; 0 is
        // passed when a transfer starts.
        mSpeedometerView.calculateAngleOfDeviation(-100, mSpeedTestUnit);

        mFinalHeaderRow.setVisibility(View.VISIBLE);

        mPingHeaderImageView.setVisibility(View.VISIBLE);
        mPingHeaderImageView.setBackgroundResource(R.drawable.icon_ping_header);
        mPingHeaderTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextDefault));
        mPingValueTextView.setVisibility(View.INVISIBLE);

        mDownloadHeaderImageView.setVisibility(View.VISIBLE);
        mDownloadHeaderImageView.setBackgroundResource(R.drawable.icon_download_header);
        mDownloadHeaderTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextDefault));
        mDownloadValueTextView.setVisibility(View.INVISIBLE);
        mUploadHeaderImageView.setVisibility(View.VISIBLE);
        mUploadHeaderImageView.setBackgroundResource(R.drawable.icon_upload_header);
        mUploadHeaderTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextDefault));
        mUploadValueTextView.setVisibility(View.INVISIBLE);

    }

    /**
     * Runs from mHandler with a finished stage and starts the next one. Ping shows its result
     * after a 1200 ms delay and then starts mDownloadWorker. Download shows its average and starts
     * mUploadWorker. Upload only shows its average.
     */
    private void completeAnProcess(SpeedInfo speedInfo) {


        int functionType = speedInfo.type;
        mFinalHeaderRow.setVisibility(View.VISIBLE);
        // Show the ping result and start the download 1.2 s later
        if (functionType == SpeedInfo.FunctionType.PING_TYPE.ordinal()) {
            // new Handler() takes the looper of the thread running handleMessage, so the delayed
            // runnable runs on the same thread as mHandler.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    mSpeedometerView.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.VISIBLE);
                    mLayoutServer.setVisibility(View.VISIBLE);
                    mPingHeaderImageView.setVisibility(View.INVISIBLE);
                    mPingHeaderTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorTextHeader));
                    mPingValueTextView.setVisibility(View.VISIBLE);
                    mPingValueTextView.setText(String.format(getString(R.string.header_ping), String.valueOf(speedInfo.ping)));


                    // mAvgLatency was written by the packet thread before it sent the completion
                    // message.
                    avgPing = mAvgLatency;
                    mFinalLatencyAvgTextView.setText(String.valueOf(avgPing) + " " + getString(R.string.time_unit_milliseconds));

                    new Thread(mDownloadWorker).start();
                }
            }, 1200);


        } else if (functionType == SpeedInfo.FunctionType.DOWNLOAD_TYPE.ordinal()) {
            isDownloadFinish = true;
            mDownloadHeaderImageView.setVisibility(View.INVISIBLE);
            mDownloadHeaderTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorTextHeader));
            mDownloadValueTextView.setVisibility(View.VISIBLE);

            // Average in bytes per millisecond, which equals thousands of bytes per second: 2 000
            // 000 bytes over 10 000 ms gives 200.0. processDownload stored both totals before
            // posting completion, and it raises a 0 ms time to 1 first.
            avgDownloadSpeed = ((double) mTotalDownloadData / mTotalDownloadTime);
            if (mSpeedTestUnit == Constants.SPEED_KB) {
                String unit = getActivity().getResources().getString(R.string.kbs_speed_unit);
                mDownloadValueTextView.setText(CommonUtil.formatSpeed(avgDownloadSpeed, mSpeedTestUnit) + " " + unit);
                mFinalDownloadAvgTextView.setText(CommonUtil.formatSpeed(avgDownloadSpeed, mSpeedTestUnit) + " " + unit);

            } else if (mSpeedTestUnit == Constants.SPEED_MB) {
                String unit = getActivity().getResources().getString(R.string.mbps_speed_unit);
                // For the MB option the average is scaled by Constants.KILOBYTE_TO_MEGABIT before
                // formatting.
                mDownloadValueTextView.setText(CommonUtil.formatSpeed((avgDownloadSpeed * Constants.KILOBYTE_TO_MEGABIT), mSpeedTestUnit) + " " + unit);

                mFinalDownloadAvgTextView.setText(CommonUtil.formatSpeed((avgDownloadSpeed * Constants.KILOBYTE_TO_MEGABIT), mSpeedTestUnit) + " " + unit);
            }

            // Progress is cleared here, but mHandler sets it to 100 right after this method
            // returns for a download.
            mProgressBar.setProgress(0);

            new Thread(mUploadWorker).start();
        } else if (functionType == SpeedInfo.FunctionType.UPLOAD_TYPE.ordinal()) {
            isUploadFinish = true;
            mUploadHeaderImageView.setVisibility(View.INVISIBLE);
            mUploadHeaderTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorTextHeader));
            mUploadValueTextView.setVisibility(View.VISIBLE);

            // Same derivation as the download, using the totals processUpload stored before
            // posting completion.
            avgUploadSpeed = ((double) mTotalUploadData / mTotalUploadTime);
            Log.d(TAG, "avgUploadSpeed " + avgUploadSpeed);

            if (mSpeedTestUnit == Constants.SPEED_KB) {
                String unit = getActivity().getResources().getString(R.string.kbs_speed_unit);
                mUploadValueTextView.setText(CommonUtil.formatSpeed(avgUploadSpeed, mSpeedTestUnit) + " " + unit);
                mFinalUploadAvgTextView.setText(CommonUtil.formatSpeed(avgUploadSpeed, mSpeedTestUnit) + " " + unit);

            }

            if (mSpeedTestUnit == Constants.SPEED_MB) {
                String unit = getActivity().getResources().getString(R.string.mbps_speed_unit);
                mUploadValueTextView.setText(CommonUtil.formatSpeed((avgUploadSpeed * Constants.KILOBYTE_TO_MEGABIT), mSpeedTestUnit) + " " + unit);
                mFinalUploadAvgTextView.setText(CommonUtil.formatSpeed((avgUploadSpeed * Constants.KILOBYTE_TO_MEGABIT), mSpeedTestUnit) + " " + unit);
            }


            mProgressBar.setProgress(0);

        }
    }

    /**
     * Repaints a finished stage's header and final label from the stored averages without
     * recomputing them; onCreateView uses it for a reused view.
     */
    private void setValueForFinal(int functionType) {
        if (functionType == SpeedInfo.FunctionType.DOWNLOAD_TYPE.ordinal()) {
            mDownloadHeaderImageView.setVisibility(View.INVISIBLE);
            mDownloadHeaderTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextHeader));
            mDownloadValueTextView.setVisibility(View.VISIBLE);

            if (mSpeedTestUnit == Constants.SPEED_KB) {
                String unit = getActivity().getResources().getString(R.string.kbs_speed_unit);
                mDownloadValueTextView.setText(CommonUtil.formatSpeed(avgDownloadSpeed, mSpeedTestUnit) + " " + unit);
                mFinalDownloadAvgTextView.setText(CommonUtil.formatSpeed(avgDownloadSpeed, mSpeedTestUnit) + " " + unit);

            } else if (mSpeedTestUnit == Constants.SPEED_MB) {
                String unit = getActivity().getResources().getString(R.string.mbps_speed_unit);
                mDownloadValueTextView.setText(CommonUtil.formatSpeed((avgDownloadSpeed * Constants.KILOBYTE_TO_MEGABIT), mSpeedTestUnit) + " " + unit);

                mFinalDownloadAvgTextView.setText(CommonUtil.formatSpeed((avgDownloadSpeed * Constants.KILOBYTE_TO_MEGABIT), mSpeedTestUnit) + "  " + unit);


            }


        } else if (functionType == SpeedInfo.FunctionType.UPLOAD_TYPE.ordinal()) {
            mUploadHeaderImageView.setVisibility(View.INVISIBLE);
            mUploadHeaderTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextHeader));
            mUploadValueTextView.setVisibility(View.VISIBLE);
            Log.d(TAG, "avgUploadSpeed 1:" + avgUploadSpeed);
            if (mSpeedTestUnit == Constants.SPEED_KB) {
                String unit = getActivity().getResources().getString(R.string.kbs_speed_unit);
                mUploadValueTextView.setText(CommonUtil.formatSpeed(avgUploadSpeed, mSpeedTestUnit) + " " + unit);
                mFinalUploadAvgTextView.setText(CommonUtil.formatSpeed(avgUploadSpeed, mSpeedTestUnit) + " " + unit);

            }

            if (mSpeedTestUnit == Constants.SPEED_MB) {
                String unit = getActivity().getResources().getString(R.string.mbps_speed_unit);
                mUploadValueTextView.setText(CommonUtil.formatSpeed((avgUploadSpeed * Constants.KILOBYTE_TO_MEGABIT), mSpeedTestUnit) + " " + unit);
                mFinalUploadAvgTextView.setText(CommonUtil.formatSpeed((avgUploadSpeed * Constants.KILOBYTE_TO_MEGABIT), mSpeedTestUnit) + " " + unit);

            }

        }
    }


    /**
     * Sends one UDP packet to the test server and records its round-trip time
     */
    private class UDPThread extends Thread {

        /**
         * Index into packetsTime for this packet, from 0 to PACKET_COUNT - 1.
         */
        int packetNumber = 0;

        UDPThread(int packet) {
            this.packetNumber = packet;
        }

        @Override
        public void run() {
            // Sends one zero-filled datagram, waits up to TIME_OUT for any reply, and records the
            // result under the fragment's monitor. The second synchronized block sits outside the
            // try, so every packet is counted even when setup or send throws.
            DatagramSocket socket = null;
            long sendTime;
            long time = 0;
            boolean timeOut = false;

            try {

                socket = new DatagramSocket();
                socket.setSoTimeout(TIME_OUT);
                InetAddress serverAddr = InetAddress.getByName(ipAddressForTest);

                // An exception from here or from send skips the recording block; the packet is
                // still counted below with time 0 and is not counted as a timeout.
                if (serverAddr == null) throw new NullPointerException();

                byte[] sendBuffer = new byte[PACKET_SIZE];
                byte[] receiveBuffer = new byte[RECEIVE_BUFFER];

                DatagramPacket sendPacket = new DatagramPacket(sendBuffer,
                        sendBuffer.length, serverAddr, SERVER_PORT);
                DatagramPacket receivePacket = new DatagramPacket(receiveBuffer,
                        receiveBuffer.length);

                sendTime = System.currentTimeMillis();
                socket.send(sendPacket);

                // Any receive failure, normally SocketTimeoutException after TIME_OUT ms, marks a
                // timeout. The elapsed time, about 3000 ms, is still stored in packetsTime and in
                // the chart samples.
                try {
                    socket.receive(receivePacket);
                } catch (Exception e) {
                    e.printStackTrace();
                    timeOut = true;
                }
                time = System.currentTimeMillis() - sendTime;

                // The 50 packet threads share these totals, so each adds to them in turn.
                synchronized (SpeedTestFragment.this) {
                    if (timeOut)
                        timeOutCount++;
                    packetsTime[packetNumber] = time;
                    if (time > maxLatencyTime && !timeOut)
                        maxLatencyTime = time;
                    if (time < minLatencyTime && !timeOut)
                        minLatencyTime = time;
                    if (!timeOut)
                        totalLatencyTime += time;
                }

                Log.d("UDP PACKAGE TIME", "T = " + time);

            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
            // Counted, charted and checked in one turn, so only the thread that finishes the 50th
            // packet completes the latency test.
            synchronized (SpeedTestFragment.this) {
                finishPacket();
                mCountPing.add(packetsFinished);
                mPingSpeeds.add((double) time);

                SpeedInfo speedInfo = new SpeedInfo();
                speedInfo.type = SpeedInfo.FunctionType.PING_TYPE.ordinal();
                // arg1 carries the number of finished packets, which mHandler turns into progress.
                Message msg = Message.obtain(mHandler, MSG_UPDATE_STATUS, speedInfo);
                msg.arg1 = packetsFinished;
                msg.obj = speedInfo;
                mHandler.sendMessage(msg);

                if (packetsFinished > (PACKET_COUNT - 1)) {
                    // Average over the answered packets: 50 finished with 5 timeouts and 900 ms in
                    // total gives 900 / 45 = 20 ms. If all 50 timed out, the long division by zero
                    // throws and the average becomes 0, which evaluateNoErrors treats as failure.
                    int realPacketCount = packetsFinished - timeOutCount;
                    try {
                        mAvgLatency = totalLatencyTime / realPacketCount;
                    } catch (Exception e) {
                        mAvgLatency = 0;
                    }

                    SpeedInfo latencyInfo = new SpeedInfo();
                    latencyInfo.type = SpeedInfo.FunctionType.PING_TYPE.ordinal();
                    // minLatencyTime is still TIME_OUT (3000) if no packet was answered.
                    minPing = minLatencyTime;
                    latencyInfo.ping = (long) minPing;
                    Message completeMsg = Message.obtain(mHandler, MSG_COMPLETE_STATUS, latencyInfo);
                    mHandler.sendMessage(completeMsg);
                }
            }
        }
    }

    /**
     * Synchronized on the same monitor as UDPThread's blocks, which already hold it when they call
     * this.
     */
    public synchronized void finishPacket() {
        packetsFinished++;
    }

    /**
     * Starts one UDP latency packet every TIME_TO_SEND milliseconds
     */

    private Runnable mUdpLatencyTester = new Runnable() {
        @Override
        public void run() {

            // MSG_START_PROCESS with PING_TYPE is posted first so the handler stamps startTime.
            // The shared counters are then reset on this thread before any packet thread starts.
            Message msg = Message.obtain(mHandler, MSG_START_PROCESS, null);
            msg.arg1 = SpeedInfo.FunctionType.PING_TYPE.ordinal();
            mHandler.sendMessage(msg);

            Log.d("UDP Latency", "IP: " + ipAddressForTest);
            timeOutCount = 0;
            packetsFinished = 0;
            totalLatencyTime = 0;
            mAvgLatency = 0;
            maxLatencyTime = 0;
            minLatencyTime = TIME_OUT;
            packetsTime = new long[PACKET_COUNT];
            mCountPing.clear();
            mPingSpeeds.clear();

            long sendingTime;
            long waitingTime;
            long doingTime;

            // Starts packet i and sleeps for the rest of the TIME_TO_SEND slot: if starting took 3
            // ms, it sleeps 497 ms. The loop does not wait for replies, so the last packets may
            // still be in flight when it ends.
            for (int i = 0; i < PACKET_COUNT; i++) {
                sendingTime = System.currentTimeMillis();
                new UDPThread(i).start();
                doingTime = System.currentTimeMillis() - sendingTime;
                waitingTime = TIME_TO_SEND - doingTime;
                try {
                    Thread.sleep(waitingTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

        }
    };


    /**
     * Posts the error to mHandler so the reset and the alert run on the handler's thread.
     */
    private void processServiceCommunicationError() {
        Message msg = Message.obtain(mHandler, MSG_SERVICE_COMMUNICATION_ERROR, null);
        mHandler.sendMessage(msg);
    }

    private Runnable mDownloadWorker = new Runnable() {

        @Override
        public void run() {
            // downloadCount only feeds the log line in processDownload; the other two fields are
            // reset for each run.
            downloadCount++;
            prepareIndex = 0;
            maxSizeToDownload = 0;


            // The timed transfer runs only if the short probe request succeeded.
            if (prepareDownload()) {
                processDownload();
            }
        }
    };

    /**
     * Live byte counters written by a transfer thread and read by its sampler thread. Each sampler
     * loops while its counter is above 0, so the transfer setting it to 0 ends sampling.
     */
    private long totalDownload;
    private long totalUpload;
    /**
     * Final totals copied from the live counters when a transfer ends; completeAnProcess divides
     * data by time.
     */
    private long mTotalDownloadTime;
    private long mTotalUploadTime;
    private long mTotalDownloadData;
    private long mTotalUploadData;

    /**
     * Samplers started by processDownload and processUpload after their first bytes; each runs
     * until its live counter goes back to 0.
     */
    private Runnable mCalculateDownloadWorker = new Runnable() {

        @Override
        public void run() {
            processCalculateSpeedDownload();
        }
    };

    private Runnable mCalculateUploadWorker = new Runnable() {

        @Override
        public void run() {
            processCalculateSpeedUpload();
        }
    };

    private Runnable mUploadWorker = new Runnable() {

        @Override
        public void run() {
            prepareIndex = 0;
            maxSizeToUpload = 0;

            if (prepareUpload()) {
                processUpload();
            }
        }
    };

    /**
     * Minimum milliseconds between two posted samples.
     */
    private static final int UPDATE_THRESHOLD = 170;

    /**
     * Busy-polls totalDownload. During the first FRAME_UPDATE_TIME ms it keeps moving the window
     * start and records the bytes seen so far as warm-up. After that, once UPDATE_THRESHOLD ms
     * have passed since the last posted sample, it computes the speed from the bytes since warm-up
     * over the time since the window start. Only samples with a positive speed are charted and
     * posted.
     */
    private void processCalculateSpeedDownload() {
        long start = System.currentTimeMillis();
        long previousStartTime = System.currentTimeMillis();
        long startFrameUpdate = System.currentTimeMillis();
        long spanTime = 0;

        int count = 0;
        // Bytes counted before the warm-up ended; the reader's own count is left as it is.
        long warmUpBytes = 0;
        while (totalDownload > 0) {
            Log.d("SpeedCalc", "processCalculateSpeedDownload: " + totalDownload);
            if ((System.currentTimeMillis() - startFrameUpdate) >= FRAME_UPDATE_TIME) {
                if (spanTime >= UPDATE_THRESHOLD) {
                    // With start 2000 ms ago and 600 000 bytes read since warm-up, calculateSpeed
                    // returns 300 000 bytes per second.
                    SpeedInfo speedInfo = calculateSpeed(System.currentTimeMillis() - start, totalDownload - warmUpBytes, SpeedInfo.FunctionType.DOWNLOAD_TYPE.ordinal());
                    if (speedInfo.kilobytes > 0) {
                        long finishCalculate = System.currentTimeMillis();
                        long durationCalculater = (finishCalculate - start);
                        // Progress is elapsed time measured against 20 000 ms: 5000 ms gives 25.
                        int progress = (int) (durationCalculater / 20000.0 * 100);

                        mCountDownload.add(++count);
                        mDownloadSpeeds.add(speedInfo.kilobytes);

                        Message msg = Message.obtain(mHandler, MSG_UPDATE_STATUS, speedInfo);
                        msg.arg1 = progress;
                        // arg2 carries the byte count cast to int.
                        msg.arg2 = (int) totalDownload;
                        mHandler.sendMessage(msg);

                        // Resetting previousStartTime spaces samples at least UPDATE_THRESHOLD ms
                        // apart; a zero-speed sample leaves it unchanged, so the next pass tries
                        // again at once.
                        previousStartTime = System.currentTimeMillis();
                    }
                }
            } else {
                start = System.currentTimeMillis();
                previousStartTime = System.currentTimeMillis();
                warmUpBytes = totalDownload;
            }
            spanTime = (System.currentTimeMillis() - previousStartTime);
        }
    }

    /**
     * Upload sampler with the two checks nested the other way round: the UPDATE_THRESHOLD check
     * comes first, then the frame window. Each sample is computed from totalUpload over the time
     * since start, posted with the same 20 000 ms progress scale, and appended to the upload chart
     * lists.
     */
    private void processCalculateSpeedUpload() {
        long start = System.currentTimeMillis();
        long previousStartTime = System.currentTimeMillis();
        long startFrameUpdate = System.currentTimeMillis();
        long spanTime = 0;
        int count = 0;
        while (totalUpload > 0) {
            if (spanTime >= UPDATE_THRESHOLD) {
                if (System.currentTimeMillis() - startFrameUpdate >= FRAME_UPDATE_TIME) {
                    SpeedInfo speedInfo = calculateSpeed(System.currentTimeMillis() - start, totalUpload, SpeedInfo.FunctionType.UPLOAD_TYPE.ordinal());
                    if (speedInfo.kilobytes > 0) {
                        long finishCalculate = System.currentTimeMillis();
                        long durationCalculater = (finishCalculate - start);
                        int progress = (int) (durationCalculater / 20000.0 * 100);

                        mCountUpload.add(++count);
                        mUploadSpeeds.add(speedInfo.kilobytes);

                        Message msg = Message.obtain(mHandler, MSG_UPDATE_STATUS, speedInfo);
                        msg.arg1 = progress;
                        msg.arg2 = (int) totalUpload;

                        mHandler.sendMessage(msg);


                        previousStartTime = System.currentTimeMillis();
                    }
                } else {
                    start = System.currentTimeMillis();
                    previousStartTime = System.currentTimeMillis();
                    totalUpload = 1;
                }
            }

            spanTime = System.currentTimeMillis() - previousStartTime;
        }
    }

    /**
     * Reset by the workers for each stage; processDownload and processUpload set their size to
     * 51200 before use.
     */
    private int prepareIndex = 0;
    private long maxSizeToDownload = 0;
    private long maxSizeToUpload = 0;


    /**
     * Probe for the download stage: posts MSG_CONNECTING and MSG_START_PROCESS, then sends a GET
     * with ?n=32 and 30 000 ms connect and socket timeouts. Any exception posts the service error,
     * which resets the screen, and returns false so no transfer starts. On success a further
     * MSG_START_PROCESS is posted.
     */
    private boolean prepareDownload() {
        Message msg = Message.obtain(mHandler, MSG_CONNECTING, null);
        msg.arg1 = SpeedInfo.FunctionType.DOWNLOAD_TYPE.ordinal();
        mHandler.sendMessage(msg);
        boolean success = false;
        try {
            // Constants.URL_FILE_DOWNLOAD is a format string filled with urlForTest.
            String urlToDownload = String.format(Constants.URL_FILE_DOWNLOAD, urlForTest);
            Log.d(TAG, "urlFileDownload:" + urlToDownload);
            msg = Message.obtain(mHandler, MSG_START_PROCESS, null);
            msg.arg1 = SpeedInfo.FunctionType.DOWNLOAD_TYPE.ordinal();
            mHandler.sendMessage(msg);

            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
            HttpConnectionParams.setSoTimeout(httpParams, 30000);
            HttpClient httpClient = new DefaultHttpClient(httpParams);
            HttpGet request = new HttpGet(urlToDownload + "?n=32");
            HttpResponse response = httpClient.execute(request);
            HttpEntity responseEntity = response.getEntity();
            success = true;

        } catch (Exception e) {
            processServiceCommunicationError();
        } finally {
            if (success) {
                msg = Message.obtain(mHandler, MSG_START_PROCESS, null);
                msg.arg1 = SpeedInfo.FunctionType.DOWNLOAD_TYPE.ordinal();
                mHandler.sendMessage(msg);
            }
        }
        return success;
    }

    /**
     * Timed download: requests ?n=51200 from the same URL and reads into a 51 200-byte buffer
     * until the stream ends, mResetProcess is set or Constants.EXPECT_TIME ms pass. Each read is
     * added to totalDownload for the sampler. It then posts MSG_COMPLETE_STATUS with the speed
     * over the whole read and stores the totals that completeAnProcess uses.
     */
    private void processDownload() {
        Log.d("Download count", downloadCount + "");
        InputStream is = null;

        try {
            totalDownload = 0;
            // maxDownSpeed is reset so only this run's samples can raise it.
            maxDownSpeed = 0;

            mTotalDownloadTime = 0;
            mTotalDownloadData = 0;
            String urlToDownload = String.format(Constants.URL_FILE_DOWNLOAD, urlForTest);


            maxSizeToDownload = 51200;

            byte[] buffer = new byte[(int) maxSizeToDownload];
            int read;
            int totalRead = 0;

            Message msg = Message.obtain(mHandler, MSG_START_PROCESS, null);
            msg.arg1 = SpeedInfo.FunctionType.DOWNLOAD_TYPE.ordinal();
            mHandler.sendMessage(msg);
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet request = new HttpGet(urlToDownload + "?n=" + maxSizeToDownload);
            HttpResponse response = httpClient.execute(request);
            HttpEntity responseEntity = response.getEntity();
            if (responseEntity != null) {
                long length = responseEntity.getContentLength();
                Log.d(TAG, "LENGTH DOWNLOAD:" + length);
                is = responseEntity.getContent();
                long start = System.currentTimeMillis();
                // Read until the stream ends, the test is reset or 21 s have passed
                while ((read = is.read(buffer)) != -1 && !mResetProcess
                        && (System.currentTimeMillis() - start) < Constants.EXPECT_TIME) {
                    totalRead += read;
                    totalDownload += read;
                    if (totalRead == read) {
                        // The sampler stops once totalDownload is 0, so it starts after the first bytes.
                        new Thread(mCalculateDownloadWorker).start();
                    }
                }

                long totalTime = System.currentTimeMillis() - start;
                Log.d(TAG, "Total download time:" + totalTime);
                Log.d(TAG, "Total download data:" + totalDownload);
                // A 0 ms read is raised to 1 ms so calculateSpeed and the later average do not
                // divide by zero.
                if (totalTime == 0) totalTime = 1;
                // calculateSpeed runs here, before totalDownload is zeroed, so it sees the full
                // count; zeroing it afterwards ends the sampler loop.
                Message completeMsg = Message.obtain(mHandler, MSG_COMPLETE_STATUS,
                        calculateSpeed(totalTime, totalDownload, SpeedInfo.FunctionType.DOWNLOAD_TYPE.ordinal()));
                // Stored before sendMessage so the handler reads this run's totals.
                mTotalDownloadTime = totalTime;
                mTotalDownloadData = totalDownload;
                totalDownload = 0;
                // arg1 is the byte total this method read.
                completeMsg.arg1 = totalRead;
                mHandler.sendMessage(completeMsg);
                Log.d(TAG, "Download Complete");
            }
        } catch (MalformedURLException e) {
            // Either failure posts the service error, which resets the screen and shows an alert;
            // the stream is still closed in finally.
            Log.e(TAG, e.getMessage());
            processServiceCommunicationError();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            processServiceCommunicationError();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Upload probe: formats the upload URL and opens an HttpURLConnection. openConnection only
     * builds the connection object, so success means the URL was valid. Failure posts the service
     * error and returns false.
     */
    private boolean prepareUpload() {
        Message msg = Message.obtain(mHandler, MSG_CONNECTING, null);
        msg.arg1 = SpeedInfo.FunctionType.UPLOAD_TYPE.ordinal();
        mHandler.sendMessage(msg);
        boolean success = false;
        HttpURLConnection con = null;
        try {
            String urlToUpload = String.format(Constants.URL_FILE_UPLOAD, urlForTest);
            URL url = new URL(urlToUpload);
            con = (HttpURLConnection) url.openConnection();
            success = true;

        } catch (MalformedURLException e) {
            processServiceCommunicationError();
        } catch (Exception e) {
            processServiceCommunicationError();

        } finally {
            if (success) {
                msg = Message.obtain(mHandler, MSG_START_PROCESS, null);
                msg.arg1 = SpeedInfo.FunctionType.UPLOAD_TYPE.ordinal();
                mHandler.sendMessage(msg);
            }
        }
        return success;
    }


    /**
     * Timed upload: fills a MemoryFile with 1024 × 51200 = 52 428 800 random bytes and POSTs them
     * as multipart/form-data in 1024-byte chunked mode, adding each chunk to totalUpload for the
     * sampler. Writing stops at the end of the data, on mResetProcess, or once
     * Constants.EXPECT_TIME ms have passed, and completion posts the speed over the bytes actually
     * sent.
     */
    private void processUpload() {
        mTotalUploadData = 0;
        mTotalUploadTime = 0;
        totalUpload = 0;
        maxUploadSpeed = 0;
        maxSizeToUpload = 51200;
        long size = 1024 * maxSizeToUpload;
        Message msg = Message.obtain(mHandler, MSG_START_PROCESS, null);
        msg.arg1 = SpeedInfo.FunctionType.UPLOAD_TYPE.ordinal();
        mHandler.sendMessage(msg);

        MemoryFile mf = null;
        InputStream is = null;
        PrintWriter writer = null;
        OutputStream outputStream = null;
        HttpURLConnection con = null;
        try {
            // Generate data to upload
            String urlToUpload = String.format(Constants.URL_FILE_UPLOAD, urlForTest);
            Random rand = new Random();
            byte[] data = new byte[(int) size];
            rand.nextBytes(data);
            String UPLOAD_FILE_NAME = "upload" + System.currentTimeMillis() + ".bin";
            mf = new MemoryFile(UPLOAD_FILE_NAME, (int) size);
            mf.writeBytes(data, 0, 0, (int) size);
            URL url = new URL(urlToUpload);
            is = mf.getInputStream();
            // Set up connection
            String charset = "utf-8";
            String CRLF = "\r\n";
            // creates a unique boundary based on time stamp
            String boundary = System.currentTimeMillis() + "";
            con = (HttpURLConnection) url.openConnection();
            con.setUseCaches(false);
            con.setDoOutput(true);
            con.setDoInput(true);
            // Chunked streaming sends the body as it is written instead of buffering the whole
            // request in memory.
            con.setChunkedStreamingMode(1024);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Content-length", String.valueOf(is.available()));

            // Add file needs to be uploaded
            outputStream = con.getOutputStream();
            writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);

            // First part: a text field named uploadForm with the value 1.
            writer.append("--" + boundary).append(CRLF);
            writer.append("Content-Disposition: form-data; name=\"" + "uploadForm"
                    + "\"").append(CRLF);
            writer.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
            writer.append(CRLF);
            writer.append("1").append(CRLF);
            writer.flush();

            // Second part header for the file. The raw bytes then go straight to outputStream, so
            // the writer is flushed first to put its headers ahead of the data.
            writer.append("--" + boundary).append(CRLF);
            writer.append("Content-Disposition: form-data; name=\"" + "uploadForm"
                    + "\"; filename=\"" + "file_" + "\"")
                    .append(CRLF);
            writer.append(
                    "Content-Type: "
                            + URLConnection.guessContentTypeFromName("file_"))
                    .append(CRLF);
            writer.append("charset=utf-8").append(CRLF);
            writer.append(CRLF);
            writer.flush();

            outputStream.flush();

            // Read data and write to stream
            byte[] buffer = new byte[1024];
            int bytesRead = 0;
            int totalByteUpload = 0;
            int available = is.available();
            Log.d(TAG, "Upload Avaiable:" + available);


            // Each read is capped at 1024 bytes, the same as the chunk size.
            int bufferSize = Math.min(available, buffer.length);
            buffer = new byte[bufferSize];


            long start = System.currentTimeMillis();
            Log.d(TAG, "Upload Begin upload");
            // Each pass reads, counts and then writes the chunk; the first counted chunk starts
            // the sampler.
            while ((bytesRead = is.read(buffer, 0, bufferSize)) != -1 && !mResetProcess) {
                // A chunk read after the time limit is neither counted nor written.
                if ((System.currentTimeMillis() - start) >= Constants.EXPECT_TIME) {
                    break;
                }
                totalUpload += bytesRead;
                totalByteUpload += bytesRead;
                if (totalByteUpload == bytesRead) {
                    // The sampler stops once totalUpload is 0, so it starts after the first bytes.
                    new Thread(mCalculateUploadWorker).start();
                }
                available = is.available();
                bufferSize = Math.min(available, buffer.length);
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();

            // The closing boundary ends the multipart body; closing the PrintWriter also closes
            // outputStream.
            writer.append("\r\n");
            writer.append("\r\n").append("--").append(boundary).append("--")
                    .append("\r\n");
            writer.close();

            Log.d(TAG, "End upload");
            long endTime = System.currentTimeMillis();
            long totalTime = endTime - start;
            Log.d(TAG, "Total upload Time: " + totalTime);
            Log.d(TAG, "Total upload Data: " + totalUpload);
            // Totals are stored before the completion message; zeroing totalUpload ends the upload
            // sampler.
            mTotalUploadData = totalUpload;
            mTotalUploadTime = totalTime;
            totalUpload = 0;
            int status = 200;
            Log.d(TAG, "Response Code:" + status);
            Log.i("uploadFile", "HTTP Response is : "
                    + "Success" + ": " + status);

            // The speed in the completion message uses an elapsed time taken again after the body
            // was closed, raised to 1 if it is 0.
            long time = (System.currentTimeMillis() - start);
            if(time == 0){
                time = 1;
            }
            Message completeMsg = Message.obtain(mHandler, MSG_COMPLETE_STATUS,
                    calculateSpeed(time, totalByteUpload, SpeedInfo.FunctionType.UPLOAD_TYPE.ordinal()));
            // arg1 is the number of bytes written to the body.
            completeMsg.arg1 = totalByteUpload;
            mHandler.sendMessage(completeMsg);
            Log.d(TAG, "Upload Complete");
        } catch (Exception ex) {
            // Handle the error
            processServiceCommunicationError();
            Log.e("Upload file to server", "error: " + ex.getMessage(), ex);
        } finally {
            // Each close has its own try, so a null or failing resource does not stop the others
            // from being closed.
            try {
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mf.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Converts bytes over milliseconds into bytes per second, then into kilobit, megabit and
     * kilobyte figures with the Constants factors: 512 000 bytes in 2000 ms gives 256 000 bytes
     * per second. As a side effect it raises maxDownSpeed or maxUploadSpeed to the kilobyte figure
     * on both sampler and completion calls; PING_TYPE leaves both maxima alone.
     */
    private SpeedInfo calculateSpeed(long time, long bytes, int functionType) {

        SpeedInfo info = new SpeedInfo();
        info.type = functionType;
        double speed = ((double) bytes / time) * 1000;
        double speedKbit = speed * Constants.BYTE_TO_KILOBIT;
        double speedMbit = speedKbit * Constants.KILOBIT_TO_MEGABIT;
        double speedKb = speed / Constants.KILOBYTE_TO_BYTE;


        if (functionType == SpeedInfo.FunctionType.DOWNLOAD_TYPE.ordinal()) {
            info.downspeed = speed;
            if (speedKb > maxDownSpeed) {
                maxDownSpeed = speedKb;
            }
        } else if (functionType == SpeedInfo.FunctionType.UPLOAD_TYPE.ordinal()) {
            info.upspeed = speed;
            if (speedKb > maxUploadSpeed) {
                maxUploadSpeed = speedKb;
            }
        }
        info.kilobit = speedKbit;
        info.megabit = speedMbit;
        info.kilobytes = speedKb;
        return info;
    }

    /**
     * Only a latency result can fail: an mAvgLatency of 0 shows the error dialog and returns
     * false. Integer division also turns any average under 1 ms into 0, for example 30 ms over 45
     * answered packets.
     */
    private boolean evaluateNoErrors(SpeedInfo speedInfo) {
        if (speedInfo.type == SpeedInfo.FunctionType.PING_TYPE.ordinal()) {
            if (mAvgLatency == 0) {
                showDialogError();
                return false;
            }
        }
        return true;
    }

    /**
     * Error dialog for a failed latency stage; closing it resets the screen with beginProcess and
     * shows the start button again.
     */
    private void showDialogError() {
        new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle)

                // Set Dialog Title
                .setTitle("Advertencia")

                // Set Dialog Message
                .setMessage(getString(R.string.service_connection_issue))

                // Close button resets the test
                .setNegativeButton("Cerrar", (dialog, which) -> {
                    beginProcess();
                    mStartButton.setVisibility(View.VISIBLE);
                })


                // Set Dialog Icon
                .setIcon(android.R.drawable.ic_dialog_alert)

                // Show Alert Dialog
                .show();
    }

   /* ======================================================================
    * Handle update status
    * ====================================================================== */

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Nothing is handled while mResetProcess is true, which discards messages from a run
            // that was reset or has not started yet.
            if (!mResetProcess) {
                switch (msg.what) {
                    case MSG_UPDATE_CONNECTION_TIME: {

                        break;
                    }

                    // A finished stage: completeAnProcess shows it and starts the next stage, then
                    // the needle is parked. After the upload, endTime is stamped and history is
                    // recorded; a failed latency stage records a zeroed history instead.
                    case MSG_COMPLETE_STATUS: {
                        try {
                            SpeedInfo speedInfo = (SpeedInfo) msg.obj;
                            if (evaluateNoErrors(speedInfo)) {
                                completeAnProcess(speedInfo);

                                if (speedInfo.type == SpeedInfo.FunctionType.DOWNLOAD_TYPE.ordinal()) {
                                    mSpeedometerView.calculateAngleOfDeviation(-100, mSpeedTestUnit);
                                    mProgressBar.setProgress(100);
                                } else if (speedInfo.type == SpeedInfo.FunctionType.UPLOAD_TYPE.ordinal()) {
                                    mSpeedometerView.calculateAngleOfDeviation(-100, mSpeedTestUnit);

                                    mStartButton.setVisibility(View.VISIBLE);
                                    mProgressBar.setProgress(100);
                                    // Send the test result to the server
                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ");
                                    // endTime uses the same pattern that calculateDuration parses.
                                    endTime = format.format(Calendar.getInstance().getTime());
                                    mProgressBar.setProgress(0);

                                    createHistory();
                                }
                            } else {
                                // evaluateNoErrors has already shown the error dialog at this
                                // point.
                                createHistoryFailLatency();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case MSG_CONNECTING: {

                        mSpeedometerView.calculateAngleOfDeviation(-100, mSpeedTestUnit);

                        break;
                    }
                    case MSG_START_PROCESS: {

                        // arg1 holds the stage: ping stamps startTime, each stage picks its
                        // progress drawable, and both transfers set the needle to 0.
                        int functionType = msg.arg1;
                        if (functionType == SpeedInfo.FunctionType.PING_TYPE.ordinal()) {

                            mSpeedometerView.setVisibility(View.VISIBLE);
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ");
                            startTime = format.format(Calendar.getInstance().getTime());
                            mProgressBar.setProgressDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.customprogressbar_lefttoright));
                        }
                        if (functionType == SpeedInfo.FunctionType.UPLOAD_TYPE.ordinal()) {
                            mSpeedometerView.calculateAngleOfDeviation(0, mSpeedTestUnit);
                            mProgressBar.setProgressDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.customprogressbar_lefttoright));
                        }

                        if (functionType == SpeedInfo.FunctionType.DOWNLOAD_TYPE.ordinal()) {
                            mSpeedometerView.calculateAngleOfDeviation(0, mSpeedTestUnit);
                            mProgressBar.setProgressDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.customprogressbar));
                        }
                        break;
                    }
                    case MSG_SERVICE_COMMUNICATION_ERROR: {
                        mStartButton.setVisibility(View.VISIBLE);

                        // beginProcess sets mResetProcess, so later messages of the failed run are
                        // dropped and running transfer loops stop.
                        beginProcess();
                        showAlertBox(getActivity().getResources().getString(R.string.service_connection_issue));
                        mSpeedometerView.calculateAngleOfDeviation(-100, mSpeedTestUnit);

                        break;
                    }
                    case MSG_UPDATE_STATUS: {
                        try {
                            SpeedInfo speedInfo = (SpeedInfo) msg.obj;
                            int functionType = speedInfo.type;
                            if (functionType == SpeedInfo.FunctionType.PING_TYPE.ordinal()) {
                                Log.d(TAG, "FUNCTION TYPE: PING" + msg.arg1 * 100 / PACKET_COUNT);

                                // Progress comes from the finished count: arg1 = 24 gives (24 + 1)
                                // × 100 / 50 = 50.
                                mProgressBar.setProgress((msg.arg1 + 1) * 100 / PACKET_COUNT);
                                // Drawn while no packet thread adds to the lists.
                                synchronized (SpeedTestFragment.this) {
                                    genChart(mCountPing, mPingSpeeds, SpeedInfo.FunctionType.PING_TYPE.ordinal());
                                }
                            } else if (functionType == SpeedInfo.FunctionType.DOWNLOAD_TYPE.ordinal()) {
                                genChart(mCountDownload, mDownloadSpeeds, SpeedInfo.FunctionType.DOWNLOAD_TYPE.ordinal());
                                mProgressBar.setProgress(msg.arg1);
                                // The gauge gets the sample's kilobyte figure.
                                mSpeedometerView.calculateAngleOfDeviation(speedInfo.kilobytes, mSpeedTestUnit);

                            } else if (functionType == SpeedInfo.FunctionType.UPLOAD_TYPE.ordinal()) {
                                genChart(mCountUpload, mUploadSpeeds, SpeedInfo.FunctionType.UPLOAD_TYPE.ordinal());
                                mProgressBar.setProgress(msg.arg1);
                                mSpeedometerView.calculateAngleOfDeviation(speedInfo.kilobytes, mSpeedTestUnit);

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }

                    default:
                        super.handleMessage(msg);
                }
            }

        }

    };

    /**
     * Builds an AChartEngine chart that plots yData at indices 0 to n-1, with labels, axes,
     * legend, zoom and pan turned off, and replaces the previous chart in the stage's container.
     * Download and upload get filled line charts a third of the screen wide; latency gets a
     * stacked bar chart sized by its bar count.
     */
    private void genChart(ArrayList<Integer> xData, ArrayList<Double> yData, int functionType) {
        final XYSeries series = new XYSeries("");

        // xData must not be longer than yData, because the loop reads yData at every index of
        // xData.
        for (int i = 0; i < xData.size(); i++) {
            series.add(i, yData.get(i));
        }

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(series);

        XYSeriesRenderer currentRenderer = new XYSeriesRenderer();
        currentRenderer.setShowLegendItem(false);

        currentRenderer.setColor(ContextCompat.getColor(getActivity(), R.color.colorChart));

        currentRenderer.setFillPoints(false);
        currentRenderer.setLineWidth(0);
        currentRenderer.setDisplayChartValues(false);
        currentRenderer.setDisplayChartValuesDistance(1);
        currentRenderer.setShowLegendItem(false);

        currentRenderer.setFillBelowLine(true);
        currentRenderer.setFillBelowLineColor(ContextCompat.getColor(getActivity(), R.color.colorChart));

        XYMultipleSeriesRenderer multiRenderer = new XYMultipleSeriesRenderer();
        multiRenderer.setPointSize(0);

        // Set the turn off x, y-axis numbers.
        multiRenderer.setXLabels(0);
        multiRenderer.setYLabels(0);
        multiRenderer.setShowLabels(false, false);

        multiRenderer.setBarSpacing(0.1f);
        multiRenderer.setYAxisMin(0);
        // Vo hieu hoa zoom chart
        multiRenderer.setZoomEnabled(false, false);
        multiRenderer.setPanEnabled(false, false);


        multiRenderer.setShowLegend(false);
        multiRenderer.setBarSpacing(0.f);
        multiRenderer.setShowAxes(false);

        multiRenderer.setMarginsColor(ContextCompat.getColor(getActivity(), R.color.transparent_background));
        multiRenderer.setApplyBackgroundColor(true);

        // A negative bottom margin equal to the legend height lets the plot use the space the
        // hidden legend would take.
        int[] margins = {0, 0, 0 - multiRenderer.getLegendHeight(), 0};
        multiRenderer.setMargins(margins);

        multiRenderer.addSeriesRenderer(currentRenderer);


        View chart;
        float chartHeight = getResources().getDimension(R.dimen.charHeight);
        if (functionType == SpeedInfo.FunctionType.DOWNLOAD_TYPE.ordinal()) {
            chart = ChartFactory.getLineChartView(getActivity(), dataset, multiRenderer);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mScreenWidth / 3, 50);
            // Height is the charHeight dimension multiplied by the system display density.
            params.height = (int) (chartHeight * Resources.getSystem().getDisplayMetrics().density);
            chart.setLayoutParams(params);
            mDownloadChartContainer.removeAllViews();
            mDownloadChartContainer.addView(chart);
        } else if (functionType == SpeedInfo.FunctionType.UPLOAD_TYPE.ordinal()) {
            chart = ChartFactory.getLineChartView(getActivity(), dataset, multiRenderer);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mScreenWidth / 3, 50);
            params.height = (int) (chartHeight * Resources.getSystem().getDisplayMetrics().density);
            chart.setLayoutParams(params);
            mUploadChartContainer.removeAllViews();
            mUploadChartContainer.addView(chart);
        } else if (functionType == SpeedInfo.FunctionType.PING_TYPE.ordinal()) {
            Log.d(TAG, "Generate Ping chart");
            multiRenderer.setBarSpacing(.1f);
            // Bar width is a fiftieth of a third of the screen: 1080 px gives 360 / 50 = 7 px, and
            // the chart is 7 px wide per bar, 350 px for all 50.
            int barWidth = mScreenWidth / 3 / PACKET_COUNT;
            multiRenderer.setBarWidth(barWidth);
            chart = ChartFactory.getBarChartView(getActivity(), dataset, multiRenderer, BarChart.Type.STACKED);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mScreenWidth / 3, 50);
            params.width = (int) multiRenderer.getBarWidth() * yData.size();
            params.height = (int) (chartHeight * Resources.getSystem().getDisplayMetrics().density);
            chart.setLayoutParams(params);
            mLatencyCharContainer.removeAllViews();
            mLatencyCharContainer.addView(chart);
        }
    }

    @Override
    public void onPause() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The field is not cleared here, so the later calls in onStop and
            // onDestroy land in the catch.
            if (mNetworkChangeReciever != null) {
                getActivity().unregisterReceiver(mNetworkChangeReciever);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();

        Log.d(TAG, "onStop");
    }

    @Override
    public void onStop() {
        try {
            if (mNetworkChangeReciever != null) {
                getActivity().unregisterReceiver(mNetworkChangeReciever);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();

        Log.d(TAG, "onStop");
        // Stores the view so the next onCreateView reuses it instead of inflating, which keeps
        // results and widget state.
        mapView.put(TAG, getView());
    }

    @Override
    public void onDestroy() {
        try {
            if (mNetworkChangeReciever != null) {
                getActivity().unregisterReceiver(mNetworkChangeReciever);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();

        Log.d(TAG, "onDestroy");
    }

    /**
     * Records a completed test. For a stored non-empty USER_NAME it POSTs the JSON to
     * Constants.URL_CREATE_HISTORY with the stored TOKEN and refreshes local history on success.
     * Otherwise it appends the JSON string to the result array in the locally stored HISTORY_DATA.
     */
    private void createHistory() {
        Log.d(TAG, "Begin Create History");
        if (mStoreAdapter == null) {
            mStoreAdapter = new StoreAdapter();
            mStoreAdapter.init(getActivity());
        }

        String token = mStoreAdapter.getValueByKey("TOKEN");
        String userName = mStoreAdapter.getValueByKey("USER_NAME");

        String jSonRequest = createSpeedTestHistoryRequest();
        if (userName != null && !userName.equals("")) {
            HttpServiceConnector historyConnector = new HttpServiceConnector(getActivity(), jSonRequest, Constants.URL_CREATE_HISTORY, "POST", true, token);
            System.out.println(jSonRequest);
            historyConnector.addWebServiceListener(new WebServiceListener() {

                @Override
                public void onSuccess(WebServiceEvent webServiceEvent) {
                    Log.d(TAG, webServiceEvent.getJsonResval());
                    getHistoryData();
                }

                @Override
                public void onError(WebServiceEvent webServiceEvent) {

                    Log.d(TAG, webServiceEvent.getJsonResval());
                }
            });

            historyConnector.start();
        } else {
            try {
                String historyData = mStoreAdapter.getValueByKey("HISTORY_DATA");
                org.json.simple.parser.JSONParser parser = new JSONParser();

                JSONObject obj;
                if (historyData != null && !historyData.equals("")) {
                    obj = (JSONObject) parser.parse(historyData);
                } else {
                    obj = new JSONObject();
                }
                org.json.simple.JSONArray list = null;
                try {

                    // A result value that is not a JSONArray throws ClassCastException and is
                    // replaced by a new array; an absent key gives null and is replaced too.
                    list = ((JSONArray) obj.get("result"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (list == null || list.isEmpty()) {
                    list = new JSONArray();
                }


                // The request is added as a JSON string element, not as a nested object.
                list.add(jSonRequest);
                obj.remove("result");
                obj.put("result", list);
                Log.d(TAG, "JSON RESVAL:" + obj.toJSONString());
                mStoreAdapter.saveValue("HISTORY_DATA", obj.toJSONString());

            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
        }
    }


    /**
     * Same storage path as createHistory, using the zeroed record from
     * createSpeedTestHistoryFailLatencyRequest; a successful post does not refresh local history.
     */
    private void createHistoryFailLatency() {
        Log.d(TAG, "Begin Create History");
        if (mStoreAdapter == null) {
            mStoreAdapter = new StoreAdapter();
            mStoreAdapter.init(getActivity());
        }

        String token = mStoreAdapter.getValueByKey("TOKEN");
        String userName = mStoreAdapter.getValueByKey("USER_NAME");

        String jSonRequest = createSpeedTestHistoryFailLatencyRequest();
        if (userName != null && !userName.equals("")) {
            HttpServiceConnector historyConnector = new HttpServiceConnector(getActivity(), jSonRequest, Constants.URL_CREATE_HISTORY, "POST", true, token);
            System.out.println(jSonRequest);
            historyConnector.addWebServiceListener(new WebServiceListener() {

                @Override
                public void onSuccess(WebServiceEvent webServiceEvent) {
                    Log.d(TAG, webServiceEvent.getJsonResval());

                }

                @Override
                public void onError(WebServiceEvent webServiceEvent) {

                    Log.d(TAG, webServiceEvent.getJsonResval());
                }
            });

            historyConnector.start();
        } else {
            try {
                String historyData = mStoreAdapter.getValueByKey("HISTORY_DATA");
                org.json.simple.parser.JSONParser parser = new JSONParser();

                JSONObject obj;
                if (historyData != null && !historyData.equals("")) {
                    obj = (JSONObject) parser.parse(historyData);
                } else {
                    obj = new JSONObject();
                }
                org.json.simple.JSONArray list = null;
                try {

                    list = ((JSONArray) obj.get("result"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (list == null || list.isEmpty()) {
                    list = new JSONArray();
                }


                list.add(jSonRequest);
                obj.remove("result");
                obj.put("result", list);
                Log.d(TAG, "JSON RESVAL:" + obj.toJSONString());
                mStoreAdapter.saveValue("HISTORY_DATA", obj.toJSONString());

            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
        }
    }

    /**
     * Builds the JSON record from stored values (user, external IP, server, provider, address,
     * signal strength, RSCP), the cell and device identifiers, and this run's measurements. Speeds
     * go through CommonUtil.convertKBToBit, latency is avgPing together with minPing and the
     * jitter of mPingSpeeds, and duration comes from the two timestamps.
     */
    private String createSpeedTestHistoryRequest() {
        Log.d(TAG, "createSpeedTestHistoryRequest");
        if (mStoreAdapter == null) {
            mStoreAdapter = new StoreAdapter();
            mStoreAdapter.init(getActivity());
        }

        String userName = mStoreAdapter.getValueByKey("USER_NAME");
        String externalIP = mStoreAdapter.getValueByKey("EXTERNAL_IP_KEY");

        String serverChoosed = mStoreAdapter.getValueByKey("SERVER_CHOOSED");

        Gson gson = new Gson();
        SpeedTestHistory history = new SpeedTestHistory();

        ServerInfo serverInfo = gson.fromJson(serverChoosed, ServerInfo.class);

        String ips = mStoreAdapter.getValueByKey("IPS_PROVIDER");


        //Get address info
        String fullAddress = mStoreAdapter.getValueByKey("FULL_ADDRESS");
        Log.d(TAG, "fullAddress:" + fullAddress);
        if (fullAddress != null && !fullAddress.equals("")) {
            MyAddress address = gson.fromJson(fullAddress, MyAddress.class);
            history.setDepartmentZone((address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : ""));
            history.setProvince((address.getMaxAddressLineIndex() >= 3 ? address.getAddressLine(3) : ""));
            history.setDistrict((address.getMaxAddressLineIndex() >= 2 ? address.getAddressLine(2) : ""));
            String addressAll = "";
            for (int index = 0; index <= address.getMaxAddressLineIndex(); index++) {
                if (index > 0) {
                    addressAll += " - " + address.getAddressLine(index);
                } else {
                    addressAll += address.getAddressLine(index);
                }
            }
            history.setAddress(addressAll);
            history.setLatitudes(address.getLatitude());
            history.setLongitudes(address.getLongitude());
        }

        Log.d(TAG, "cidLacMncMcc:");
        // The array order is cid, lac, mcc, mnc, read at indices 0 to 3.
        int[] cidLacMccMnc = NetworkUtil.getCidLacMccMnc(getActivity());
        history.setApplicationType("Android");
        history.setServerName((serverInfo != null ? serverInfo.getName() : ""));
        history.setNetwork(NetworkUtil.getWifiName(getActivity()));
        history.setIps(ips);
        history.setStartTime(startTime);
        history.setEndTime(endTime);
        history.setDuration(calculateDuration(startTime, endTime));
        history.setIpAddress(externalIP);
        history.setUserName(userName);
        history.setDownloadSpeed(CommonUtil.convertKBToBit(avgDownloadSpeed));
        history.setMaxDownloadSpeed(CommonUtil.convertKBToBit(maxDownSpeed));
        history.setUploadSpeed(CommonUtil.convertKBToBit(avgUploadSpeed));
        history.setMaxUploadSpeed(CommonUtil.convertKBToBit(maxUploadSpeed));
        history.setPackageLoss(packageLoss);
        history.setLatency(avgPing);
        history.setMinLatency(minPing);
        history.setVariationLatency(calculateJitter(mPingSpeeds));
        history.setCid(String.valueOf(cidLacMccMnc[0]));
        history.setLac(String.valueOf(cidLacMccMnc[1]));
        history.setMcc(String.valueOf(cidLacMccMnc[2]));
        history.setMnc(String.valueOf(cidLacMccMnc[3]));
        // WIFI is the default; a mobile connection replaces it with CELL_4G for LTE and CELL_3G
        // for any other network type.
        history.setNetworkTechnology("WIFI");

        if (NetworkUtil.isWifiConnected(getActivity())) {
            history.setNetworkTechnology("WIFI");
        } else if (NetworkUtil.isMobileConnected(getActivity())) {
            String networkTechnology = NetworkUtil.getNetwork(getActivity());
            if ("LTE".equals(networkTechnology)) {
                history.setNetworkTechnology("CELL_4G");
            } else {
                history.setNetworkTechnology("CELL_3G");
            }
        }

        String signalStrength = mStoreAdapter.getValueByKey("SINGESTRENGTH");
        history.setSignalStrength(signalStrength);
        history.setSignalStrengthUnit("dB");
        String imsi = DeviceUtil.getIMSI(getActivity());
        String imei = DeviceUtil.getIMEI(getActivity());
        String brand = DeviceUtil.getDeviceName();
        String deviceModel = DeviceUtil.getDeviceModel();

        String rscp = mStoreAdapter.getValueByKey("RSCP");

        history.setImsi(imsi);
        history.setImei(imei);
        history.setBrand(brand);
        history.setDeviceModel(deviceModel);
        history.setRscp(rscp);

        String jSonRequest = gson.toJson(history, SpeedTestHistory.class);
        Log.d(TAG, jSonRequest);
        return jSonRequest;
    }

    /**
     * Same record as createSpeedTestHistoryRequest with every speed and latency field set to 0; it
     * is built when the latency stage failed.
     */
    private String createSpeedTestHistoryFailLatencyRequest() {
        Log.d(TAG, "createSpeedTestHistoryRequest");
        if (mStoreAdapter == null) {
            mStoreAdapter = new StoreAdapter();
            mStoreAdapter.init(getActivity());
        }

        String userName = mStoreAdapter.getValueByKey("USER_NAME");
        String externalIP = mStoreAdapter.getValueByKey("EXTERNAL_IP_KEY");

        String serverChoosed = mStoreAdapter.getValueByKey("SERVER_CHOOSED");

        Gson gson = new Gson();
        SpeedTestHistory history = new SpeedTestHistory();

        ServerInfo serverInfo = gson.fromJson(serverChoosed, ServerInfo.class);

        String ips = mStoreAdapter.getValueByKey("IPS_PROVIDER");


        //Get address info
        String fullAddress = mStoreAdapter.getValueByKey("FULL_ADDRESS");
        Log.d(TAG, "fullAddress:" + fullAddress);
        if (fullAddress != null && !fullAddress.equals("")) {
            MyAddress address = gson.fromJson(fullAddress, MyAddress.class);
            history.setDepartmentZone((address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : ""));
            history.setProvince((address.getMaxAddressLineIndex() >= 3 ? address.getAddressLine(3) : ""));
            history.setDistrict((address.getMaxAddressLineIndex() >= 2 ? address.getAddressLine(2) : ""));
            String addressAll = "";
            for (int index = 0; index <= address.getMaxAddressLineIndex(); index++) {
                if (index > 0) {
                    addressAll += " - " + address.getAddressLine(index);
                } else {
                    addressAll += address.getAddressLine(index);
                }
            }
            history.setAddress(addressAll);
            history.setLatitudes(address.getLatitude());
            history.setLongitudes(address.getLongitude());
        }

        Log.d(TAG, "cidLacMncMcc:");
        int[] cidLacMccMnc = NetworkUtil.getCidLacMccMnc(getActivity());
        history.setApplicationType("Android");
        history.setServerName((serverInfo != null ? serverInfo.getName() : ""));
        history.setNetwork(NetworkUtil.getWifiName(getActivity()));
        history.setIps(ips);
        history.setStartTime(startTime);
        history.setEndTime(endTime);
        history.setDuration(calculateDuration(startTime, endTime));
        history.setIpAddress(externalIP);
        history.setUserName(userName);
        history.setDownloadSpeed(0);
        history.setMaxDownloadSpeed(0);
        history.setUploadSpeed(0);
        history.setMaxUploadSpeed(0);
        history.setPackageLoss(0);
        history.setLatency(0);
        history.setMinLatency(0);
        history.setVariationLatency(0);
        history.setCid(String.valueOf(cidLacMccMnc[0]));
        history.setLac(String.valueOf(cidLacMccMnc[1]));
        history.setMcc(String.valueOf(cidLacMccMnc[2]));
        history.setMnc(String.valueOf(cidLacMccMnc[3]));
        history.setNetworkTechnology("WIFI");

        if (NetworkUtil.isWifiConnected(getActivity())) {
            history.setNetworkTechnology("WIFI");
        } else if (NetworkUtil.isMobileConnected(getActivity())) {
            String networkTechnology = NetworkUtil.getNetwork(getActivity());
            if ("LTE".equals(networkTechnology)) {
                history.setNetworkTechnology("CELL_4G");
            } else {
                history.setNetworkTechnology("CELL_3G");
            }
        }

        String signalStrength = mStoreAdapter.getValueByKey("SINGESTRENGTH");
        history.setSignalStrength(signalStrength);
        history.setSignalStrengthUnit("dB");
        String imsi = DeviceUtil.getIMSI(getActivity());
        String imei = DeviceUtil.getIMEI(getActivity());
        String brand = DeviceUtil.getDeviceName();
        String deviceModel = DeviceUtil.getDeviceModel();

        String rscp = mStoreAdapter.getValueByKey("RSCP");

        history.setImsi(imsi);
        history.setImei(imei);
        history.setBrand(brand);
        history.setDeviceModel(deviceModel);
        history.setRscp(rscp);

        String jSonRequest = gson.toJson(history, SpeedTestHistory.class);
        Log.d(TAG, jSonRequest);
        return jSonRequest;
    }

    /**
     * Mean absolute difference between consecutive round-trip times, rounded to a whole number:
     * 10, 14, 12 gives (4 + 2) / 2 = 3. Timed-out packets take part with their times of about 3000
     * ms. With fewer than two samples the counter is 0, 0.0 / 0 is NaN, and Math.round returns 0.
     */
    private double calculateJitter(ArrayList<Double> pingSpeeds) {
        double sumPings = 0;
        int counter = 0;
        for (int i = 0; i < pingSpeeds.size() - 1; i++) {
            sumPings += Math.abs(pingSpeeds.get(i) - pingSpeeds.get(i + 1));
            counter++;
        }
        double result = sumPings / counter;
        return Math.round(result);
    }

    /**
     * Whole seconds between two timestamps in the pattern used for startTime and endTime. The long
     * division truncates before rounding, so 25 900 ms gives 25. A timestamp that cannot be parsed
     * returns 0.
     */
    private double calculateDuration(String startTime, String endTime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ");
        Date startDate = null;
        Date endDate = null;
        try {
            startDate = format.parse(startTime);
            endDate = format.parse(endTime);
            Calendar c1 = Calendar.getInstance();
            c1.setTime(startDate);
            long t1 = c1.getTimeInMillis();

            Calendar c2 = Calendar.getInstance();
            c2.setTime(endDate);
            long t2 = c2.getTimeInMillis();
            long diff = Math.round((t2 - t1) / 1000);
            return diff;
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Fetches the user's history with a GET to Constants.URL_GET_HISTORY plus the user name and
     * stores the raw response as HISTORY_DATA, replacing the local list; errors are ignored.
     */
    private void getHistoryData() {
        if (mStoreAdapter == null) {
            mStoreAdapter = new StoreAdapter();
            mStoreAdapter.init(getActivity());
        }


        String token = mStoreAdapter.getValueByKey("TOKEN");
        String userName = mStoreAdapter.getValueByKey("USER_NAME");
        // An empty name becomes null, which string concatenation writes into the path as the text
        // null.
        if (userName != null && userName.equals("")) {
            userName = null;
        }
        HttpServiceConnector historyConnector = new HttpServiceConnector(getActivity(), "", Constants.URL_GET_HISTORY + "/" + userName, "GET", true, token);

        historyConnector.addWebServiceListener(new WebServiceListener() {

            @Override
            public void onSuccess(WebServiceEvent webServiceEvent) {
                mStoreAdapter.saveValue("HISTORY_DATA", webServiceEvent.getJsonResval());

            }

            @Override
            public void onError(WebServiceEvent webServiceEvent) {

            }
        });

        historyConnector.start();
    }


    /**
     * Shows a non-cancelable message with a close button, using the Material light alert theme on
     * Lollipop and later. The button dismisses whatever dialog alertDialog holds when it is
     * clicked, which is the latest one shown.
     */
    private void showAlertBox(String message) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        else
            builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface input, int id) {
                        alertDialog.dismiss();
                    }
                });

        alertDialog = builder.create();
        alertDialog.show();
    }

}
