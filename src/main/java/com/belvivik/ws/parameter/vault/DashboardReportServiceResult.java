/*
 * Result types for dashboard report calls: one generic holder for a list of rows, plus one
 * concrete subclass per report that fixes the row type. A caller picks the subclass that matches
 * the report it asks for, and the list is read into rows of that record class. The holders keep no
 * other state, so each subclass differs from Read only in its type argument.
 */
package com.belvivik.ws.parameter.vault;

import com.belvivik.ws.parameter.ServiceResult;
import com.belvivik.ws.report.IncidentByCirclesRecord;
import com.belvivik.ws.report.IncidentByGatewaysRecord;
import com.belvivik.ws.report.IncidentTimeTrendRecord;
import com.belvivik.ws.report.IncidentsByPoliciesRecord;
import com.belvivik.ws.report.UsageCircleStorageRecord;
import com.belvivik.ws.report.UsageDailyBandwidthRecord;
import com.belvivik.ws.report.UsageDailyStorageRecord;
import com.belvivik.ws.report.UsageMonthlyBandwidthRecord;
import com.belvivik.ws.report.UsageMonthlyStorageRecord;
import com.belvivik.ws.report.UsageStorageByUserId;
import com.belvivik.ws.report.UsageStorageByUserRecord;
import com.belvivik.ws.report.UsageTopDownloadedDocumentRecord;
import com.belvivik.ws.report.UsageTopSharedDocByCircleRecord;
import com.belvivik.ws.report.UsageTopSharedDocByUserRecord;
import com.belvivik.ws.report.UsageTopUserLoginRecord;
import com.belvivik.ws.report.UsageTopViewedDocumentRecord;

import java.util.List;

public class DashboardReportServiceResult extends ServiceResult {
    /**
     * The rows of a report. Each subclass below binds the record class, so that Jackson reads the
     * list into records of that class.
     */
    public static class Read<T> extends DashboardReportServiceResult {
        /**
         * Public and non-final, so it can be filled directly; it stays null until the response
         * sets it, and a null list is not the same as an empty one.
         */
        public List<T> list;

        /**
         * Returns the field itself rather than a copy, so changes the caller makes to the list
         * show in this result.
         */
        public List<T> getList() {
            return list;
        }
    }

    /**
     * Each subclass adds nothing but the type argument; a raw Read<T> would lose T to erasure at
     * run time, and the rows could not be read as records.
     */
    public static class ReadIncidentTimeTrend extends Read<IncidentTimeTrendRecord> {}
    public static class ReadIncidentByCircles extends Read<IncidentByCirclesRecord> {}
    public static class ReadIncidentByGateways extends Read<IncidentByGatewaysRecord> {}
    public static class ReadIncidentByPolicies extends Read<IncidentsByPoliciesRecord> {}
    public static class ReadUsageStorageByUser extends Read<UsageStorageByUserRecord> {}
    /**
     * Binds UsageStorageByUserId, a class without the Record suffix, while the subclass above
     * binds UsageStorageByUserRecord; the two are separate row types.
     */
    public static class ReadUsageStorageByUserId extends Read<UsageStorageByUserId> {}
    public static class ReadUsageMonthlyStorage extends Read<UsageMonthlyStorageRecord> {}
    public static class ReadUsageDailyStorage extends Read<UsageDailyStorageRecord> {}
    public static class ReadUsageMonthlyBandwidth extends Read<UsageMonthlyBandwidthRecord> {}
    public static class ReadUsageDailyBandwidth extends Read<UsageDailyBandwidthRecord> {}
    public static class ReadUsageTopSharedDocByUser extends Read<UsageTopSharedDocByUserRecord> {}
    public static class ReadUsageTopSharedDocByCircle extends Read<UsageTopSharedDocByCircleRecord> {}
    public static class ReadUsageTopViewedDocument extends Read<UsageTopViewedDocumentRecord> {}
    public static class ReadUsageTopDownloadedDocument extends Read<UsageTopDownloadedDocumentRecord> {}
    public static class ReadUsageTopUserLogin extends Read<UsageTopUserLoginRecord> {}
    /**
     * The subclass name says StorageByCircle but the row type is UsageCircleStorageRecord; the
     * pairing, not the name, decides how rows are read.
     */
    public static class ReadUsageStorageByCircle extends Read<UsageCircleStorageRecord> {}
}
