/*
 * Entry for the recent-calls list: wraps a Call, passes type, number and logged flag through to
 * it, and adds a count the caller sets or increments. setLogged changes the wrapped Call itself,
 * not a copy kept here.
 */
package com.milaren.android.icallapp.phone;

import com.milaren.android.comms.sip.Call;
import com.milaren.android.utils.StringUtils;

import java.io.Serializable;

public class RecentCall implements Serializable
{
	private final static long serialVersionUID = 1L;

	private static final String logTag = "iCall.RecentsListActivity";
	private Call call;
	/**
	 * Starts at 0 and changes only through setCount and incrementCount.
	 */
	private int count;

	public RecentCall(Call call)
	{
		this.call = call;
	}
	
	public Call.Type getType()
	{
		return call.getType();
	}
	
	public String getPhoneNumber()
	{
		return call.getPhoneNumber();
	}
	
	public Call getCall()
	{
		return call;
	}
	
	public boolean isLogged()
	{
		return call.isLogged();
	}
	
	public void setLogged(boolean logged)
	{
		call.setLogged(logged);
	}
	
	public int getCount()
	{
		return count;
	}
	
	public void setCount(int count)
	{
		this.count = count;
	}
	
	public void incrementCount()
	{
		count++;
	}
	
	/**
	 * Returns the decorated phone number of this call.
	 */
	public String toString()
    {
        return StringUtils.decoratePhoneNumber(call.getPhoneNumber());
    }


}
