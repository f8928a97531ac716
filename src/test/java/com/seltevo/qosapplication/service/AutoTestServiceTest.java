/*
 * Runs AutoTestService end to end. It sets H_AUTO_TEST_DURATION to "0" and M_AUTO_TEST_DURATION to
 * "30" in the store, starts the service and waits up to 120000 for a new entry in
 * Device.records(). It then destroys the service and checks the last record's server name,
 * latencies and speeds.
 */
package com.seltevo.qosapplication.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.seltevo.qosapplication.Device;
import com.seltevo.qosapplication.constants.Constants;
import com.seltevo.qosapplication.schedule.AutoTestSchedule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The auto test.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoTestServiceTest {

    @Test
    public void eachRoundIsMeasuredAgainstTheNextServerAndRecorded() throws Exception {
        Device.standIn(false);
        Device.grantPermissions();
        Device.launch();
        Device.store().saveValue(Constants.H_AUTO_TEST_DURATION, "0");
        Device.store().saveValue(Constants.M_AUTO_TEST_DURATION, "30");
        // Counting records first lets the wait below detect a new one even when records already
        // exist.
        int before = Device.records().size();

        // startCommand(0, 1) passes no flags and start id 1, and the schedule must already be
        // running once it returns.
        ServiceController<AutoTestService> service = Robolectric.buildService(AutoTestService.class).create().startCommand(0, 1);
        try {
            assertTrue(AutoTestSchedule.isRunning());
            assertTrue(Device.runUntil(() -> Device.records().size() > before, 120000));
        } finally {
            // Destroying the service in finally stops it even when the wait fails, and the
            // schedule is then expected to stop with it.
            service.destroy();
        }

        assertFalse(AutoTestSchedule.isRunning());
        JsonArray records = Device.records();
        JsonObject record = records.get(records.size() - 1).getAsJsonObject();
        assertEquals("Servidor Arequipa", record.get("serverName").getAsString());
        double minLatency = record.get("minLatency").getAsDouble();
        // Passing the record's text as the assert message makes a failure print every field.
        assertTrue(record.toString(), minLatency > 0 && minLatency <= record.get("latency").getAsDouble());
        assertTrue(record.get("downloadSpeed").getAsDouble() > 0 && record.get("uploadSpeed").getAsDouble() > 0);
        // The stand-in's link runs steadily at 40 Mbit/s: the average and the highest sample come near it.
        double download = record.get("downloadSpeed").getAsDouble();
        double maxDownload = record.get("maxDownloadSpeed").getAsDouble();
        // 3e7 is three quarters of 40 Mbit/s counted in bits per second, and the highest sample
        // may exceed the average by less than half.
        assertTrue(record.toString(), download > 3e7 && maxDownload > 0 && maxDownload < 1.5 * download);
        assertTrue(record.toString(), record.get("variationLatency").getAsDouble() > 0);
    }
}
