/*
 * Fetches dashboard report rows from the vault service for a ReportParam that names a record
 * class. getRecords turns that class into two things the request needs. The first is the report
 * type string, found by scanning ReportParam.RECORD_TYPES for an entry whose value is that very
 * class. The second is the result class from getResultType, which is passed to getResult as the
 * expected response type. The params, offset and limit of the ReportParam are copied across
 * unchanged, and the list held by the response is handed back. Invalid input or an unmatched class
 * leaves the result null and sets the inherited status field.
 */
package com.belvivik.ws.client.vault;

import com.belvivik.util.MapUtil;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.client.common.AuthenticatedServiceClient;
import com.belvivik.ws.parameter.vault.DashboardReportServiceRequest;
import com.belvivik.ws.parameter.vault.DashboardReportServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;
import com.belvivik.ws.report.IncidentByCirclesRecord;
import com.belvivik.ws.report.IncidentByGatewaysRecord;
import com.belvivik.ws.report.IncidentTimeTrendRecord;
import com.belvivik.ws.report.IncidentsByPoliciesRecord;
import com.belvivik.ws.report.ReportParam;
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

public class DashboardReportClient extends AuthenticatedServiceClient {

	public DashboardReportClient(ServiceProxyManager proxyManager) {
		super(proxyManager);
	}

	/**
	 * Casts without any runtime check, so T is whatever the caller asks for and a wrong T only
	 * shows up as a ClassCastException when an element is read. Returns null in the same cases as
	 * getRecords.
	 */
	public <T> List<T> getTypedRecords(final ReportParam rp) {
		List<?> result = getRecords(rp);
		return (List<T>)(result == null ? null : result);
	}

	public List<?> getRecords(final ReportParam rp) {
		List<?> result = null;
		if (rp == null || rp.getRecordType() == null) {
			logger.warn("Invalid report parameter {}", rp);
			status = 100002;
		} else {
			final DashboardReportServiceRequest.Read request = new DashboardReportServiceRequest.Read();
			// The anonymous processor reads rp and fills request, which is why both are declared
			// final. Each matching entry calls setReportType, so if two keys map to the same class
			// the one visited last wins. Classes are compared with ==, not equals.
			MapUtil.process(ReportParam.RECORD_TYPES, new MapUtil.Processor<String, Class<?>>() {
				@Override
				public void process(String reportType, Class<?> recordType) {
					if (recordType == rp.getRecordType()) {
						request.setReportType(reportType);
					}
				}
			});

			// An empty report type means no RECORD_TYPES entry held this class, so no request is
			// sent.
			if (StringUtil.isNullOrEmpty(request.getReportType())) {
				logger.warn("Failed to find report type from record type {}", rp.getRecordType());
				status = 100002;
			} else {
				request.setReportParams(rp.getParams());
				request.setOffset(rp.getOffset());
				request.setLimit(rp.getLimit());
				// A record class can be in RECORD_TYPES yet be absent from getResultType, and then
				// null is passed as the result type. A new record type needs an entry in both
				// tables.
				Class<? extends DashboardReportServiceResult.Read> resultType = getResultType(rp.getRecordType());
				DashboardReportServiceResult.Read response = getResult(request, resultType);
				if (response != null) {
					result = response.getList();
				}
			}
		}
		return result;
	}

	/**
	 * Chain of identity checks from a record class to its result subclass. For example,
	 * UsageCircleStorageRecord.class gives ReadUsageStorageByCircle.class, and any class not
	 * listed gives null.
	 */
	private Class<? extends DashboardReportServiceResult.Read> getResultType(Class<?> recordType) {
		return
				recordType == IncidentTimeTrendRecord.class		? DashboardReportServiceResult.ReadIncidentTimeTrend.class		:
				recordType == IncidentByCirclesRecord.class		? DashboardReportServiceResult.ReadIncidentByCircles.class		:
				recordType == IncidentByGatewaysRecord.class	? DashboardReportServiceResult.ReadIncidentByGateways.class		:
				recordType == IncidentsByPoliciesRecord.class	? DashboardReportServiceResult.ReadIncidentByPolicies.class		:
				recordType == UsageStorageByUserRecord.class	? DashboardReportServiceResult.ReadUsageStorageByUser.class		:
				recordType == UsageStorageByUserId.class        ? DashboardReportServiceResult.ReadUsageStorageByUserId.class	:
				recordType == UsageMonthlyStorageRecord.class	? DashboardReportServiceResult.ReadUsageMonthlyStorage.class	:
				recordType == UsageDailyStorageRecord.class		? DashboardReportServiceResult.ReadUsageDailyStorage.class		:
				recordType == UsageMonthlyBandwidthRecord.class	? DashboardReportServiceResult.ReadUsageMonthlyBandwidth.class	:
				recordType == UsageDailyBandwidthRecord.class	? DashboardReportServiceResult.ReadUsageDailyBandwidth.class	:
				recordType == UsageTopSharedDocByUserRecord.class	? DashboardReportServiceResult.ReadUsageTopSharedDocByUser.class	:
				recordType == UsageTopSharedDocByCircleRecord.class	? DashboardReportServiceResult.ReadUsageTopSharedDocByCircle.class	:
				recordType == UsageTopViewedDocumentRecord.class	? DashboardReportServiceResult.ReadUsageTopViewedDocument.class		:
				recordType == UsageTopDownloadedDocumentRecord.class	? DashboardReportServiceResult.ReadUsageTopDownloadedDocument.class	:
				recordType == UsageTopUserLoginRecord.class		? DashboardReportServiceResult.ReadUsageTopUserLogin.class		:
				recordType == UsageCircleStorageRecord.class	? DashboardReportServiceResult.ReadUsageStorageByCircle.class	:
																  null;
	}
}
