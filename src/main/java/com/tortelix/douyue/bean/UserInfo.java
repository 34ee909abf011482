/*
 * Holds one user's profile and related display data as a mutable bean: each value sits in a
 * private field reached through a plain getter and setter, so a JSON parser or an adapter can fill
 * and read it by property. The only logic is in getTopics and getGifts, which create an empty
 * ArrayList on first read when none was set. Lists passed to setters are stored as given and
 * returned as the same object, so changes made through a getter's result show up for every holder
 * of this instance.
 */
package com.tortelix.douyue.bean;

import java.util.ArrayList;
import java.util.List;

public class UserInfo
{
	/**
	 * Kept apart from Phone and PhoneNumber below; the three are set and read independently, and
	 * no method copies one into another.
	 */
	private String MobilePhone;

	public String getMobilePhone()
	{
		return this.MobilePhone;
	}

	public void setMobilePhone(String value)
	{
		this.MobilePhone = value;
	}

	private String Code;

	public String getCode()
	{
		return this.Code;
	}

	public void setCode(String value)
	{
		this.Code = value;
	}

	/**
	 * Stored as a raw int with no range check; an unset value reads as 0, like every other int
	 * field here except the two that start at -1.
	 */
	private int Sex;

	public int getSex()
	{
		return this.Sex;
	}

	public void setSex(int value)
	{
		this.Sex = value;
	}

	private String Love;

	public String getLove()
	{
		return this.Love;
	}

	public void setLove(String value)
	{
		this.Love = value;
	}

	/**
	 * The birth date is split into three ints that are never checked together, so a month of 13 or
	 * February 31 is kept as given; all three read 0 until set.
	 */
	private int BirthYear;

	public int getBirthYear()
	{
		return this.BirthYear;
	}

	public void setBirthYear(int value)
	{
		this.BirthYear = value;
	}

	private int BirthMonth;

	public int getBirthMonth()
	{
		return this.BirthMonth;
	}

	public void setBirthMonth(int value)
	{
		this.BirthMonth = value;
	}

	private int BirthDay;

	public int getBirthDay()
	{
		return this.BirthDay;
	}

	public void setBirthDay(int value)
	{
		this.BirthDay = value;
	}

	private String Country;

	public String getCountry()
	{
		return this.Country;
	}

	public void setCountry(String value)
	{
		this.Country = value;
	}

	private String Province;

	public String getProvince()
	{
		return this.Province;
	}

	public void setProvince(String value)
	{
		this.Province = value;
	}

	private String City;

	public String getCity()
	{
		return this.City;
	}

	public void setCity(String value)
	{
		this.City = value;
	}

	private String Hello;

	public String getHello()
	{
		return this.Hello;
	}

	public void setHello(String value)
	{
		this.Hello = value;
	}

	private String Job;

	public String getJob()
	{
		return this.Job;
	}

	public void setJob(String value)
	{
		this.Job = value;
	}

	private String School;

	public String getSchool()
	{
		return this.School;
	}

	public void setSchool(String value)
	{
		this.School = value;
	}

	private String Income;

	public String getIncome()
	{
		return this.Income;
	}

	public void setIncome(String value)
	{
		this.Income = value;
	}

	private String Face;

	public String getFace()
	{
		return this.Face;
	}

	public void setFace(String value)
	{
		this.Face = value;
	}

	private String Intro;

	public String getIntro()
	{
		return this.Intro;
	}

	public void setIntro(String value)
	{
		this.Intro = value;
	}

	private String Dating;

	public String getDating()
	{
		return this.Dating;
	}

	public void setDating(String value)
	{
		this.Dating = value;
	}

	private String Want;

	public String getWant()
	{
		return this.Want;
	}

	public void setWant(String value)
	{
		this.Want = value;
	}

	/**
	 * Height is a String rather than a number, so any comparison or arithmetic needs the caller to
	 * parse it first.
	 */
	private String Height;

	public String getHeight()
	{
		return this.Height;
	}

	public void setHeight(String value)
	{
		this.Height = value;
	}

	private String Figure;

	public String getFigure()
	{
		return this.Figure;
	}

	public void setFigure(String value)
	{
		this.Figure = value;
	}

	private String Liveroom;

	public String getLiveroom()
	{
		return this.Liveroom;
	}

	public void setLiveroom(String value)
	{
		this.Liveroom = value;
	}

	private String Child;

	public String getChild()
	{
		return this.Child;
	}

	public void setChild(String value)
	{
		this.Child = value;
	}

	private String Smoking;

	public String getSmoking()
	{
		return this.Smoking;
	}

	public void setSmoking(String value)
	{
		this.Smoking = value;
	}

	private String Drinking;

	public String getDrinking()
	{
		return this.Drinking;
	}

	public void setDrinking(String value)
	{
		this.Drinking = value;
	}

	private String Phone;

	public String getPhone()
	{
		return this.Phone;
	}

	public void setPhone(String value)
	{
		this.Phone = value;
	}

	private String WeChat;

	public String getWeChat()
	{
		return this.WeChat;
	}

