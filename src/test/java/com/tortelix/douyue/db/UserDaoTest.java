/*
 * Saves chat contacts through UserDao and reads them back, checking that a second save under the
 * same chat user name wins and that each signed-in user has a separate database. Every step makes
 * a fresh UserDao, so the results come from the database and not from one DAO instance.
 */
package com.tortelix.douyue.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tortelix.douyue.AppTest;
import com.tortelix.douyue.application.MyApplication;
import com.tortelix.douyue.bean.UserInfo;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** The chat screens' cache of contacts: one database a signed-in user, rows replaced by chat user name. */
public class UserDaoTest extends AppTest {

	/**
	 * Builds a contact keyed by chat user name; VID is always 1, so the read-back shows that it is
	 * stored.
	 */
	private static UserInfo contact(String name, String nick, String face, int vip) {
		UserInfo user = new UserInfo();
		user.setHxUserName(name);
		user.setNickName(nick);
		user.setFace(face);
		user.setUserVip(vip);
		user.setVID(1);
		return user;
	}

	@Test
	public void contactsAreSavedFoundAndKeptPerUser() throws Exception {
		MyApplication.getInstance().logout(); // a signed-out app
		signIn("13800000004");
		UserInfo mia = contact("1002", "Mia", "http://host/mia.jpg", 1);
		new UserDao(context).saveUsers(Arrays.asList(mia, contact("1003", "Zoe", null, 0)));
		mia.setNickName("Mia B");
		// After the second save under the same name, findUser returns the new nickname.
		new UserDao(context).saveUsers(Collections.singletonList(mia));
		UserInfo found = new UserDao(context).findUser("1002");
		assertEquals("Mia B http://host/mia.jpg 1 1", found.getNickName() + " " + found.getFace() + " " + found.getUserVip() + " " + found.getVID());
		assertEquals("Zoe", new UserDao(context).findUser("1003").getNickName());
		// A name that was never saved gives null.
		assertNull(new UserDao(context).findUser("1005"));
		// The database file is named after the signed-in user's id, 1004 here.
		assertTrue(context.getDatabasePath("1004_dy.db").exists());

		MyApplication.getInstance().logout();
		signIn("13800000001");
		// After switching users, a different database is used, and it holds none of the first
		// user's contacts.
		assertNull(new UserDao(context).findUser("1002"));
	}
}
