/*
 * Shows one saved speed-test record on a detail screen and lets the user delete it on the server.
 * The record arrives as a serializable argument under "item", and onActivityCreated reads it.
 * initView then binds the widgets through the activity's view tree, and initData fills them with
 * the formatted time, network type, location, cell values, speeds and latency. The back icon and
 * the delete icon both route to onClick. Deleting sends an HTTP DELETE for the record's id with
 * the stored token and, on success, goes back to the previous screen on the UI thread.
 */
package com.seltevo.qosapplication.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.seltevo.qosapplication.R;
import com.seltevo.qosapplication.adapter.StoreAdapter;
import com.seltevo.qosapplication.constants.Constants;
import com.seltevo.qosapplication.entity.SpeedTestHistory;
import com.seltevo.qosapplication.events.WebServiceEvent;
import com.seltevo.qosapplication.httpconnector.HttpServiceConnector;
import com.seltevo.qosapplication.listener.WebServiceListener;
import com.seltevo.qosapplication.util.CommonUtil;
import com.seltevo.qosapplication.views.TextViewPlus;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HistoryDetailFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = HistoryDetailFragment.class.getSimpleName();

    private ImageView mNetWorkTypeImageView;

    private TextViewPlus mNetworkTypeTextView;

    private TextViewPlus mDateTimeTextView;

    private TextViewPlus mServerNameTextView;

    private TextViewPlus mIpsTextView;

    private TextViewPlus mLatTextView;

    private TextViewPlus mLongTextView;

    private TextViewPlus mMccTextView;

    private TextViewPlus mMncTextView;

    private TextViewPlus mCidTextView;

    private TextViewPlus mLacTextView;

    private TextViewPlus mAddressTextView;

    private TextViewPlus mMaxDownloadTextView;

    private TextViewPlus mAvgDownlodTextView;

    private TextViewPlus mMaxUploadTextView;

    private TextViewPlus mRssiTextView;

    private TextViewPlus mAvgUploadTextView;

    private TextViewPlus mLatencyTextView;

    private TextViewPlus mAvgLatencyTextView;

    private TextViewPlus mNetWorkTextView;

    private ImageView mBackImageView;

    private ImageView mDeleteImageView;

    /**
     * Created lazily by whichever of initData or deleteHistory runs first, then shared by both.
     */
    private StoreAdapter mStoreAdapter;

    /**
     * Record shown on this screen, set in onActivityCreated; initData and deleteHistory both read
     * it.
     */
    private SpeedTestHistory mSpeedTestHistory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history_detail, container, false);

    }

    /**
     * method to init view.
     */
    private void initView() {
        // Every lookup goes through getActivity(), so these ids must already be in the activity's
        // view tree; this method is called from onActivityCreated, after the layout from
        // onCreateView is in place.
        initNavigatorView();
        mNetWorkTypeImageView = getActivity().findViewById(R.id.network_type);
        mNetworkTypeTextView = getActivity().findViewById(R.id.network_type_text);
        mDateTimeTextView = getActivity().findViewById(R.id.datetime_test);
        mServerNameTextView = getActivity().findViewById(R.id.server_name);
        mIpsTextView = getActivity().findViewById(R.id.ips);
        mLatTextView = getActivity().findViewById(R.id.lat);
        mLongTextView = getActivity().findViewById(R.id.longi);
        mMccTextView = getActivity().findViewById(R.id.mcc);
        mMncTextView = getActivity().findViewById(R.id.mnc);
        mCidTextView = getActivity().findViewById(R.id.cid);
        mLacTextView = getActivity().findViewById(R.id.lac);
        mRssiTextView = getActivity().findViewById(R.id.rssi);
        mAddressTextView = getActivity().findViewById(R.id.address);
        mMaxDownloadTextView = getActivity().findViewById(R.id.download_max);
        mAvgDownlodTextView = getActivity().findViewById(R.id.download_avg);
        mMaxUploadTextView = getActivity().findViewById(R.id.upload_max);
        mAvgUploadTextView = getActivity().findViewById(R.id.upload_avg);
        mLatencyTextView = getActivity().findViewById(R.id.latency_min);
        mAvgLatencyTextView = getActivity().findViewById(R.id.latency_avg);
        mNetWorkTextView = getActivity().findViewById(R.id.network);
        mDeleteImageView = getActivity().findViewById(R.id.icon_delete);
        // Only the delete and back icons get this fragment as their click listener, and onClick
        // tells them apart by view id.
        mDeleteImageView.setOnClickListener(this);
    }

    /**
     * method to init data.
     */
    private void initData() {

        // Same start-time rule as the history comparator: id 0 means date text, any other id means
        // epoch milliseconds, and a null or "null" time becomes "0".
        int id = mSpeedTestHistory.getId();
        String str = mSpeedTestHistory.getStartTime();
        if (str == null || str.equalsIgnoreCase("null")) str = "0";
        Calendar c = Calendar.getInstance();
        if (id == 0) {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ");
            try {
                c.setTime(f.parse(str));
            } catch (Exception ex) {
                Log.d(TAG, ex.getMessage());
                // A time that can't be read shows as "0", as for the other records.
                c.setTimeInMillis(0);
            }
        } else {
            c.setTimeInMillis(Long.valueOf(str));
        }

        int day = c.get(Calendar.DATE);
        // Calendar.MONTH counts from 0, hence the +1.
        int month = c.get(Calendar.MONTH) + 1;
        int year = c.get(Calendar.YEAR);

        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);

        // Fields below 10 get a leading zero. For example, day 5, month index 2, hour 9, minute 7
        // and second 3 give "05/03/<year> 09:07:03".
        String _day = day < 10 ? "0" + day : String.valueOf(day);
        String _month = month < 10 ? "0" + month : String.valueOf(month);

        String _hour = hour < 10 ? "0" + hour : String.valueOf(hour);
        String _min = min < 10 ? "0" + min : String.valueOf(min);
        String _sec = sec < 10 ? "0" + sec : String.valueOf(sec);

        String date = _day + "/" + _month + "/" + String.valueOf(year);
        String time = _hour + ":" + _min + ":" + _sec;

        mDateTimeTextView.setText(date + " " + time);

        //set network type

        if (Constants.WIFI.equals(mSpeedTestHistory.getNetworkTechnology())) {
            mNetWorkTypeImageView.setBackgroundResource(R.drawable.icon_wifi);
            mNetworkTypeTextView.setText(getResources().getString(R.string.WIFI));
        } else {
            mNetWorkTypeImageView.setBackgroundResource(R.drawable.icon_signal);
            if (Constants.CELL_4G.equals(mSpeedTestHistory.getNetworkTechnology()))
                mNetworkTypeTextView.setText(getResources().getString(R.string.CELL_4G));
            else
                mNetworkTypeTextView.setText(getResources().getString(R.string.CELL_3G));
        }

        mServerNameTextView.setText(mSpeedTestHistory.getServerName());

        mIpsTextView.setText(mSpeedTestHistory.getIps());

        // A coordinate of exactly 0 is shown as "-" instead of a number.
        mLatTextView.setText(mSpeedTestHistory.getLatitudes() == 0 ? "-" : String.valueOf(mSpeedTestHistory.getLatitudes()));

        mLongTextView.setText(mSpeedTestHistory.getLongitudes() == 0 ? "-" : String.valueOf(mSpeedTestHistory.getLongitudes()));

        mMccTextView.setText(String.valueOf(mSpeedTestHistory.getMcc()));

        mMncTextView.setText(String.valueOf(mSpeedTestHistory.getMnc()));

        mCidTextView.setText(String.valueOf(mSpeedTestHistory.getCid()));

        mLacTextView.setText(String.valueOf(mSpeedTestHistory.getLac()));

        mAddressTextView.setText(String.valueOf(mSpeedTestHistory.getAddress() == null ? "" : mSpeedTestHistory.getAddress()));

        mRssiTextView.setText(mSpeedTestHistory.getRscp());

        //set speed

        if (mStoreAdapter == null) {
            mStoreAdapter = new StoreAdapter();
            mStoreAdapter.init(getActivity());
        }
        // OPTION_OFF and SPEED_MB are both 0. A stored option of 0 therefore applies the 0.008
        // scaling below and the megabit label; any other value keeps the converted figures and the
        // kilobyte label.
        int speedUnit = mStoreAdapter.getOptionByKey(Constants.SPEED_OPTION_KEY);


        double downloadAvgSpeed = CommonUtil.convertBitToKb(mSpeedTestHistory.getDownloadSpeed());
        double downloadMaxSpeed = CommonUtil.convertBitToKb(mSpeedTestHistory.getMaxDownloadSpeed());

        double uploadAvgSpeed = CommonUtil.convertBitToKb(mSpeedTestHistory.getUploadSpeed());
        double uploadMaxSpeed = CommonUtil.convertBitToKb(mSpeedTestHistory.getMaxUploadSpeed());


        if (speedUnit == Constants.OPTION_OFF) {
            // Example: with option 0, a converted value of 1000 becomes 8.
            downloadAvgSpeed *= Constants.BYTE_TO_KILOBIT;
            downloadMaxSpeed *= Constants.BYTE_TO_KILOBIT;

            uploadAvgSpeed *= Constants.BYTE_TO_KILOBIT;
            uploadMaxSpeed *= Constants.BYTE_TO_KILOBIT;
        }

        String downspeedrealavg = CommonUtil.formatSpeed(downloadAvgSpeed, speedUnit);
        String downspeedrealmax = CommonUtil.formatSpeed(downloadMaxSpeed, speedUnit);

        String upspeedrealavg = CommonUtil.formatSpeed(uploadAvgSpeed, speedUnit);
        String upspeedrealmax = CommonUtil.formatSpeed(uploadMaxSpeed, speedUnit);

        String metric = getActivity().getResources().getString(R.string.kbs_speed_unit);
        if (speedUnit == Constants.SPEED_MB) {
            metric = getActivity().getResources().getString(R.string.mbps_speed_unit);
        }
        //init view download and upload speed
        mMaxDownloadTextView.setText(downspeedrealmax + metric);
        mAvgDownlodTextView.setText(downspeedrealavg + metric);
        mMaxUploadTextView.setText(upspeedrealmax + metric);
        mAvgUploadTextView.setText(upspeedrealavg + metric);
        //network name
        mNetWorkTextView.setText(mSpeedTestHistory.getNetwork());

        // The int cast truncates, so 23.9 shows as 23; the minimum and average latency both use
        // the header_ping format string.
        int minLatencyInt = (int) mSpeedTestHistory.getMinLatency();
        String minLatencyStr = getActivity().getResources().getString(R.string.header_ping);
        mLatencyTextView.setText(String.format(minLatencyStr, minLatencyInt));

        int latencyInt = (int) mSpeedTestHistory.getLatency();

        mAvgLatencyTextView.setText(String.format(minLatencyStr, latencyInt));
    }

    /**
     * navigation title view.
     */
    private void initNavigatorView() {
        mBackImageView = getActivity().findViewById(R.id.back_button);
        mBackImageView.setVisibility(View.VISIBLE);
        mBackImageView.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Whoever creates this fragment must supply arguments holding a SpeedTestHistory under
        // "item".
        mSpeedTestHistory = (SpeedTestHistory) getArguments().getSerializable("item");

        String serverName = mSpeedTestHistory != null ? mSpeedTestHistory.getServerName() : "";

        Log.d(TAG, serverName);

        // initView must run before initData, because initData writes into the views that initView
        // binds.
        initView();
        initData();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == mBackImageView.getId()) {
            getActivity().onBackPressed();
        } else if (view.getId() == mDeleteImageView.getId()) {
            deleteHistory();
        }

    }

    /**
     * method to delete history by user
     */
    private void deleteHistory() {

        if (mStoreAdapter == null) {
            mStoreAdapter = new StoreAdapter();
            mStoreAdapter.init(getActivity());
        }
        // The token saved under TOKEN is passed to the connector together with the DELETE method.
        String token = mStoreAdapter.getValueByKey(Constants.TOKEN);


        // The record id is appended as a path segment; for example, id 42 gives URL_DELETE_HISTORY
        // followed by "/42".
        String url = String.format("%s/%s", Constants.URL_DELETE_HISTORY, mSpeedTestHistory.getId());

        HttpServiceConnector webService = new HttpServiceConnector(getActivity(), "", url, "DELETE",
                true, token);

        webService.addWebServiceListener(new WebServiceListener() {
            @Override
            public void onSuccess(WebServiceEvent event) {
                // The screen may be left before the reply comes; then there is nothing to return from.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // The back navigation is posted to the UI thread, and isAdded() is checked again
                // there because the fragment can be detached before the posted task runs.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            getActivity().onBackPressed();
                        }
                    }
                });
            }

            @Override
            public void onError(WebServiceEvent event) {
            }
        });

        webService.start();
    }
}