	public void setWeChat(String value)
	{
		this.WeChat = value;
	}

	private String QQ;

	public String getQQ()
	{
		return this.QQ;
	}

	public void setQQ(String value)
	{
		this.QQ = value;
	}

	/**
	 * NearbyFragment passes this value as the intent_pesonid extra when a list row is tapped; 0
	 * means it was never set.
	 */
	private int UserID;

	public int getUserID()
	{
		return this.UserID;
	}

	public void setUserID(int value)
	{
		this.UserID = value;
	}

	private String NickName;

	public String getNickName()
	{
		return this.NickName;
	}

	public void setNickName(String value)
	{
		this.NickName = value;
	}

	/**
	 * UserVip and SVIP are separate ints with nothing here linking them; both read 0 until set.
	 */
	private int UserVip;

	public int getUserVip()
	{
		return this.UserVip;
	}

	public void setUserVip(int value)
	{
		this.UserVip = value;
	}

	private String PhoneNumber;

	public String getPhoneNumber()
	{
		return this.PhoneNumber;
	}

	public void setPhoneNumber(String value)
	{
		this.PhoneNumber = value;
	}
   private  String userSecret;

	public String getUserSecret() {
		return userSecret;
	}

	public void setUserSecret(String userSecret) {
		this.userSecret = userSecret;
	}


	private String DouYin;

	public String getDouYin()
	{
		return this.DouYin;
	}

	public void setDouYin(String value)
	{
		this.DouYin = value;
	}

	private int VID;

	public int getVID()
	{
		return this.VID;
	}

	public void setVID(int value)
	{
		this.VID = value;
	}

	private String UserAudioFile;

	public String getUserAudioFile()
	{
		return this.UserAudioFile;
	}

	public void setUserAudioFile(String value)
	{
		this.UserAudioFile = value;
	}

	/**
	 * Starts at -1 instead of Java's default 0, so a reader can tell a value that was never set
	 * from an explicit 0.
	 */
	private int UserAudioSec = -1;

	public int getUserAudioSec()
	{
		return this.UserAudioSec;
	}

	public void setUserAudioSec(int value)
	{
		this.UserAudioSec = value;
	}

	/**
	 * Same -1 start as UserAudioSec, so a setter call with 0 can be told apart from no call at
	 * all.
	 */
	private int IsHideTime = -1;

	public int getIsHideTime()
	{
		return this.IsHideTime;
	}

	public void setIsHideTime(int value)
	{
		this.IsHideTime = value;
	}

	/**
	 * The setter stores the caller's list reference and the getter returns it unchanged, so this
	 * may be null; unlike Topics and Gifts there is no lazy default.
	 */
	private List<String> Pic1;

	public List<String> getPic1()
	{
		return this.Pic1;
	}

	public void setPic1(List<String> pic1)
	{
		Pic1 = pic1;
	}

	/**
	 * The fields ending in Des are independent Strings; none is derived from a matching field such
	 * as Hello or Intro.
	 */
	private String HelloDes;

	public String getHelloDes()
	{
		return HelloDes;
	}

	public void setHelloDes(String helloDes)
	{
		HelloDes = helloDes;
	}

	private String InfoDes;

	public String getInfoDes()
	{
		return InfoDes;
	}

	public void setInfoDes(String infoDes)
	{
		InfoDes = infoDes;
	}

	private String IntroDes;

	public String getIntroDes()
	{
		return IntroDes;
	}

	public void setIntroDes(String introDes)
	{
		IntroDes = introDes;
	}

	private String WantDes;

	public String getWantDes()
	{
		return WantDes;
	}

	public void setWantDes(String wantDes)
	{
		WantDes = wantDes;
	}

	private String Location;

	public String getLocation()
	{
		return Location;
	}

	public void setLocation(String location)
	{
		Location = location;
	}

	private String LoveDes;

	public String getLoveDes()
	{
		return LoveDes;
	}

	public void setLoveDes(String loveDes)
	{
		LoveDes = loveDes;
	}

	private String HeightDes;

	public String getHeightDes()
	{
		return HeightDes;
	}

	public void setHeightDes(String heightDes)
	{
		HeightDes = heightDes;
	}

	private String JobDes;

	public String getJobDes()
	{
		return JobDes;
	}

	public void setJobDes(String jobDes)
	{
		JobDes = jobDes;
	}

	private String LiveDes;

	public String getLiveDes()
	{
		return LiveDes;
	}

	public void setLiveDes(String liveDes)
	{
		LiveDes = liveDes;
	}

	private String RegDate;

	public String getRegDate()
	{
		return RegDate;
	}

	public void setRegDate(String regDate)
	{
		RegDate = regDate;
	}

	/**
	 * Behaves like Pic1: null until set, never replaced by an empty list.
	 */
	private List<String> Faces;

	public List<String> getFaces()
	{
		return Faces;
	}

	public void setFaces(List<String> faces)
	{
		Faces = faces;
	}

	private String CanSeeDes;

