/*
 * Orders speed-test history records by one criterion chosen at construction, in a direction given
 * as a string. compare works out both the o1-versus-o2 and the o2-versus-o1 result for that
 * criterion. It returns the first for "ASC" and the second otherwise. Time comparisons read the
 * start time in one of two ways, chosen by the record id. Ties return 0 in either direction.
 */
package com.seltevo.qosapplication.entity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;

/**
 * class implements <param>SpeedTestHistory</param> comparator object.
 *
 */
public class SpeedTestHistoryComparator implements Comparator<SpeedTestHistory> {

    /**
     * Criterion from the constructor; when it is null no branch in compare matches, so every pair
     * compares equal.
     */
    private SortBy sortBy;
    /**
     * Only the exact string "ASC" sorts ascending; every other value, null included, sorts
     * descending.
     */
    private String sort;

    public static final String SORT_ASC = "ASC";

    public static final String SORT_DESC = "DESC";

    /**
     * the condition to sorting function.
     */
    public enum SortBy {
        TYPE,
        TIME,
        DOWNLOAD,
        UPLOAD,
        LATENCY
    }

    public SpeedTestHistoryComparator(SortBy sortBy, String sort) {
        this.sortBy = sortBy;
        this.sort = sort;
    }

    @Override
    public int compare(SpeedTestHistory o1, SpeedTestHistory o2) {

        int val1 = 0;
        int val2 = 0;

        if (SortBy.TYPE.equals(sortBy)) {
            val1 = o1.getNetworkTechnology().compareTo(o2.getNetworkTechnology());
            val2 = o2.getNetworkTechnology().compareTo(o1.getNetworkTechnology());
        } else if (SortBy.TIME.equals(sortBy)) {
            // The id decides how startTime is read: id 0 means date text ending in a zone offset,
            // and any other id means a count of milliseconds since the epoch.
            int id1 = o1.getId();
            int id2 = o2.getId();
            String str1 = o1.getStartTime();
            // A missing or "NULL" time becomes "0". Read as milliseconds, that is the epoch; read
            // as date text, it fails to parse and the catch block also sets 0.
            if (str1 == null || str1.equalsIgnoreCase("NULL")) str1 = "0";
            Calendar c1 = Calendar.getInstance();

            String str2 = o2.getStartTime();
            if (str2 == null || str2.equalsIgnoreCase("NULL")) str2 = "0";
            Calendar c2 = Calendar.getInstance();

            if (id1 == 0) {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ");
                try {
                    c1.setTime(f.parse(str1));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A time that can't be read sorts as "0", as for the other records.
                    c1.setTimeInMillis(0);
                }
            } else {
                c1.setTimeInMillis(Long.valueOf(str1));
            }

            if (id2 == 0) {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ");
                try {
                    c2.setTime(f.parse(str2));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A time that can't be read sorts as "0", as for the other records.
                    c2.setTimeInMillis(0);
                }
            } else {
                c2.setTimeInMillis(Long.valueOf(str2));
            }

            // Both records are compared as milliseconds; val2 is the same comparison with the
            // arguments swapped.
            val1 = Long.valueOf(c1.getTimeInMillis()).compareTo(Long.valueOf(c2.getTimeInMillis()));
            val2 = Long.valueOf(c2.getTimeInMillis()).compareTo(Long.valueOf(c1.getTimeInMillis()));
        } else if (SortBy.DOWNLOAD.equals(sortBy)) {
            val1 = Double.valueOf(o1.getMaxDownloadSpeed()).compareTo(Double.valueOf(o2.getMaxDownloadSpeed()));
            val2 = Double.valueOf(o2.getMaxDownloadSpeed()).compareTo(Double.valueOf(o1.getMaxDownloadSpeed()));
        } else if (SortBy.UPLOAD.equals(sortBy)) {
            val1 = Double.valueOf(o1.getMaxUploadSpeed()).compareTo(Double.valueOf(o2.getMaxUploadSpeed()));
            val2 = Double.valueOf(o2.getMaxUploadSpeed()).compareTo(Double.valueOf(o1.getMaxUploadSpeed()));
        } else if (SortBy.LATENCY.equals(sortBy)) {
            val1 = Double.valueOf(o1.getMinLatency()).compareTo(Double.valueOf(o2.getMinLatency()));
            val2 = Double.valueOf(o2.getMinLatency()).compareTo(Double.valueOf(o1.getMinLatency()));
        }


        if (val1 == 0) {
            return 0;
        } else {
            // Example with DOWNLOAD, o1 max 10 and o2 max 20: val1 is -1 and val2 is 1, so "ASC"
            // puts o1 first and "DESC" puts o2 first.
            if (SORT_ASC.equals(sort)) {
                return val1;
            } else {
                return val2;
            }
        }

    }
}
