/*
 * Collects every row of a Queriable client's list results by paging: the criteria offset moves
 * forward in fixed-size batches until a short page arrives.
 */
package com.belvivik.ws.client.util;

import com.belvivik.logging.Log;
import com.belvivik.logging.ServiceLogger;
import com.belvivik.util.StatusCode;
import com.belvivik.ws.criteria.ListCriteria;
import com.belvivik.ws.criteria.Queriable;

import java.util.LinkedList;
import java.util.List;

public class QueryUtil
{
	public final static int DEFAULT_BATCH_SIZE = 50;

	private static ServiceLogger logger = Log.getLogger(QueryUtil.class);

	public static <T, C extends ListCriteria> List<T> listAll(Queriable<T, C> client, C criteria)
	{
		return listAll(client, criteria, 0);
	}

	/**
	 * The criteria's limit and offset are changed while paging and restored on success; a failed
	 * page returns null and leaves them changed. Example: batch 50 and pages of 50, 50 and 12 take
	 * three calls, at offsets base+0, base+50 and base+100.
	 */
	public static <T, C extends ListCriteria> List<T> listAll(Queriable<T, C> client, C criteria, int batchSize)
	{
		if (client == null || criteria == null)
		{
			logger.warn("Client and criteria cannot be null.");
			return null;
		}

		if (batchSize <= 0)
		{
			batchSize = DEFAULT_BATCH_SIZE;
		}

		// The caller's offset is the base for every page; null counts as 0.
		Integer offset = criteria.getOffset();
		Integer limit = criteria.getLimit();

		criteria.setLimit(batchSize);

		List<T> result = new LinkedList<>();

		int cnt = 0;
		List<T> queryResult = null;
		do
		{
			queryResult = client.list(criteria);
			if (queryResult == null)
			{
				logger.warn("Query client {} failed with status {}", client.getClass(), StatusCode.toString(client.getLastStatus()));
				return null;
			}

			result.addAll(queryResult);
			
			cnt += queryResult.size();
			criteria.setOffset((offset == null ? 0 : offset) + cnt);
		}
		while (queryResult.size() >= batchSize);

		criteria.setOffset(offset);
		criteria.setLimit(limit);

		return result;
	}
}
