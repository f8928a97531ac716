/*
 * Runs a repeating network quality test: each scheduled round measures UDP round-trip latency to
 * one server from a rotating list, then runs an HTTP download, then a multipart HTTP upload, and
 * finally stores or posts the combined result as JSON. The stages are chained across threads
 * rather than called in sequence: the last of 50 UDP packet threads starts the download thread,
 * the download starts the upload thread, and the upload builds the history record. Each transfer
 * adds to a volatile byte counter, and a separate sampler thread turns that counter into interval
 * speeds and maxima. Results live in instance fields shared by these threads. The static running
 * flag gates each hand-off, so stopping lets a running stage finish but starts no new download or
 * upload.
 */
package com.seltevo.qosapplication.schedule;

import android.content.Context;
import android.os.MemoryFile;
import android.util.Log;

import com.seltevo.qosapplication.activity.SplashActivity;
import com.seltevo.qosapplication.adapter.StoreAdapter;
import com.seltevo.qosapplication.constants.Constants;
import com.seltevo.qosapplication.entity.MyAddress;
import com.seltevo.qosapplication.entity.ServerInfo;
import com.seltevo.qosapplication.entity.SpeedInfo;
import com.seltevo.qosapplication.entity.SpeedTestHistory;
import com.seltevo.qosapplication.events.WebServiceEvent;
import com.seltevo.qosapplication.httpconnector.HttpServiceConnector;
import com.seltevo.qosapplication.listener.WebServiceListener;
import com.seltevo.qosapplication.util.CommonUtil;
import com.seltevo.qosapplication.util.DeviceUtil;
import com.seltevo.qosapplication.util.NetworkUtil;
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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class AutoTestSchedule {

    private static String TAG = "AutoTestSchedule";
    /**
     * Single worker thread that fires each round; a new one is created on every call to
     * autoTestForDesiredTime.
     */
    private ScheduledExecutorService scheduleTaskExecutor;
    //Threading
    private int mTimeSchedule;
    /**
     * Static, so it is shared by every instance: stopping any instance clears the flag that all
     * running chains check before their next stage.
     */
    private static boolean isRunning;
    /**
     * Pause between launching UDP probes, recomputed for each probe so that launches stay
     * TIME_TO_SEND apart.
     */
    private long timeToSleep;
    // Counted by the transfer and read by its sampler thread, so each read sees the latest count.
    private volatile long totalDownload;
    /**
     * Bytes and milliseconds of the last finished download, copied from the live counter when the
     * read loop ends.
     */
    private long mTotalDownloadData;
    private long mTotalDownloadTime;
    /**
     * Live upload byte count, shared with the upload sampler in the same way as totalDownload.
     */
    private volatile long totalUpload;
    //App Context
    private Context mContext;
    private final long TIME_INTERVAL = 90 * 1000;
    private int currentRound = 0;
    private final int MSG_UPDATE_STATUS = 0;
    private final int MSG_UPDATE_CONNECTION_TIME = 1;
    private final int MSG_COMPLETE_STATUS = 2;
    //=================SPEED========================
    private static final int UPDATE_THRESHOLD = 170;
    private long mTotalUploadData;
    private long mTotalUploadTime;
    boolean mResetProcess = false;
    //History
    private StoreAdapter mStoreAdapter;
    /**
     * Timestamps set at the start of a round and after the upload; calculateDuration parses both
     * back with the same pattern.
     */
    private String startTime = "";
    private String endTime = "";

    //latency
    private ArrayList<Integer> mCountPing = new ArrayList<>();
    /**
     * Round-trip times in the order the packet threads finish, which need not be the send order;
     * calculateJitter compares neighbours in this list.
     */
    private ArrayList<Double> mPingSpeeds = new ArrayList<>();
    /**
     * Mean round-trip time in ms of the answered packets, set once all 50 packets are done.
     */
    private long mAvgLatency;
    private double minPing = 0;
    private long avgPing = 0;
    /**
     * Number of timed-out packets out of PACKET_COUNT; this is a count, not a percentage.
     */
    private int packageLoss = 0;
    //Speed download
    public double maxDownSpeed = 0;
    /**
     * Averages are bytes per millisecond over a whole transfer; maxima are bytes per second
     * divided by KILOBYTE_TO_BYTE, taken from sampler intervals, so the two use different units.
     */
    public double avgDownloadSpeed = 0;
    public double maxUploadSpeed = 0;
    public double avgUploadSpeed = 0;
    private ArrayList<Integer> mCountDownload = new ArrayList<>();
    /**
     * Sample number and matching speed for each sampler tick; both lists are replaced at the start
     * of each transfer.
     */
    private ArrayList<Double> mDownloadSpeeds = new ArrayList<>();
    private ArrayList<Integer> mCountUpload = new ArrayList<>();
    private ArrayList<Double> mUploadSpeeds = new ArrayList<>();

    /**
     * Each probe sends PACKET_SIZE zero bytes to this port and waits up to TIME_OUT ms for any
     * datagram of up to RECEIVE_BUFFER bytes.
     */
    private final int SERVER_PORT = 5060;
    private int TIME_OUT = 3 * 1000;
    private final int MAX_TIME_OUTS = 100;
    /**
     * 50 probes spaced TIME_TO_SEND (500 ms) apart, so launching them takes about 25 seconds.
     */
    private final int PACKET_COUNT = 50;
    private final int PACKET_SIZE = 200;
    private final int RECEIVE_BUFFER = 300;
    private long TIME_TO_SEND = 500;
    private long totalLatencyTime = 0;
    private long MaxTime = 0;
    /**
     * Starts at the 3,000 ms timeout so that the first shorter reply replaces it; reset each
     * round.
     */
    private long MinTime = TIME_OUT;
    private int timeOutCount = 0;
    /**
     * Round-trip time for each probe, indexed by packet number.
     */
    private long[] packetsTime = new long[PACKET_COUNT];
    /**
     * Guarded by this object's monitor; reaching PACKET_COUNT ends the latency stage.
     */
    private int packetsFinished = 0;
    /**
     * Index into SplashActivity.serverInfos for the current round; advanced before each round.
     */
    private int serverCarousel = 0;

    /**
     * timeSchedule is the period between rounds, in minutes.
     */
    public AutoTestSchedule(Context context, int timeSchedule) {
        mTimeSchedule = timeSchedule;
        mContext = context;

    }

    /**
     * Starts a round at once and then every mTimeSchedule minutes on one thread. The task itself
     * returns once the probes are launched, and the later stages continue on their own threads. A
     * short period can therefore start a new round while the previous round's transfers are still
     * running.
     */
    public void autoTestForDesiredTime() {
        isRunning = true;
        Log.d(TAG, "Will run auto test for " + mTimeSchedule + " mins");
        scheduleTaskExecutor = Executors.newSingleThreadScheduledExecutor();
        Runnable task = new Runnable() {
            public void run() {
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ssZZZ");
                startTime = dateFormat.format((Calendar
                        .getInstance()).getTime());
                if (!isRunning) {
                    return;
                }
                // Advances before probing, so the first round uses index 1; with three servers,
                // rounds go 1, 2, 0, 1 and so on. An empty list makes the modulo throw
                // ArithmeticException, and a fixed-rate task that throws is not run again.
                incrementCarousel();
                // Returns after all probes are launched, about 25 seconds later; download and
                // upload follow on threads started from the packet threads.
                getUdpLatency(getIpForServer());
            }
        };

        // An initial delay of 0 runs the first round immediately.
        scheduleTaskExecutor.scheduleAtFixedRate(task, 0, mTimeSchedule, TimeUnit.MINUTES);
    }

    /**
     * Clears the shared flag and lets the executor start no new rounds. Shutdown does not
     * interrupt a running round or its stage threads; these stop only at their next isRunning
     * check.
     */
    public void stopAutoTest() {
        isRunning = false;
        if (scheduleTaskExecutor != null) {
            scheduleTaskExecutor.shutdown();
            Log.d(TAG, "---------Schedule stop------------");
        }
    }

    public static boolean isRunning() {
        return isRunning;
    }

    /**
     * Each server getter pulls an index above the list size back to the last entry, then reads
     * from the shared SplashActivity list.
     */
    private ServerInfo getCurrentServerInfo() {
        if (serverCarousel > SplashActivity.serverInfos.size())
            serverCarousel = SplashActivity.serverInfos.size() - 1;
        return SplashActivity.serverInfos.get(serverCarousel);
    }

    private String getIpForServer() {
        if (serverCarousel > SplashActivity.serverInfos.size())
            serverCarousel = SplashActivity.serverInfos.size() - 1;
        return SplashActivity.serverInfos.get(serverCarousel).getIpAddress();
    }

    private String getUrlForServer() {
        if (serverCarousel > SplashActivity.serverInfos.size())
            serverCarousel = SplashActivity.serverInfos.size() - 1;
        return SplashActivity.serverInfos.get(serverCarousel).getUrl();
    }

    private void incrementCarousel() {
        serverCarousel = (serverCarousel + 1) % (SplashActivity.serverInfos.size());
    }

    /**
     * Entry points for the download and upload stage threads; each stage starts the next.
     */
    private Runnable mDownloadWorker = new Runnable() {
        @Override
        public void run() {
            processDownload();
        }
    };
    private Runnable mUploadWorker = new Runnable() {
        @Override
        public void run() {
            processUpload();
        }
    };

    /**
     * Downloads a file of requested size from the current server, timing the read loop. On success
     * it starts the upload stage if still running. Per-round results are reset first, so values
     * from the previous round are not mixed in.
     */
    private void processDownload() {
        Log.d(TAG, "Test round no: " + currentRound + " Download");
        mTotalDownloadData = 0;
        mTotalDownloadTime = 0;
        mCountDownload = new ArrayList<>();
        mDownloadSpeeds = new ArrayList<>();
        maxDownSpeed = 0;
        avgDownloadSpeed = 0;
        InputStream input = null;
        try {
            // URL_FILE_DOWNLOAD is a format pattern filled with the server URL.
            String worker_url = String.format(Constants.URL_FILE_DOWNLOAD, getUrlForServer());
            Log.d(TAG, "URL DOWNLOAD:" + worker_url);
            int n = 40;
            byte[] buf = new byte[Constants.BUFFER];
            HttpClient httpClient = new DefaultHttpClient();
            // The size parameter is n * 1024 = 40,960, and reads use a 4,096 byte buffer.
            HttpGet request = new HttpGet(worker_url + "?n=" + String.valueOf(n * 1024));
            HttpResponse httpResponse = httpClient.execute(request);
            HttpEntity httpEntity = httpResponse.getEntity();

            if (httpEntity != null) {
                // getContentLength returns a negative value when the length is unknown; here it is
                // only logged.
                long length = httpEntity.getContentLength();
                Log.d(TAG, "LENGTH DOWNLOAD:" + length);
                input = httpEntity.getContent();
                long start_time = System.currentTimeMillis(), totalTime;
                int bytesRead = 0;
                // Created here but started inside the loop, and only once.
                Thread threadCalcSpeed = new Thread(mCalculateDownloadWorker);
                // The loop stops at end of stream or after 21 seconds, whichever comes first. The
                // sampler thread reads totalDownload while this loop adds to it; it runs while
                // totalDownload is above 0, so it starts after the first bytes.
                while ((bytesRead = input.read(buf)) != -1 && (System.currentTimeMillis() - start_time) < Constants.EXPECT_TIME) {
                    totalDownload += bytesRead;
                    // True only after the first read, since the counter starts the transfer at 0
                    // and grows with each read.
                    if (totalDownload == bytesRead) {
                        threadCalcSpeed.start();
                    }
                }
                // Copy, then zero: zeroing ends the sampler loop, which runs only while the
                // counter is above 0.
                mTotalDownloadData = totalDownload;
                totalDownload = 0;
                mTotalDownloadTime = System.currentTimeMillis() - start_time;
                totalTime = (mTotalDownloadTime == 0) ? 1 : mTotalDownloadTime;
                Log.d(TAG, "Total download time:" + totalTime);
                // Bytes per millisecond over the whole read; for example, 2,100,000 bytes in
                // 21,000 ms gives 100.
                avgDownloadSpeed = (double) mTotalDownloadData / mTotalDownloadTime;
                // Only a completed download hands off. An exception skips this step, so the round
                // ends with no upload and no history.
                if (isRunning) {
                    Thread threadUpload = new Thread(mUploadWorker);
                    threadUpload.start();
                }
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            // Also after a failed read, so the sampler ends and the next round counts from 0.
            totalDownload = 0;
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();

                }
            }
        }
    }


    /**
     * Uploads up to 20 MB of random bytes as the file part of a multipart POST, timing the body
     * write the same way the download times its reads. It then stamps the end time and records the
     * round's history. Only this success path calls createHistory, so a failed upload leaves no
     * record for the round.
     */
    private void processUpload() {
        Log.d(TAG, "Test round no: " + currentRound + " Upload");
        mTotalUploadData = 0;
        mTotalUploadTime = 0;
        mCountUpload = new ArrayList<>();
        mUploadSpeeds = new ArrayList<>();
        maxUploadSpeed = 0;
        avgUploadSpeed = 0;
        MemoryFile memoryFile = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        long start_time;
        try {
            URL url;
            String worker_url = String.format(Constants.URL_FILE_UPLOAD, getUrlForServer());
            int MAX_BUFFER_SIZE = 1024 * 1024 * 20;
            // 20 MB of random payload held in shared memory
            Random r = new Random();
            // 20,971,520 bytes are filled before timing starts, so generating them is not counted.
            byte[] randomBytes = new byte[MAX_BUFFER_SIZE];
            r.nextBytes(randomBytes);
            String file_name = "upload" + System.currentTimeMillis() + ".bin";
            memoryFile = new MemoryFile(file_name, MAX_BUFFER_SIZE);
            memoryFile.writeBytes(randomBytes, 0, 0, MAX_BUFFER_SIZE);

            url = new URL(worker_url);
            inputStream = memoryFile.getInputStream();
            // The multipart boundary is the current time in milliseconds, written as decimal
            // digits.
            String boundary = "";
            boundary += System.currentTimeMillis() + "";
            HttpURLConnection connection;
            connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // Chunked streaming sends the body in 1,024-byte chunks, rather than buffering it all
            // to compute a length.
            connection.setChunkedStreamingMode(1024);
            connection.setRequestMethod("POST");
            String fileName = "file_";
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setRequestProperty("Connection", "Keep-Alive");
            // Announces the full payload size from available(), although the loop may stop early
            // on the time limit.
            connection.setRequestProperty("Content-length", String.valueOf(inputStream.available()));
            outputStream = connection.getOutputStream();
            String charset = "utf-8";
            // Autoflush writer over the same stream as the raw bytes. It is flushed before the raw
            // write so that the part headers come before the payload.
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
            // First part: a plain-text field named uploadForm with the value 1.
            writer.append("--" + boundary).append("\r\n");
            writer.append("Content-Disposition: form-data; name=\"uploadForm\"").append("\r\n");
            writer.append("Content-Type: text/plain; charset=" + charset).append("\r\n");
            writer.append("\r\n");
            writer.append(String.valueOf(1)).append("\r\n");
            writer.flush();
            // Second part: file headers for uploadForm, followed by the raw bytes written below.
            writer.append("--" + boundary).append("\r\n");
            writer.append("Content-Disposition: form-data; name=\"uploadForm\"; filename=\"" +
                    fileName + "\"").append("\r\n");
            writer.append("Content-Type: "
                    + URLConnection.guessContentTypeFromName(fileName)).append("\r\n");
            writer.append("charset=" + charset).append("\r\n");
            writer.append("\r\n");
            writer.flush();
            outputStream.flush();
            int bytesRead, bytesAvailable = inputStream.available();
            Log.d(TAG, "Upload Avaiable:" + bytesAvailable);
            // At most 1,024 bytes per read, matching the chunk size.
            int bufferSize = Math.min(bytesAvailable, 1024);
            byte[] buffer = new byte[bufferSize];
            start_time = System.currentTimeMillis();
            Log.d(TAG, "Begin upload");
            Thread threadCalcSpeed = new Thread(mCalculateUploadWorker);

            // Stops at end of stream or after Constants.EXPECT_TIME ms, like the download.
            while ((bytesRead = inputStream.read(buffer, 0, bufferSize)) != -1
                    && (System.currentTimeMillis() - start_time) < Constants.EXPECT_TIME) {
                // The next read size follows what is left, so the last read takes only the
                // remainder.
                bytesAvailable = inputStream.available();
                bufferSize = Math.min(bytesAvailable, 1024);
                outputStream.write(buffer, 0, bytesRead);
                totalUpload += bytesRead;
                if (totalUpload == bytesRead) {
                    // The sampler runs while totalUpload is above 0, so it starts after the first bytes.
                    threadCalcSpeed.start();
                }
            }
            outputStream.flush();
            // Copy, then zero, so that the sampler loop ends.
            mTotalUploadData = totalUpload;
            totalUpload = 0;
            // Closing boundary; closing the writer also closes the connection's output stream
            // beneath it.
            writer.append("\r\n");
            writer.append("\r\n").append("--").append(boundary).append("--").append("\r\n");
            writer.close();
            Log.d(TAG, "End upload");
            mTotalUploadTime = System.currentTimeMillis() - start_time;
            // Bytes per millisecond; for example, 10,500,000 bytes in 21,000 ms gives 500.
            avgUploadSpeed = (double) mTotalUploadData / mTotalUploadTime;

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ");
            endTime = dateFormat.format((Calendar.getInstance()).getTime());
            // Last stage of the round; it runs on this upload thread.
            createHistory();

        } catch (MalformedURLException e) {
            Log.e("Upload file to server", "error: " + e.getMessage(), e);
        } catch (Exception e) {
            Log.e("Upload file to server", "error: " + e.getMessage(), e);
        } finally {
            // Also after a failed upload, so the sampler ends and the next round counts from 0.
            totalUpload = 0;
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (memoryFile != null) {
                    memoryFile.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the JSON body for one round from stored user and location values, the current server,
     * device and network info, and the measured results. It must run after the upload stage, since
     * it reads startTime, endTime and the speed, latency and loss fields the stages leave behind.
     */
    private String createSpeedTestHistoryRequest() {
        Log.d(TAG, "createSpeedTestHistoryRequest");
        // The store is created on first use and kept for later rounds.
        if (mStoreAdapter == null) {
            mStoreAdapter = new StoreAdapter();
            mStoreAdapter.init(mContext);
        }

        String username = mStoreAdapter.getValueByKey("USER_NAME");
        String externalIp = mStoreAdapter.getValueByKey("EXTERNAL_IP_KEY");
        Gson gson = new Gson();
        SpeedTestHistory speedTestHistory = new SpeedTestHistory();

        ServerInfo serverInfo = getCurrentServerInfo();
        String ipsProvider = mStoreAdapter.getValueByKey("IPS_PROVIDER");

        String fullAddress = mStoreAdapter.getValueByKey("FULL_ADDRESS");
        Log.d(TAG, "fullAddress:" + fullAddress);
        // FULL_ADDRESS holds a MyAddress serialized by Gson; without it, zone, province, district,
        // address and coordinates stay unset.
        if (fullAddress != null && !fullAddress.equals("")) {
            MyAddress areaAddress = gson.fromJson(fullAddress, MyAddress.class);
            speedTestHistory.setDepartmentZone(areaAddress.getMaxAddressLineIndex() >= 0 ? areaAddress.getAddressLine(0) : "");
            speedTestHistory.setProvince(areaAddress.getMaxAddressLineIndex() >= 3 ? areaAddress.getAddressLine(3) : "");
            speedTestHistory.setDistrict(areaAddress.getMaxAddressLineIndex() >= 2 ? areaAddress.getAddressLine(2) : "");
            String address = "";
            // Joins every line with a spaced dash; for example, lines A, B and C give A - B - C.
            for (int i = 0; i <= areaAddress.getMaxAddressLineIndex(); i++) {
                if (i > 0) {
                    address += " - " + areaAddress.getAddressLine(i);
                } else {
                    address += areaAddress.getAddressLine(i);
                }
            }
            speedTestHistory.setAddress(address);

            speedTestHistory.setLatitudes(areaAddress.getLatitude());
            speedTestHistory.setLongitudes(areaAddress.getLongitude());
        }
        Log.d(TAG, "cidLacMncMcc:");

        // Indexes 0 to 3 hold cid, lac, mcc and mnc in that order, as read below.
        int[] cidLacMccMnc = NetworkUtil.getCidLacMccMnc(mContext);
        speedTestHistory.setApplicationType("Android");
        speedTestHistory.setServerName(serverInfo != null ? serverInfo.getName() : "");
        speedTestHistory.setNetwork(NetworkUtil.getWifiName(mContext));
        speedTestHistory.setIps(ipsProvider);
        speedTestHistory.setStartTime(startTime);
        speedTestHistory.setEndTime(endTime);
        // Whole seconds from the round's start to the upload's end, covering all three stages.
        speedTestHistory.setDuration(calculateDuration(startTime, endTime));
        speedTestHistory.setIpAddress(externalIp);
        speedTestHistory.setUserName(username);
        speedTestHistory.setDownloadSpeed(CommonUtil.convertKBToBit(avgDownloadSpeed));
        speedTestHistory.setMaxDownloadSpeed(CommonUtil.convertKBToBit(maxDownSpeed));
        speedTestHistory.setUploadSpeed(CommonUtil.convertKBToBit(avgUploadSpeed));
        speedTestHistory.setMaxUploadSpeed(CommonUtil.convertKBToBit(maxUploadSpeed));
        Log.d(TAG, "packageLoss:" + packageLoss);
        speedTestHistory.setPackageLoss((packageLoss > 0) ? packageLoss : 0.0);
        speedTestHistory.setLatency((mAvgLatency));
        speedTestHistory.setMinLatency((MinTime));
        speedTestHistory.setVariationLatency(calculateJitter(mPingSpeeds));
        speedTestHistory.setCid(String.valueOf(cidLacMccMnc[0]));
        speedTestHistory.setLac(String.valueOf(cidLacMccMnc[1]));
        speedTestHistory.setMcc(String.valueOf(cidLacMccMnc[2]));
        speedTestHistory.setMnc(String.valueOf(cidLacMccMnc[3]));
        // Defaults to WIFI, so a device that reports neither connection type is still labelled
        // WIFI. Mobile links are CELL_4G when LTE and CELL_3G otherwise.
        speedTestHistory.setNetworkTechnology("WIFI");
        if (NetworkUtil.isWifiConnected(mContext)) {
            speedTestHistory.setNetworkTechnology("WIFI");
        } else if (NetworkUtil.isMobileConnected(mContext)) {
            if ("LTE".equals(NetworkUtil.getNetwork(mContext))) {
                speedTestHistory.setNetworkTechnology("CELL_4G");
            } else {

                speedTestHistory.setNetworkTechnology("CELL_3G");
            }
        }

        // These values are whatever other code last saved under these keys; the unit is fixed as
        // dB.
        speedTestHistory.setSignalStrength(mStoreAdapter.getValueByKey("SINGESTRENGTH"));
        speedTestHistory.setSignalStrengthUnit("dB");
        String imsi = DeviceUtil.getIMSI(mContext);
        String imei = DeviceUtil.getIMEI(mContext);
        String brand = DeviceUtil.getDeviceName();
        String model = DeviceUtil.getDeviceModel();
        String rscp = mStoreAdapter.getValueByKey("RSCP");
        speedTestHistory.setImsi(imsi);
        speedTestHistory.setImei(imei);
        speedTestHistory.setBrand(brand);
        speedTestHistory.setDeviceModel(model);
        speedTestHistory.setRscp(rscp);
        String request = gson.toJson(speedTestHistory, SpeedTestHistory.class);
        Log.d(TAG, request);
        return request;
    }

    /**
     * Sends the round's record to the server when a user name is stored; otherwise it appends the
     * record to a local JSON history. The request is built before the branch, so both paths record
     * the same content.
     */
    private void createHistory() {
        Log.d(TAG, "Begin Create History");
        if (mStoreAdapter == null) {
            mStoreAdapter = new StoreAdapter();
            mStoreAdapter.init(mContext);
        }
        String token = mStoreAdapter.getValueByKey("TOKEN");
        String username = mStoreAdapter.getValueByKey("USER_NAME");
        final String request = createSpeedTestHistoryRequest();
        if (username == null || username.equals("")) {
            // No logged-in user: keep the record locally for later
            try {

                String historyData = mStoreAdapter.getValueByKey("HISTORY_DATA");
                JSONParser parser = new JSONParser();
                JSONObject historyObject;
                // The stored history is a JSON object whose result key holds an array; empty or
                // absent data starts a new object.
                if (historyData != null && !historyData.equals("")) {
                    historyObject = (JSONObject) parser.parse(historyData);
                } else {
                    historyObject = new JSONObject();

                }
                // A result value that is not an array fails the cast and is treated as absent, so
                // a new array is started.
                JSONArray arr = null;
                try {
                    arr = (JSONArray) historyObject.get("result");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (arr == null || arr.isEmpty()) {
                    arr = new JSONArray();
                }

                // Each record is added as a JSON string, not a nested object, so each element
                // needs a second parse to read its fields. For example, one stored record plus
                // this one gives an array of two strings.
                arr.add(request);
                // Replacing the key writes back the array even when it was created here rather
                // than read from the store.
                historyObject.remove("result");
                historyObject.put("result", arr);
                Log.d(TAG, "JSON RESVAL:" + historyObject.toJSONString());

                // Any parse or cast failure above skips this save, so that round's record is
                // dropped.
                mStoreAdapter.saveValue("HISTORY_DATA", historyObject.toJSONString());
            } catch (Exception ex) {
                Log.d(TAG, ex.getMessage());
            }
        } else {
            // Authenticated POST with the stored token. The listener only logs the response, and
            // on error the record is not saved locally.
            HttpServiceConnector speedTestHisConnector = new HttpServiceConnector(
                    mContext,
                    request,
                    Constants.URL_CREATE_HISTORY,
                    "POST", true, token);
            speedTestHisConnector.addWebServiceListener(new WebServiceListener() {
                @Override
                public void onSuccess(WebServiceEvent evt) {
                    Log.d(TAG, evt.getJsonResval());

                }

                @Override
                public void onError(WebServiceEvent evt) {
                    Log.d(TAG, evt.getJsonResval());
                }
            });
            speedTestHisConnector.start();
        }
    }

    // Calculate Download - Upload
    private SpeedInfo calculate(long totalTime, long totalByte, int type) {
        SpeedInfo result = new SpeedInfo();
        result.type = type;

        // Bytes per millisecond scaled to bytes per second; totalTime must be above 0. Example:
        // 125,000 B/s gives 1,000 kbit/s, 1 Mbit/s and about 122.07 KB/s. Only the KB value feeds
        // the maxima.
        double speed = (double) totalByte / totalTime * 1000;
        double speedKb = Constants.BYTE_TO_KILOBIT * speed;
        double speedMb = Constants.KILOBIT_TO_MEGABIT * speedKb;
        double kilobytes = speed / Constants.KILOBYTE_TO_BYTE;
        // The type picks which maximum is updated. A maximum of 0 means no sample yet for this
        // transfer, so the first sample is taken as is and later ones replace it only when larger.
        // Any other type fills only the unit fields.
        if (type == SpeedInfo.FunctionType.DOWNLOAD_TYPE.ordinal()) {
            result.downspeed = speed;
            if (maxDownSpeed == 0)
                maxDownSpeed = kilobytes;
            if (kilobytes > maxDownSpeed) {
                maxDownSpeed = kilobytes;
            }

        } else if (type == SpeedInfo.FunctionType.UPLOAD_TYPE.ordinal()) {
            result.upspeed = speed;
            if (maxUploadSpeed == 0)
                maxUploadSpeed = kilobytes;
            if (kilobytes > maxUploadSpeed) {
                maxUploadSpeed = kilobytes;
            }
        }
        result.kilobit = speedKb;
        result.megabit = speedMb;
        result.kilobytes = kilobytes;

        return result;
    }

    /**
     * Returns the seconds between two timestamps in the class's shared pattern, truncated by long
     * division; for example, 10:00:00 to 10:01:05 gives 65. A string that fails to parse gives 0.
     */
    private double calculateDuration(String convertStart, String convertEnd) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ");
        Calendar calendarStart;
        Calendar calendarEnd;
        try {
            Date dateStart = dateFormat.parse(convertStart);
            Date dateEnd = dateFormat.parse(convertEnd);
            calendarStart = Calendar.getInstance();
            calendarStart.setTime(dateStart);
            calendarEnd = Calendar.getInstance();
            calendarEnd.setTime(dateEnd);
            long difference = calendarEnd.getTimeInMillis() - calendarStart.getTimeInMillis();
            long seconds = difference / 1000;
            return Math.round(seconds);
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Mean absolute difference between neighbouring entries; for example, 20, 25, 22 gives (5 + 3)
     * / 2 = 4. With fewer than two entries, pairs is 0, sum / pairs is NaN, and Math.round returns
     * 0.
     */
    private double calculateJitter(ArrayList<Double> speedLog) {
        double sum = 0;
        int pairs = 0;
        for (int i = 0; i < speedLog.size() - 1; i++) {
            Double current = speedLog.get(i);
            Double next = speedLog.get(i + 1);
            sum = sum + Math.abs(current - next);
            pairs++;
        }
        return Math.round((sum / pairs));
    }

    private Runnable mCalculateDownloadWorker = new Runnable() {
        @Override
        public void run() {
            processCalculateSpeedDownload();
        }
    };

    /**
     * Runs on its own thread from the first downloaded bytes until processDownload zeroes the
     * counter, looping without sleeping. Each sample is the average since warm-up ended; it is
     * added to mDownloadSpeeds and passed through calculate to update maxDownSpeed.
     */
    private void processCalculateSpeedDownload() {
        long startTime = System.currentTimeMillis();
        int count = 0;
        long begin = System.currentTimeMillis();
        long end = System.currentTimeMillis();
        long timeElapsed = 0;
        long warmUpBytes = 0;
        while (totalDownload > 0) {
            // For the first 4 seconds the clock is restarted and the bytes counted so far noted on
            // every pass, so later samples cover only traffic after this warm-up. After that, a
            // sample is taken at most every UPDATE_THRESHOLD (170) ms, as the average since the
            // warm-up ended.
            if ((System.currentTimeMillis() - begin) >= (4 * 1000)) {
                if (timeElapsed >= UPDATE_THRESHOLD) {
                    // Average since warm-up; for example, 3,000,000 bytes over 6,000 ms after
                    // warm-up gives 500,000 B/s.
                    SpeedInfo info = calculate(System.currentTimeMillis() - startTime, totalDownload - warmUpBytes, SpeedInfo.FunctionType.DOWNLOAD_TYPE.ordinal());
                    // end moves only on a positive sample, so a zero result is retried on the next
                    // pass rather than after another 170 ms.
                    if (info.kilobytes > 0) {
                        mCountDownload.add(++count);
                        mDownloadSpeeds.add(info.kilobytes);
                        end = System.currentTimeMillis();
                    }
                }
            } else {
                startTime = System.currentTimeMillis();
                end = System.currentTimeMillis();
                warmUpBytes = totalDownload;
            }
            timeElapsed = System.currentTimeMillis() - end;
        }
    }

    private Runnable mCalculateUploadWorker = new Runnable() {
        @Override
        public void run() {
            processCalculateSpeedUpload();
        }
    };

    /**
     * Same sampling as the download, but the threshold is checked first. So during the first 4 s,
     * the warm-up baseline is refreshed every 170 ms rather than on every pass.
     */
    private void processCalculateSpeedUpload() {
        long startTime = System.currentTimeMillis();
        int count = 0;
        long begin = System.currentTimeMillis();
        long end = System.currentTimeMillis();
        long timeElapsed = 0;
        long warmUpBytes = 0;

        while (totalUpload > 0) {
            if (timeElapsed >= UPDATE_THRESHOLD) {
                // After 4 s, each tick samples the average since the last warm-up refresh.
                if ((System.currentTimeMillis() - begin) >= (4 * 1000)) {
                    SpeedInfo info = calculate(System.currentTimeMillis() - startTime,
                            totalUpload - warmUpBytes, SpeedInfo.FunctionType.UPLOAD_TYPE.ordinal());
                    if (info.kilobytes > 0) {
                        mCountUpload.add(++count);
                        mUploadSpeeds.add(info.kilobytes);
                        end = System.currentTimeMillis();
                    }
                } else {
                    startTime = System.currentTimeMillis();
                    end = System.currentTimeMillis();
                    warmUpBytes = totalUpload;
                }
            }
            timeElapsed = System.currentTimeMillis() - end;
        }
    }

    /**
     * Starts one latency round: it bumps the round number, resets the shared latency results, then
     * launches PACKET_COUNT probe threads. Each probe records its own result, and this method does
     * not wait for them to finish.
     */
    private void getUdpLatency(String ip) {
        currentRound++;
        Log.d(TAG, "UDP IP: " + ip);
        Log.d(TAG,"Test round no: "+ currentRound+" Latency");
        timeOutCount = 0;
        totalLatencyTime = 0;
        packetsFinished = 0;
        MaxTime = 0;
        MinTime = TIME_OUT;
        packetsTime = new long[PACKET_COUNT];
        mCountPing.clear();
        mPingSpeeds.clear();
        for (int i = 0; i < PACKET_COUNT; i++) {
            long start = System.currentTimeMillis();
            //call server
                UDPThread udpThread = new UDPThread(i, ip);
                udpThread.start();
            long end = System.currentTimeMillis();
            long timeElapsed = end - start;
            // The sleep is the rest of the 500 ms slot; for example, if starting the thread took 3
            // ms, the loop sleeps 497 ms.
            timeToSleep = TIME_TO_SEND - timeElapsed;
            try {
                Thread.sleep(timeToSleep);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized on the instance, the same monitor the packet threads lock, so calling it inside
     * their block re-enters the lock.
     */
    private synchronized void finishPacket() {
        packetsFinished++;
    }

    /**
     * One UDP probe: sends a single datagram to the current server and records its round-trip
     * time, or a timeout, in the shared results.
     */
    private class UDPThread extends Thread {

        int packetNumber;
        String ip;

        UDPThread(int packetNum, String ip) {
            this.packetNumber = packetNum;
            this.ip = ip;
        }

        @Override
        public void run() {
            boolean isTimeOut = false;
            DatagramSocket ds = null;
            InetAddress serverAddress = null;
            try {
                ds = new DatagramSocket();
                // Receive waits at most TIME_OUT ms, and the wait ends by exception, which marks a
                // timeout.
                ds.setSoTimeout(TIME_OUT);
                serverAddress = InetAddress.getByName(ip);
                if (serverAddress == null) {
                    throw new NullPointerException();
                }
                // The payload is all zeros; only the arrival of a reply is used, not its content.
                byte[] sendBuffer = new byte[PACKET_SIZE];
                byte[] receiveBuffer = new byte[RECEIVE_BUFFER];
                DatagramPacket sendPacket = new DatagramPacket(
                        sendBuffer,
                        sendBuffer.length,
                        serverAddress,
                        SERVER_PORT
                );
                DatagramPacket receive = new DatagramPacket(
                        receiveBuffer,
                        receiveBuffer.length
                );
                // Timed from just before send until receive returns or fails, so a timeout records
                // about TIME_OUT ms.
                long roundTripTime = System.currentTimeMillis();
                ds.send(sendPacket);
                try {

                    ds.receive(receive);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    isTimeOut = true;
                }
                roundTripTime = System.currentTimeMillis() - roundTripTime;
                // The 50 packet threads share these totals, so each adds to them in turn.
                // Timed-out packets still record their elapsed time here but are kept out of
                // totalLatencyTime.
                synchronized (AutoTestSchedule.this) {
                    if (isTimeOut) {
                        timeOutCount++;
                    }
                    packetsTime[packetNumber] = roundTripTime;
                    mPingSpeeds.add((double) roundTripTime);

                    if (roundTripTime > MaxTime && !isTimeOut) {
                        MaxTime = roundTripTime;
                    }
                    if (roundTripTime < MinTime) {
                        MinTime = roundTripTime;
                    }

                    if (!isTimeOut) {
                        totalLatencyTime += roundTripTime;
                    }
                }
                Log.d("UDP PACKAGE TIME","T = "+roundTripTime);
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
            // This runs after the finally block, so packets that fail on socket or address errors
            // still count toward the 50 completions that trigger the next stage.
            // Counted and checked in one turn, so only the thread whose finishPacket brings the
            // count to 50 gets here. It alone computes the averages and starts the download stage.
            // Example: 5 timeouts and 900 ms summed over the other 45 replies give 900 / 45 = 20
            // ms. If every packet timed out, count is 0, the long division throws, and the average
            // is set to 0.
            synchronized (AutoTestSchedule.this) {
                finishPacket();
                if (packetsFinished > (PACKET_COUNT - 1)) {
                    int count = packetsFinished - timeOutCount;
                    try {
                        mAvgLatency = (totalLatencyTime / count);
                    }catch(Exception ex){
                        mAvgLatency = 0;
                    }
                    packageLoss = timeOutCount;
                    // After stopAutoTest, the round ends here, with no transfers and no history.
                    if (isRunning) {
                        Thread threadDownload = new Thread(mDownloadWorker);
                        threadDownload.start();
                    }
                }
            }
        }
    }
}