	public String getCanSeeDes()
	{
		return CanSeeDes;
	}

	public void setCanSeeDes(String canSeeDes)
	{
		CanSeeDes = canSeeDes;
	}

	/**
	 * IsBlack, IsLike, AuthFlag and ChatFlag are plain ints, not booleans, and read 0 until set.
	 */
	private int IsBlack;

	public int getIsBlack()
	{
		return IsBlack;
	}

	public void setIsBlack(int isBlack)
	{
		IsBlack = isBlack;
	}

	private int IsLike;

	public int getIsLike()
	{
		return IsLike;
	}

	public void setIsLike(int isLike)
	{
		IsLike = isLike;
	}

	private int AuthFlag;

	public int getAuthFlag()
	{
		return AuthFlag;
	}

	public void setAuthFlag(int authFlag)
	{
		AuthFlag = authFlag;
	}

	private int ChatFlag;

	public int getChatFlag()
	{
		return ChatFlag;
	}

	public void setChatFlag(int chatFlag)
	{
		ChatFlag = chatFlag;
	}

	/**
	 * Kept as a String, so no unit or numeric form is imposed here.
	 */
	private String Distance;

	public String getDistance()
	{
		return Distance;
	}

	public void setDistance(String distance)
	{
		Distance = distance;
	}

	private String HxUserName;

	public String getHxUserName()
	{
		return HxUserName;
	}

	public void setHxUserName(String hxUserName)
	{
		HxUserName = hxUserName;
	}

	/**
	 * The accessors are named isGroup and setGroup, so JavaBeans-style introspection sees the
	 * property as group, not isGroup.
	 */
	private boolean isGroup;

	public boolean isGroup()
	{
		return isGroup;
	}

	public void setGroup(boolean isGroup)
	{
		this.isGroup = isGroup;
	}

	/**
	 * A boxed Long, so it is null until set; unboxing it into a long without a null check throws
	 * NullPointerException.
	 */
	private Long MsgLastTime;

	public Long getMsgLastTime()
	{
		return MsgLastTime;
	}

	public void setMsgLastTime(Long msgLastTime)
	{
		MsgLastTime = msgLastTime;
	}

	private List<TopicListInfo> Topics;

	public List<TopicListInfo> getTopics()
	{
		// The list is created once and kept, so later reads return that same list; after
		// setTopics(null) the next read creates a fresh empty one.
		if (Topics == null)
		{
			Topics = new ArrayList<TopicListInfo>();
		}
		return Topics;
	}

	public void setTopics(List<TopicListInfo> topics)
	{
		Topics = topics;
	}

	private List<GiftInfo> Gifts;

	public List<GiftInfo> getGifts()
	{
		// Same lazy creation as Topics: a null or never-set value becomes an empty list on the
		// first read.
		if (Gifts == null)
		{
			Gifts = new ArrayList<GiftInfo>();
		}
		return Gifts;
	}

	public void setGifts(List<GiftInfo> gifts)
	{
		Gifts = gifts;
	}

	/**
	 * Title, Button2, Notice, Button, PostTime and GiftName are stored like the rest, with no
	 * formatting or checks.
	 */
	private String Title;

	public String getTitle()
	{
		return this.Title;
	}

	public void setTitle(String value)
	{
		this.Title = value;
	}

	private String Button2;

	public String getButton2()
	{
		return this.Button2;
	}

	public void setButton2(String value)
	{
		this.Button2 = value;
	}

	private String Notice;

	public String getNotice()
	{
		return this.Notice;
	}

	public void setNotice(String value)
	{
		this.Notice = value;
	}

	private String Button;

	public String getButton()
	{
		return this.Button;
	}

	public void setButton(String value)
	{
		this.Button = value;
	}

	private String PostTime;

	public String getPostTime()
	{
		return this.PostTime;
	}

	public void setPostTime(String value)
	{
		this.PostTime = value;
	}

	private String GiftName;

	public String getGiftName()
	{
		return this.GiftName;
	}

	public void setGiftName(String value)
	{
		this.GiftName = value;
	}

	private int SVIP;

	public int getSVIP()
	{
		return this.SVIP;
	}

	public void setSVIP(int value)
	{
		this.SVIP = value;
	}

	/**
	 * The accessors spell the name Tway, Tvoice and Tpic rather than TWay, TVoice and TPic, so
	 * anything that maps by accessor name sees those spellings.
	 */
	private int TWay;

	public int getTway()
	{
		return this.TWay;
	}

	public void setTway(int value)
	{
		this.TWay = value;
	}

	private int TVoice;

	public int getTvoice()
	{
		return this.TVoice;
	}

	public void setTvoice(int value)
	{
		this.TVoice = value;
	}

	private int TPic;

	public int getTpic()
	{
		return this.TPic;
	}

	public void setTpic(int value)
	{
		this.TPic = value;
	}

	/**
	 * PID is a String, while UserID and VID are ints.
	 */
	private String PID;

	public String getPID()
	{
		return this.PID;
	}

	public void setPID(String value)
	{
		this.PID = value;
	}

}
