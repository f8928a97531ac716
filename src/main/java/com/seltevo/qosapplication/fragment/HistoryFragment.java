/*
 * Shows a table of past speed test results, taken from a JSON string kept in StoreAdapter or
 * fetched from the server when none is stored. onActivityCreated binds the header views, sets the
 * unit labels from the stored speed option and then calls initData. parseHistory turns the JSON
 * into a list of at most 20 entries and hands it to sort, which orders the list, clears every row
 * below the header, redraws through the initData overload and saves SORT_BY and SORT in the store.
 * Because the column and order are read back on each parse, the last choice is kept across
 * reloads. Tapping a header column re-sorts the list, and tapping a row opens
 * HistoryDetailFragment for that entry.
 */
package com.seltevo.qosapplication.fragment;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.seltevo.qosapplication.R;
import com.seltevo.qosapplication.adapter.StoreAdapter;
import com.seltevo.qosapplication.constants.Constants;
import com.seltevo.qosapplication.entity.SpeedTestHistory;
import com.seltevo.qosapplication.entity.SpeedTestHistoryComparator;
import com.seltevo.qosapplication.events.WebServiceEvent;
import com.seltevo.qosapplication.httpconnector.HttpServiceConnector;
import com.seltevo.qosapplication.listener.WebServiceListener;
import com.seltevo.qosapplication.util.CommonUtil;
import com.seltevo.qosapplication.views.ButtonPlus;
import com.seltevo.qosapplication.views.TextViewPlus;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONException;

public class HistoryFragment extends Fragment implements View.OnClickListener {
    /**
     * Upper bound on the entries parseHistory reads from a response; any extra ones are ignored,
     * so a result array of 35 gives 20 rows.
     */
    private final int MAX_HISTORY_ITEMS = 20;
    private static final String TAG = HistoryFragment.class.getSimpleName();
    /**
     * The list being shown; null until parseHistory first runs, and replaced with a new list on
     * every parse. sort only redraws while it is non-null.
     */
    private ArrayList<SpeedTestHistory> speedTestHistoryArrayList;
    /**
     * Kept from onCreateView so that rows can be inflated later, when sort redraws the table.
     */
    private LayoutInflater inflater;
    /**
     * Created lazily: every method that uses it first checks for null and initialises it with the
     * activity.
     */
    private StoreAdapter mStoreAdapter;

