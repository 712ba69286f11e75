/*
 * Response bodies for the CMP PIN service: Auth reuses the login-create result, Update returns one
 * PIN record, and Query returns a page of records with a total.
 */
package com.belvivik.ws.parameter.cmp;

import com.belvivik.ws.data.CmpUserPinInfo;
import com.belvivik.ws.parameter.ServiceResult;
import com.belvivik.ws.parameter.common.LoginServiceResult;

import java.util.List;

public class CmpPinServiceResult extends ServiceResult
{
	/**
	 * Extends LoginServiceResult.Create rather than CmpPinServiceResult, so a PIN sign-in answers
	 * with the same fields as a login.
	 */
	public static class Auth
		extends LoginServiceResult.Create
	{
	}
	
	public static class Update
		extends CmpPinServiceResult
	{
		public CmpUserPinInfo info;
	}
	
	public static class Query
		extends CmpPinServiceResult
	{
		public List<CmpUserPinInfo> info;
		public Long total;
	}
}
