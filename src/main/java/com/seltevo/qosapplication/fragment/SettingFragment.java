/*
 * Settings screen that shows the device's internal IP and stored external IP, the chosen test
 * server, a speed display toggle, and the auto test switch with its run time. Every setting lives
 * in a StoreAdapter under string keys. initData restores the button states from it when the
 * activity is created, and each click writes them back. The auto test switch and the time picker
 * keep AUTO_TEST_KEY, AUTO_TEST_DURATION and M_AUTO_TEST_DURATION in step, and start or stop
 * AutoTestService to match. The server list is parsed from stored JSON, and the chosen server is
 * saved back as JSON for the next initData.
 */
package com.seltevo.qosapplication.fragment;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.seltevo.qosapplication.R;
import com.seltevo.qosapplication.adapter.ServerInfoAdapter;
import com.seltevo.qosapplication.adapter.StoreAdapter;
import com.seltevo.qosapplication.entity.ServerInfo;
import com.seltevo.qosapplication.service.AutoTestService;
import com.seltevo.qosapplication.util.NetworkUtil;
import com.seltevo.qosapplication.views.CustomTimePickerDialog;
import com.seltevo.qosapplication.views.TextViewPlus;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class SettingFragment extends BaseFragment implements View.OnClickListener {

	private ImageButton mDisplaySpeedButton;
	private ImageButton mChangeServerButton;
	private ImageButton mAutoTestButton;
	private ImageButton mChangeDurationButton;
	private TextViewPlus mInternalTextView;
	private TextViewPlus mExternalTextView;
	private TextViewPlus mServerTextView;
	private TextViewPlus mDurationTextView;
	private RelativeLayout mDurationLayout;
	/**
	 * Created on first use by whichever path needs it first. Every use checks for null, so no
	 * method depends on another having run.
	 */
	private StoreAdapter mStoreAdapter;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_setting, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up on the activity, not on the fragment view. All lookups must finish
		// before initData, because initData writes into them.
		initNavigatorView();
		mServerTextView = getActivity().findViewById(R.id.txt_server);
		mExternalTextView = getActivity().findViewById(R.id.external_ip_value);
		mInternalTextView = getActivity().findViewById(R.id.internal_ip_value);
		mDisplaySpeedButton = getActivity().findViewById(R.id.display_speed_button);
		mDisplaySpeedButton.setOnClickListener(this);
		mChangeServerButton = getActivity().findViewById(R.id.btn_change_server);
		mChangeServerButton.setOnClickListener(this);
		mAutoTestButton = getActivity().findViewById(R.id.auto_test_button);
		mAutoTestButton.setOnClickListener(this);
		mChangeDurationButton = getActivity().findViewById(R.id.btn_change_duration);
		mChangeDurationButton.setOnClickListener(this);
		mDurationTextView = getActivity().findViewById(R.id.txt_duration);
		mDurationLayout = getActivity().findViewById(R.id.layout_choise_duration);
		initData();
	}

	private void initNavigatorView() {
		// Hides the back button in the activity's layout; nothing here shows it again.
		ImageView backButton = getActivity().findViewById(R.id.back_button);
		backButton.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == mDisplaySpeedButton.getId()) {
			// The button flips first and the value is stored from its new state, so a button that
			// was off ends selected and saves 0.
			mDisplaySpeedButton.setSelected(!mDisplaySpeedButton.isSelected());
			if (mStoreAdapter == null) {
				mStoreAdapter = new StoreAdapter();
				mStoreAdapter.init(getActivity().getApplicationContext());
			}
			// Stored value is inverse to the selection state: 0 means selected
			mStoreAdapter.saveOption("SPEED_OPTION_KEY", mDisplaySpeedButton.isSelected() ? 0 : 1);
		} else if (v.getId() == mChangeServerButton.getId()) {
			ArrayList<ServerInfo> serverList;
			// Any failure reading or parsing the stored server JSON falls back to an empty list,
			// so the dialog still opens, just with no rows.
			try {
				serverList = getServerList();
			} catch (Exception e) {
				serverList = new ArrayList<>();
			}
			displayServerList(serverList);
		} else if (v.getId() == mAutoTestButton.getId()) {
			if (mStoreAdapter == null) {
				mStoreAdapter = new StoreAdapter();
				mStoreAdapter.init(getActivity().getApplicationContext());
			}
			// Here 0 means auto test is off, so the branch below turns it on; any other value
			// turns it off.
			int autoCheck = mStoreAdapter.getOptionByKey("AUTO_TEST_KEY");
			if (autoCheck == 0) {
				String h = mStoreAdapter.getValueByKey("AUTO_TEST_DURATION");
				String m = mStoreAdapter.getValueByKey("M_AUTO_TEST_DURATION");
				// A null or non-numeric stored value makes parseInt throw, and the empty catch
				// leaves 0 as the value passed to the picker.
				int hour = 0;
				try {
					hour = Integer.parseInt(h);
				} catch (Exception ignored) {
				}
				int min = 0;
				try {
					min = Integer.parseInt(m);
				} catch (Exception ignored) {
				}
				// With no stored hour, auto test is switched on only inside onTimeSet, after the
				// chosen time is stored.
				if (h == null || h.equals("")) {
					CustomTimePickerDialog dialog = new CustomTimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							mStoreAdapter.saveValue("AUTO_TEST_DURATION", String.valueOf(hourOfDay));
							mStoreAdapter.saveValue("M_AUTO_TEST_DURATION", String.valueOf(minute));
							// Forces the option to 1 rather than deriving it from the button, then
							// flips the button.
							mStoreAdapter.saveOption("AUTO_TEST_KEY", 1);
							mAutoTestButton.setSelected(!mAutoTestButton.isSelected());
							mDurationLayout.setVisibility(View.VISIBLE);
							String hour = String.format("%02d", hourOfDay);
							String minutes = String.format("%02d", minute);
							mDurationTextView.setText(String.format("%s:%s", hour, minutes));
							startAutoTestService();
						}
					}, 24, 60, true, hour, min);
					dialog.show();
				} else {
					// A time already exists, so the switch flips at once, and the saved option
					// follows the new selection: 1 when selected, 0 otherwise.
					mAutoTestButton.setSelected(!mAutoTestButton.isSelected());
					mStoreAdapter.saveOption("AUTO_TEST_KEY", mAutoTestButton.isSelected() ? 1 : 0);
					startAutoTestService();
				}
			} else {
				// Stops the service first, then flips the button and stores 1 if it is now
				// selected, else 0.
				stopAutoTestService();
				mAutoTestButton.setSelected(!mAutoTestButton.isSelected());
				mStoreAdapter.saveOption("AUTO_TEST_KEY", mAutoTestButton.isSelected() ? 1 : 0);
			}
		} else if (v.getId() == mChangeDurationButton.getId()) {
			if (mStoreAdapter == null) {
				mStoreAdapter = new StoreAdapter();
				mStoreAdapter.init(getActivity().getApplicationContext());
			}
			String h = mStoreAdapter.getValueByKey("AUTO_TEST_DURATION");
			String m = mStoreAdapter.getValueByKey("M_AUTO_TEST_DURATION");
			// Same fallback as above: an unreadable stored hour or minute becomes 0 for the
			// picker.
			int hour = 0;
			try {
				hour = Integer.parseInt(h);
			} catch (Exception ignored) {
			}
			int min = 0;
			try {
				min = Integer.parseInt(m);
			} catch (Exception ignored) {
			}
			// Confirming a time here keeps AUTO_TEST_KEY in step with the button, so auto test
			// stays on or off as it was.
			CustomTimePickerDialog dialog = new CustomTimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					mStoreAdapter.saveValue("AUTO_TEST_DURATION", String.valueOf(hourOfDay));
					mStoreAdapter.saveValue("M_AUTO_TEST_DURATION", String.valueOf(minute));
					mStoreAdapter.saveOption("AUTO_TEST_KEY", mAutoTestButton.isSelected() ? 1 : 0);
					mDurationLayout.setVisibility(View.VISIBLE);
					String hour = String.format("%02d", hourOfDay);
					String minutes = String.format("%02d", minute);
					mDurationTextView.setText(String.format("%s:%s", hour, minutes));
					// A running service is stopped and then started again, so it takes the new
					// time.
					if (mStoreAdapter.getOptionByKey("AUTO_TEST_KEY") == 1) {
						stopAutoTestService();
						startAutoTestService();
					}
				}
			}, 24, 60, true, hour, min);
			dialog.show();
		}

	}

	/**
	 * Uses the activity's base context. Starting a service that is already running reaches the
	 * running instance and does not create a second one.
	 */
	private void startAutoTestService() {
		Intent service = new Intent(getActivity().getBaseContext(), AutoTestService.class);
		getActivity().startService(service);
	}

	/**
	 * Any exception from stopping is printed and swallowed, so the click handler never fails here.
	 */
	private void stopAutoTestService() {
		try {
			Intent service = new Intent(getActivity().getBaseContext(), AutoTestService.class);
			getActivity().stopService(service);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restores every control from stored values. It runs once per onActivityCreated, after all
	 * views are bound.
	 */
	private void initData() {
		displayIpAddress();
		if (mStoreAdapter == null) {
			mStoreAdapter = new StoreAdapter();
			mStoreAdapter.init(getActivity().getApplicationContext());
		}
		int speedOption = mStoreAdapter.getOptionByKey("SPEED_OPTION_KEY");
		// Reads back the mapping that onClick writes, so any stored value other than 0 shows the
		// button off.
		mDisplaySpeedButton.setSelected(speedOption == 0);
		String json = mStoreAdapter.getValueByKey("SERVER_CHOOSED");
		// SERVER_CHOOSED holds the Gson JSON written when a server is picked. A null result leaves
		// the server label as laid out.
		ServerInfo server = new Gson().fromJson(json, ServerInfo.class);
		if (server != null) {
			mServerTextView.setText(server.getName());
		}
		int autoCheck = mStoreAdapter.getOptionByKey("AUTO_TEST_KEY");
		// Only 1 shows auto test as on, matching what the switch and the picker store.
		mAutoTestButton.setSelected(autoCheck == 1);
		String h = mStoreAdapter.getValueByKey("AUTO_TEST_DURATION");
		String minute = mStoreAdapter.getValueByKey("M_AUTO_TEST_DURATION");
		// The duration row shows whenever an hour is stored, even if the minute then fails to
		// parse.
		if (h != null && !h.equals("")) {
			mDurationLayout.setVisibility(View.VISIBLE);
			try {
				// Pads both parts to two digits, so stored 7 and 5 display as 07:05. A bad minute
				// throws, is printed, and leaves the old text.
				String hour = String.format("%02d", Integer.parseInt(h));
				String minutes = String.format("%02d", Integer.parseInt(minute));
				mDurationTextView.setText(String.format("%s:%s", hour, minutes));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			mDurationLayout.setVisibility(View.INVISIBLE);
		}
	}

	private void displayIpAddress() {
		// The internal address is read now, while the external one is the last value stored under
		// EXTERNAL_IP_KEY and is not fetched here.
		String internalIp = NetworkUtil.getInternalIp(true);
		String externalIp = getExternalIpAddress();
		mInternalTextView.setText(internalIp);
		mExternalTextView.setText(externalIp);
	}

	private String getExternalIpAddress() {
		if (mStoreAdapter == null) {
			mStoreAdapter = new StoreAdapter();
			mStoreAdapter.init(getActivity().getApplicationContext());
		}
		return mStoreAdapter.getValueByKey("EXTERNAL_IP_KEY");
	}

	/**
	 * Expects an object whose result array holds server objects. Each element is re-serialised and
	 * read by Gson into a ServerInfo, keeping array order.
	 */
	private ArrayList<ServerInfo> getServerList() throws ParseException {
		if (mStoreAdapter == null) {
			mStoreAdapter = new StoreAdapter();
			mStoreAdapter.init(getActivity().getApplicationContext());
		}
		ArrayList<ServerInfo> serverInfos = new ArrayList<>();
		String json = mStoreAdapter.getValueByKey("SERVERS_KEY");
		JSONParser parser = new JSONParser();
		// A parse error or failed cast propagates to onClick, which shows an empty list instead.
		JSONObject object = (JSONObject) parser.parse(json);
		if (object.containsKey("result")) {
			JSONArray array = (JSONArray) object.get("result");
			// A missing, null or empty result array yields an empty list.
			if (array != null && array.size() > 0) {
				for (int i = 0; i < array.size(); i++) {
					JSONObject o = (JSONObject) array.get(i);
					serverInfos.add(new Gson().fromJson(o.toJSONString(), ServerInfo.class));
				}
			}
		}
		return serverInfos;
	}

	private void displayServerList(ArrayList<ServerInfo> serverInfos) {
		// The dialog rows come from the same list the click handler indexes, so a row position
		// maps directly to its ServerInfo.
		ServerInfoAdapter adapter = new ServerInfoAdapter(getActivity(), 0, serverInfos);
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialog = inflater.inflate(R.layout.layout_dialog_listview, null);
		alertDialog.setView(dialog);
		ListView lv = dialog.findViewById(R.id.lv);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ServerInfo server = serverInfos.get(position);
				if (mStoreAdapter == null) {
					mStoreAdapter = new StoreAdapter();
					mStoreAdapter.init(getActivity());
				}
				// Stored as Gson JSON so initData can restore the name on the next start. The
				// label updates right away and the dialog closes.
				mStoreAdapter.saveValue("SERVER_CHOOSED", new Gson().toJson(server));
				mServerTextView.setText(server.getName());
				alertDialog.dismiss();
			}
		});
		lv.setAdapter(adapter);
		alertDialog.show();
	}

}
