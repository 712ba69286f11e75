/*
 * Result holders for the circle service. Read carries circles together with lookup maps of parent
 * circles and companies, and its merge links each circle to its entries in those maps.
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.util.ListUtil;
import com.belvivik.util.Processor;
import com.belvivik.ws.data.CircleInfo;
import com.belvivik.ws.data.CompanyInfo;
import com.belvivik.ws.parameter.ServiceResult;

import java.util.List;
import java.util.Map;

public class CircleServiceResult extends ServiceResult {
	public static class Read extends CircleServiceResult{
		public List<CircleInfo> list;
		public Map<String, CircleInfo> parentCircles;
		public Map<String, CompanyInfo> companies;
		public Long total;

		/**
		 * Skips null infos and absent maps. Each lookup is keyed by the circle's parent circle id
		 * or company id, and a key that is not found sets that link to null.
		 */
		public void merge() {
			ListUtil.process(list, new Processor<CircleInfo>() {

				@Override
				public void process(CircleInfo info) {
					if (info != null) {
						if (parentCircles != null) {
							CircleInfo parent = parentCircles.get(info
									.getParentCircleId());
							info.setParentCircle(parent);
						}
						if (companies != null) {
							CompanyInfo company = companies.get(info
									.getCompanyId());
							info.setCompany(company);
						}
					}
				}
			});
		}
	}
	public static class Create extends CircleServiceResult {
		public String circleId;
	}

	public static class Update extends CircleServiceResult {
		
	}

	public static class Delete extends CircleServiceResult {
		
	}
}
