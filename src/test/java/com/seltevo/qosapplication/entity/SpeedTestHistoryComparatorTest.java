/*
 * Unit tests of SpeedTestHistoryComparator: three records are sorted by each SortBy column with
 * the "ASC" or "DESC" string, and single compare calls cover equal values and a missing start
 * time.
 */
package com.seltevo.qosapplication.entity;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpeedTestHistoryComparatorTest {

    /**
     * a is kept locally (id 0, ISO start), b and c at the service (start in milliseconds).
     */
    private final SpeedTestHistory a = record("{id:0,startTime:'2026-03-02T10:00:00+0000',networkTechnology:'WIFI',"
            + "maxDownloadSpeed:300,maxUploadSpeed:20,minLatency:9}");
    private final SpeedTestHistory b = record("{id:7,startTime:'1767225600000',networkTechnology:'CELL_4G',"
            + "maxDownloadSpeed:100,maxUploadSpeed:30,minLatency:30}");
    private final SpeedTestHistory c = record("{id:8,startTime:'1780000000000',networkTechnology:'CELL_3G',"
            + "maxDownloadSpeed:200,maxUploadSpeed:10,minLatency:20}");

    private static SpeedTestHistory record(String json) {
        // Gson parses leniently here, so the unquoted keys and single-quoted strings in the
        // fixtures are accepted.
        return new Gson().fromJson(json, SpeedTestHistory.class);
    }

    private List<SpeedTestHistory> sorted(SpeedTestHistoryComparator.SortBy sortBy, String sort) {
        // A new ArrayList is sorted in place and returned, so every call starts from the order a,
        // b, c.
        List<SpeedTestHistory> list = new ArrayList<>(Arrays.asList(a, b, c));
        list.sort(new SpeedTestHistoryComparator(sortBy, sort));
        return list;
    }

    @Test
    public void eachColumnSortsAscendingAndDescending() {
        // TYPE orders networkTechnology as text: CELL_3G (c) before CELL_4G (b) before WIFI (a),
        // and DESC reverses it.
        assertEquals(Arrays.asList(c, b, a), sorted(SpeedTestHistoryComparator.SortBy.TYPE, "ASC"));
        assertEquals(Arrays.asList(a, b, c), sorted(SpeedTestHistoryComparator.SortBy.TYPE, "DESC"));
        // TIME mixes a's ISO start with b's and c's millisecond starts; the expected b, a, c order
        // needs both forms compared on one timeline.
        assertEquals(Arrays.asList(b, a, c), sorted(SpeedTestHistoryComparator.SortBy.TIME, "ASC"));
        assertEquals(Arrays.asList(c, a, b), sorted(SpeedTestHistoryComparator.SortBy.TIME, "DESC"));
        // Download 100 < 200 < 300 gives b, c, a; upload 30 > 20 > 10 descending gives b, a, c;
        // latency 9 < 20 < 30 gives a, c, b.
        assertEquals(Arrays.asList(b, c, a), sorted(SpeedTestHistoryComparator.SortBy.DOWNLOAD, "ASC"));
        assertEquals(Arrays.asList(b, a, c), sorted(SpeedTestHistoryComparator.SortBy.UPLOAD, "DESC"));
        assertEquals(Arrays.asList(a, c, b), sorted(SpeedTestHistoryComparator.SortBy.LATENCY, "ASC"));
    }

    @Test
    public void equalValuesTieAndAServiceRecordWithoutTimeCountsAsEpoch() {
        SpeedTestHistory noTime = record("{id:0,startTime:'null'}");
        SpeedTestHistory epoch = record("{id:3}");
        // Neither record sets minLatency, so the two compare as equal and DESC still returns 0.
        assertEquals(0, new SpeedTestHistoryComparator(SpeedTestHistoryComparator.SortBy.LATENCY, "DESC").compare(noTime, epoch));
        // epoch has id 3 and no startTime, so its time counts as epoch; a starts later and must
        // compare as exactly 1, not merely positive.
        assertEquals(1, new SpeedTestHistoryComparator(SpeedTestHistoryComparator.SortBy.TIME, "ASC").compare(a, epoch));
    }
}
