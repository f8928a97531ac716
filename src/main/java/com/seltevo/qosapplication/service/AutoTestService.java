/*
 * Android service that, on its first start, builds one AutoTestSchedule whose interval in minutes
 * comes from the stored hour and minute values, starts it, and stops it when the service is
 * destroyed.
 */
package com.seltevo.qosapplication.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.seltevo.qosapplication.adapter.StoreAdapter;
import com.seltevo.qosapplication.constants.Constants;
import com.seltevo.qosapplication.schedule.AutoTestSchedule;

/**
 * Runs the auto test every interval that SettingFragment stored, until it is stopped.
 */
public class AutoTestService extends Service {

    private AutoTestSchedule mAutoTestSchedule;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Later start commands reuse the running schedule instead of starting a second one.
        if (mAutoTestSchedule == null) {
            StoreAdapter storeAdapter = new StoreAdapter();
            storeAdapter.init(this);
            // For example, hours "1" and minutes "30" give 90. A missing or non-numeric value
            // counts as 0, since parseInt throws NumberFormatException on null as well.
            int minutes = parse(storeAdapter.getValueByKey(Constants.H_AUTO_TEST_DURATION)) * 60
                    + parse(storeAdapter.getValueByKey(Constants.M_AUTO_TEST_DURATION));
            mAutoTestSchedule = new AutoTestSchedule(this, minutes);
            mAutoTestSchedule.autoTestForDesiredTime();
        }
        // Asks the system to recreate the service if it is killed; the intent is never read, so a
        // null intent on restart changes nothing.
        return START_STICKY;
    }

    private static int parse(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void onDestroy() {
        if (mAutoTestSchedule != null) {
            mAutoTestSchedule.stopAutoTest();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
