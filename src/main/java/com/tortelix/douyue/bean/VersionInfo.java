/*
 * Holds version data as a plain bean: an int version number and phone type, plus a String download
 * URL, expression and version name, each behind a getter and setter with no checks. The ints read
 * 0 and the Strings null until set.
 */
package com.tortelix.douyue.bean;

public class VersionInfo
{

	private int versionNum;

	public int getVersionNum()
	{
		return versionNum;
	}

	public void setVersionNum(int versionNum)
	{
		this.versionNum = versionNum;
	}

	private int phoneType;

	public int getPhoneType()
	{
		return phoneType;
	}

	public void setPhoneType(int phoneType)
	{
		this.phoneType = phoneType;
	}

	private String downUrl;

	public String getDownUrl()
	{
		return downUrl;
	}

	public void setDownUrl(String downUrl)
	{
		this.downUrl = downUrl;
	}

	private String expression;

	public String getExpression()
	{
		return expression;
	}

	public void setExpression(String expression)
	{
		this.expression = expression;
	}

	private String versionName;

	public String getVersionName()
	{
		return versionName;
	}

	public void setVersionName(String versionName)
	{
		this.versionName = versionName;
	}

}