    private TableLayout mHistoryLayout;
    private TableRow mHeaderRow;
    private RelativeLayout mLayoutHeaderType;
    private RelativeLayout mLayoutHeaderTime;
    private RelativeLayout mLayoutHeaderDownload;
    private RelativeLayout mLayoutHeaderUpload;
    private RelativeLayout mLayoutHeaderLatency;
    private ButtonPlus mRefreshButton;
    /**
     * Shown when the server request fails; parseHistory hides it again.
     */
    private RelativeLayout mLayoutConnectionIssue;


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public HistoryFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);
        this.inflater = inflater;
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Most views are looked up in the activity's hierarchy, which contains this fragment's
        // layout by the time onActivityCreated runs.
        mHistoryLayout = getActivity().findViewById(R.id.layout_history);
        mHeaderRow = getActivity().findViewById(R.id.history_header);
        // Stays hidden until a redraw finishes; if no data is ever parsed, the header is never
        // shown.
        mHeaderRow.setVisibility(View.INVISIBLE);

        mLayoutHeaderType = getActivity().findViewById(R.id.layout_header_type);
        mLayoutHeaderTime = getActivity().findViewById(R.id.layout_header_time);
        mLayoutHeaderDownload = getActivity().findViewById(R.id.layout_header_download);
        mLayoutHeaderUpload = getActivity().findViewById(R.id.layout_header_upload);
        mLayoutHeaderLatency = getActivity().findViewById(R.id.layout_header_latency);

        // All five header cells and the refresh button share this fragment's onClick.
        mLayoutHeaderType.setOnClickListener(this);
        mLayoutHeaderTime.setOnClickListener(this);
        mLayoutHeaderDownload.setOnClickListener(this);
        mLayoutHeaderUpload.setOnClickListener(this);
        mLayoutHeaderLatency.setOnClickListener(this);

        mLayoutConnectionIssue = getView().findViewById(R.id.layout_connection_issue);
        mLayoutConnectionIssue.setVisibility(View.INVISIBLE);

        mRefreshButton = getActivity().findViewById(R.id.btn_refresh);
        mRefreshButton.setOnClickListener(this);


        TextViewPlus tvDownloadUnit = getActivity().findViewById(R.id.history_header_download_unit);
        TextViewPlus tvUploadUnit = getActivity().findViewById(R.id.history_header_upload_unit);

        String unit = "";

        if (mStoreAdapter == null){
            mStoreAdapter = new StoreAdapter();
            mStoreAdapter.init(getActivity());
        }

        // Only SPEED_MB selects the Mbps label; any other stored option shows the kbs label.
        int option = mStoreAdapter.getOptionByKey("SPEED_OPTION_KEY");

        if (option == Constants.SPEED_MB){
            unit = getResources().getString(R.string.mbps_speed_unit);
        }else {
            unit = getResources().getString(R.string.kbs_speed_unit);
        }

        tvDownloadUnit.setText(String.format(getResources().getString(R.string.history_header_speed_unit), unit));
        tvUploadUnit.setText(String.format(getResources().getString(R.string.history_header_speed_unit), unit));
        // initData runs last because parseHistory and sort use the views bound above.
        initNavigatorView();
        initData();

    }

    @Override
    public void onClick(View v) {
        // Header taps pass isFirstSort false, so tapping the same column twice flips the order.
        // Refresh goes through initData, which reads the stored history first, so it reaches the
        // server only when nothing is stored.
        if (v.getId() == mLayoutHeaderTime.getId()) {
            sort(SpeedTestHistoryComparator.SortBy.TIME,false);
        } else if (v.getId() == mLayoutHeaderType.getId()) {
            sort(SpeedTestHistoryComparator.SortBy.TYPE,false);
        } else if (v.getId() == mLayoutHeaderDownload.getId()) {
            sort(SpeedTestHistoryComparator.SortBy.DOWNLOAD,false);
        } else if (v.getId() == mLayoutHeaderUpload.getId()) {
            sort(SpeedTestHistoryComparator.SortBy.UPLOAD,false);
        } else if (v.getId() == mLayoutHeaderLatency.getId()) {
            sort(SpeedTestHistoryComparator.SortBy.LATENCY,false);
        } else if (v.getId() == mRefreshButton.getId()){
            initData();
        }
    }

    private void sort(SpeedTestHistoryComparator.SortBy sortBy,boolean isFirstSort){
        if (mStoreAdapter == null) {
            mStoreAdapter = new StoreAdapter();
            mStoreAdapter.init(getActivity());
        }

        // Read before the new values are saved at the end, so the toggle compares against the
        // previous call.
        String oldSortBy = mStoreAdapter.getValueByKey("SORT_BY");
        String oldSort = mStoreAdapter.getValueByKey("SORT");
        String sort = "DESC";

        // Clicking the same column again toggles the order; a new column starts descending
        if (!isFirstSort) {
            // Same column again: a stored DESC gives ASC, and a stored ASC or empty value gives
            // DESC. Any other stored text is kept. A different column keeps the default DESC.
            if (sortBy.name().equals(oldSortBy)) {// same sortBy field
                if (oldSort == null || oldSort.equals("") || "ASC".equals(oldSort)) {
                    sort = "DESC";
                } else if ("DESC".equals(oldSort)) {
                    sort = "ASC";
                } else {
                    sort = oldSort;
                }
            }
        }else {
            // A redraw after parsing keeps the stored order whatever the column, and falls back to
            // DESC when none is stored.
            if (oldSort != null && !oldSort.equals("")){
                sort = oldSort;
            }
        }

        Log.d(TAG, "Sort:" + sort);
        // The header is recoloured even when there is no list to sort.
        setColorHighLightForHeader(sortBy);

        if (speedTestHistoryArrayList != null) {
            // Sort
            SpeedTestHistoryComparator speedTestHistoryComparator = new SpeedTestHistoryComparator(sortBy, sort);
            Collections.sort(speedTestHistoryArrayList, speedTestHistoryComparator);

            // Child 0 is the header row. Everything after it, one data row plus one divider for
            // each entry, is removed so that redrawing does not duplicate rows. With 3 entries
            // there are 7 children, and 6 are removed.
            if (mHistoryLayout.getChildCount() > 1) {
                mHistoryLayout.removeViews(1, mHistoryLayout.getChildCount() - 1);
            }
            initData(inflater, speedTestHistoryArrayList, sortBy);
        }

        // Saved after the redraw, so the next click or parse sees this column and order.
        mStoreAdapter.saveValue("SORT_BY", sortBy.name());
        mStoreAdapter.saveValue("SORT", sort);
    }

    private void initData() {
        if (mStoreAdapter == null){
            mStoreAdapter = new StoreAdapter();
            mStoreAdapter.init(getActivity());
        }
        String historyData = mStoreAdapter.getValueByKey("HISTORY_DATA");
        Log.d(TAG,"historyData:" + historyData);
        // Stored history is parsed directly. Parse errors are only logged, which leaves the
        // previous list and table in place.
        if (historyData != null && !historyData.equals("")){
            try {
                parseHistory(historyData);
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
                e.printStackTrace();
            }
        }else {
            String token = mStoreAdapter.getValueByKey("TOKEN");
            String userName = mStoreAdapter.getValueByKey("USER_NAME");
            // The request path is the history URL plus "/" plus the stored user name, and the
            // stored token is passed along with it.
            HttpServiceConnector httpServiceConnector = new HttpServiceConnector(getActivity(), "", Constants.URL_GET_HISTORY + "/" + userName, "GET", true, token);

            httpServiceConnector.addWebServiceListener(new WebServiceListener() {
                @Override
                public void onSuccess(final WebServiceEvent event) {
                    // The listener may be called off the main thread, so the parsing and view
                    // updates are posted to the UI thread, unless the screen was left meanwhile.
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) {
                                return;
                            }

                            try {
                                org.json.simple.parser.JSONParser jsonParser = new org.json.simple.parser.JSONParser();
                                org.json.simple.JSONObject jsonObject = (org.json.simple.JSONObject) jsonParser.parse(event.getJsonResval());
                                Long code = (Long) jsonObject.get("code");

                                // Only a response whose code equals the success code is stored, so
                                // later loads skip the network. The code is read as a Long and
                                // compared after unboxing.
                                if (code != null && code == Constants.RESPONSE_SUCCESS_CODE){
                                    mStoreAdapter.saveValue("HISTORY_DATA", event.getJsonResval());
                                }

                            } catch (Exception e) {
                                Log.d(TAG, e.getMessage());
                                e.printStackTrace();
                            }

                            try {
                                // Parsing is tried whatever the code, so an error response without
                                // a "result" array draws an empty table.
                                parseHistory(event.getJsonResval());
                            } catch (Exception e) {
                                Log.d(TAG, e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    });
                }

                @Override
                public void onError(final WebServiceEvent event) {
                    // Only reveals the connection-issue panel; the current list and rows stay as
                    // they are.
                    mLayoutConnectionIssue.setVisibility(View.VISIBLE);
                }
            });

            // Started after the listener is registered, so the result is delivered to it.
            httpServiceConnector.start();
        }
    }

    private void parseHistory(String jsonResval) throws org.json.simple.parser.ParseException, JSONException {//Json get from server when request History
        // Hidden first, so a successful parse clears an earlier error state.
        mLayoutConnectionIssue.setVisibility(View.INVISIBLE);
        speedTestHistoryArrayList = new ArrayList<>();
        org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();
        org.json.simple.JSONObject objectResponse = (org.json.simple.JSONObject) parser.parse(jsonResval);

        org.json.simple.JSONArray result = null ;
        try{
             // A missing "result" or one of any other type leads to an empty list, so only the
             // header is drawn.
             result = (org.json.simple.JSONArray) objectResponse.get("result");
             if (result == null) result = new org.json.simple.JSONArray();
        }catch (Exception e){
            result =new org.json.simple.JSONArray();
        }


        Gson gson = new Gson();

        // Works out min(size, MAX_HISTORY_ITEMS): 12 results give 12 rows, and 40 results give 20.
        int historyItems= result.size();

        if(result.size()<MAX_HISTORY_ITEMS){
            historyItems= result.size();
        }else{
            historyItems = MAX_HISTORY_ITEMS;
        }

        for (int i = 0; i < historyItems; i++) {
            // An element can be a JSON object or a string that holds JSON, which is parsed again.
            // Any other type throws ClassCastException to the caller.
            org.json.simple.JSONObject objectElement = (result.get(i) instanceof org.json.simple.JSONObject) ?
                    (org.json.simple.JSONObject) result.get(i) :
                    (org.json.simple.JSONObject) parser.parse((String) result.get(i));

            Log.d(TAG, "objectElement:" + objectElement.toJSONString());
            // The element is written back to JSON text so that Gson can map its fields onto
            // SpeedTestHistory.
            SpeedTestHistory speedTestHistory = gson.fromJson(objectElement.toJSONString(), SpeedTestHistory.class);
            speedTestHistoryArrayList.add(speedTestHistory);
        }

        if (mStoreAdapter == null){
            mStoreAdapter = new StoreAdapter();
            mStoreAdapter.init(getActivity());
        }

        // The stored column name is turned back into the enum. An unknown name makes valueOf throw
        // IllegalArgumentException, which leaves this method.
        String oldSortBy = mStoreAdapter.getValueByKey("SORT_BY");
        SpeedTestHistoryComparator.SortBy sortBy = SpeedTestHistoryComparator.SortBy.TIME;
        if (oldSortBy != null && !oldSortBy.equals("")) {
            sortBy = SpeedTestHistoryComparator.SortBy.valueOf(oldSortBy);
        }

        // isFirstSort true keeps the stored order rather than toggling it.
        sort(sortBy,true);

    }

    /**
     * Hides the activity's back button; nothing in this fragment shows it again.
     */
    private void initNavigatorView() {
        ImageView backButton = getActivity().findViewById(R.id.back_button);
        backButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Appends one row and one divider for each entry after the header; the caller has already
     * removed the old rows.
     */
    private void initData(LayoutInflater inflater, ArrayList<SpeedTestHistory> speedTestHistoryArrayList, SpeedTestHistoryComparator.SortBy sortBy) {//Draw the list of History Items

        if (mStoreAdapter == null){
            mStoreAdapter = new StoreAdapter();
            mStoreAdapter.init(getActivity());
        }

        // The speed option is read once per redraw and used for every row.
        final int option = mStoreAdapter.getOptionByKey("SPEED_OPTION_KEY");
        for (int i = 0; i < speedTestHistoryArrayList.size(); i++) {
            final SpeedTestHistory speedTestHistory = speedTestHistoryArrayList.get(i);
            int id = speedTestHistory.getId();

            // Inflated without a parent; the row gets its TableLayout parameters when addView adds
            // it.
            TableRow row = (TableRow) inflater.inflate(R.layout.list_item_history, null, false);
            //Icon Wifi or Signal Type
            ImageView imageView = row.findViewById(R.id.history_type_value);
            TextViewPlus tvHistoryTypeText = row.findViewById(R.id.history_type_text);
            // WIFI entries show the network name. Every other technology gets the signal icon and
            // the 4G label for CELL_4G, or the 3G label for anything else.
            if("WIFI".equals(speedTestHistory.getNetworkTechnology())){
                imageView.setBackgroundResource(R.drawable.icon_wifi_defaut);
                tvHistoryTypeText.setText(speedTestHistory.getNetwork());
            }else{

                imageView.setBackgroundResource(R.drawable.icon_signal_defaut);

                if( "CELL_4G".equals(speedTestHistory.getNetworkTechnology())){
                    tvHistoryTypeText.setText(getResources().getString(R.string.CELL_4G) );
                }else{
                    tvHistoryTypeText.setText(getResources().getString(R.string.CELL_3G) );
                }
            }

            //Time
            String timeText = speedTestHistory.getStartTime();
            // A missing start time becomes "0", which shows the epoch. For id 0 it fails to parse,
            // and the epoch is shown too.
            if(timeText == null || timeText.equalsIgnoreCase("NULL")) {
                timeText = "0";
            }

            // Entries with id 0 carry an ISO date, others a timestamp in milliseconds
            Calendar calendar = Calendar.getInstance();
            if(id == 0) {
                // ZZZ reads a numeric zone offset such as +0000; a string that does not match
                // falls back to the epoch in the catch below.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ");
                Date date;
                try {
                    date = formatter.parse(timeText);
                    calendar.setTime(date);
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                    calendar.setTimeInMillis(0);
                }
            } else {
                // A value that is not numeric throws NumberFormatException. Nothing here catches
                // it, so it stops the redraw and goes to the caller.
                long timestamp = Long.valueOf(timeText);
                calendar.setTimeInMillis(timestamp);
            }


            // Calendar months count from zero, hence the +1. Fields below 10 get a leading zero,
            // so 5:07:09 is shown as "05:07:09".
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH) + 1;
            int year = calendar.get(Calendar.YEAR);

            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);
            String dayStr = day < 10 ? "0" + day : String.valueOf(day);
            String monthStr = month < 10 ? "0" + month : String.valueOf(month);

            String hourStr = hour < 10 ? "0" + hour : String.valueOf(hour);
            String minuteStr = minute < 10 ? "0" + minute : String.valueOf(minute);
            String secondStr = second < 10 ? "0" + second : String.valueOf(second);

            // Shown as day/month/year in the device's default time zone, which
            // Calendar.getInstance uses.
            String dateTime = dayStr + "/" + monthStr + "/" + String.valueOf(year);
            String time = hourStr + ":" + minuteStr + ":" + secondStr;

            TextViewPlus tvHistoryDate = row.findViewById(R.id.history_date_value);
            tvHistoryDate.setText(dateTime);

            TextViewPlus tvHistoryTime = row.findViewById(R.id.history_time_value);
            tvHistoryTime.setText(time);

            //Speed
            TextViewPlus tvDownloadSpeed = row.findViewById(R.id.history_download_value);
            TextViewPlus tvUploadSpeed = row.findViewById(R.id.history_upload_value);

            // Bits are first converted to kilobits. For the Mbps option both values are then
            // scaled by KILOBYTE_TO_MEGABIT, and formatSpeed also receives the option.
            double speedDown = CommonUtil.convertBitToKb(speedTestHistory.getDownloadSpeed());
            double speedUp = CommonUtil.convertBitToKb(speedTestHistory.getUploadSpeed());

            if (option == Constants.SPEED_MB){
                speedUp = speedUp * Constants.KILOBYTE_TO_MEGABIT;
                speedDown = speedDown * Constants.KILOBYTE_TO_MEGABIT;
            }

            String uploadStr = CommonUtil.formatSpeed(speedUp, option);
            String downloadStr = CommonUtil.formatSpeed(speedDown, option);

            tvUploadSpeed.setText(uploadStr);
            tvDownloadSpeed.setText(downloadStr);


            //Latency
            double latency = speedTestHistory.getLatency();
            TextViewPlus tvHistoryLatency = row.findViewById(R.id.history_latency_value);
            // The int cast truncates toward zero, so a latency of 23.8 is shown as "23".
            tvHistoryLatency.setText(String.valueOf((int) latency));

            // Each listener captures its own entry and passes it to the detail screen as a
            // Serializable under "item". The transaction is put on the back stack, so Back returns
            // to this list.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("item",speedTestHistory);

                    HistoryDetailFragment historyDetailFragment = new HistoryDetailFragment();
                    historyDetailFragment.setArguments(bundle);

                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.replace(R.id.fragment,historyDetailFragment);
                    fragmentTransaction.commit();
                }
            });
            // The row is added before highlighting, since setColorHighLightForData works on the
            // row's children.
            mHistoryLayout.addView(row);

            setColorHighLightForData(row, speedTestHistory, sortBy);

            // divider line
            View dividerLine = new View(getActivity());
            TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 1);
            dividerLine.setLayoutParams(layoutParams);
            dividerLine.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorDividerHeader));
            mHistoryLayout.addView(dividerLine);
        }

        //Header
        mHeaderRow.setVisibility(View.VISIBLE);
    }



    /**
     * Header cell i is highlighted when i equals the enum ordinal, so the cells must appear in the
     * order the SortBy constants are declared. getChildAt returns null for an index past the end,
     * and the null checks skip a cell that has no name or unit text.
     */
    private void setColorHighLightForHeader(SpeedTestHistoryComparator.SortBy sortBy) {
        if (sortBy != null) {
            TableRow rowHeader = (TableRow) mHistoryLayout.getChildAt(0);
            for (int i = 0; i < rowHeader.getChildCount(); i++) {
                RelativeLayout relativeLayout = (RelativeLayout) rowHeader.getChildAt(i);
                TextViewPlus tvName = (TextViewPlus) relativeLayout.getChildAt(0);
                TextViewPlus tvUnit = (TextViewPlus) relativeLayout.getChildAt(1);

                if (tvName != null) {
                    if (i == sortBy.ordinal()) {
                        tvName.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorYellow));
                    } else {
                        tvName.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorHistoryHeader));
                    }
                }

                if(tvUnit != null){
                    if (i == sortBy.ordinal()) {
                        tvUnit.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorYellow));
                    } else {
                        tvUnit.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorHistoryHeader));
                    }
                }
            }
        }
    }

    private void setColorHighLightForData(TableRow tableRow, SpeedTestHistory speedTestHistory, SpeedTestHistoryComparator.SortBy sortBy) {
        if (sortBy != null) {
            // The type column gets blue text and swaps the default icons for the highlighted ones.
            // In this case the other columns keep their normal colours.
            if (sortBy.ordinal() == 0) {// type column
                RelativeLayout relativeType = (RelativeLayout) tableRow.getChildAt(0);
                ImageView imageViewText = (ImageView) relativeType.getChildAt(0);
                TextViewPlus tvText = (TextViewPlus) relativeType.getChildAt(1);

                tvText.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorBlue));

                if("WIFI".equals(speedTestHistory.getNetworkTechnology())){
                    imageViewText.setBackgroundResource(R.drawable.icon_wifi);
                }else{
                    imageViewText.setBackgroundResource(R.drawable.icon_signal);
                }
            } else {
                // Columns from 1 up are checked, and every child of the column matching the
                // ordinal turns blue and bold while the rest get the default colour and normal
                // weight. Column 0 is left untouched here, and each child of these columns is cast
                // to TextViewPlus.
                for (int i = 1; i < tableRow.getChildCount(); i++) {
                    RelativeLayout relativeLayout = (RelativeLayout) tableRow.getChildAt(i);
                    for (int j = 0; j < relativeLayout.getChildCount(); j++) {
                        TextViewPlus textView = (TextViewPlus) relativeLayout.getChildAt(j);
                        if (sortBy.ordinal() == i) {
                            textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorBlue));
                            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                        } else {
                            textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextDefault));
                            textView.setTypeface(textView.getTypeface(), Typeface.NORMAL);
                        }
                    }
                }
            }
        }
    }


}
