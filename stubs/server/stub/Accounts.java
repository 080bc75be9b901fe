package stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The accounts the stand-in servers know: sign-in name, password, number account (sdid), mobile
 * number and Tuita nickname (blog title), and the Tuita session tokens given out at login. It also
 * keeps every SMS the stand-ins "send", so a test can read them.
 */
public class Accounts {

	public static class Account {
		public String name;
		public String password;
		public String sdid;
		public String mobile;
		/** The blog title; empty until the account is activated. */
		public String nickname = "";
		/** The ticket of the last sign-in; the Tuita login checks it. */
		public String authId;
		/** The sign-in server's auto-login key, given at each login. */
		public String sessionKey;
		/** A new password waiting for the owner's confirmation by SMS. */
		public String pendingPassword;
		/** The device the account was activated on; the mobile login accepts only it. */
		public String deviceId;
		/** The sdids this account follows. */
		public final List<String> follows = new ArrayList<String>();
	}

	/** One SMS sent by a stand-in server. */
	public static class Sms {
		public String from;
		public String to;
		public String body;
		public long time;
	}

	private final Map<String, Account> mByName = new LinkedHashMap<String, Account>();
	private final Map<String, Account> mTokens = new LinkedHashMap<String, Account>();
	private final List<Sms> mSms = new ArrayList<Sms>();
	private long mNextSdid = 100000001L;

	/** A new account, or null when the name is taken. */
	public synchronized Account create(String name, String password) {
		if (name == null || mByName.containsKey(name))
			return null;
		Account a = new Account();
		a.name = name;
		a.password = password;
		a.sdid = String.valueOf(mNextSdid++);
		mByName.put(name, a);
		return a;
	}

	public synchronized Account byName(String name) {
		return name == null ? null : mByName.get(name);
	}

	/** The account named so, else the one with that mobile number. */
	public synchronized Account byNameOrMobile(String name) {
		Account a = byName(name);
		return a != null ? a : byMobile(name);
	}

	public synchronized Account bySdid(String sdid) {
		for (Account a : mByName.values())
			if (a.sdid.equals(sdid))
				return a;
		return null;
	}

	public synchronized Account byMobile(String mobile) {
		for (Account a : mByName.values())
			if (mobile != null && mobile.equals(a.mobile))
				return a;
		return null;
	}

	public synchronized Account byNickname(String nickname) {
		for (Account a : mByName.values())
			if (nickname != null && nickname.equals(a.nickname))
				return a;
		return null;
	}

	public synchronized Iterable<Account> all() {
		return new ArrayList<Account>(mByName.values());
	}

	/** Gives the account a new session token. */
	public synchronized String newToken(Account a) {
		String token = UUID.randomUUID().toString().replace("-", "");
		mTokens.put(token, a);
		return token;
	}

	/** Ends every session of the account: its tokens become unknown. */
	public synchronized void dropTokens(Account a) {
		mTokens.values().removeIf(x -> x == a);
	}

	/** The account of a token, or null for an unknown one. */
	public synchronized Account byToken(String token) {
		return token == null ? null : mTokens.get(token);
	}

	/** Records an SMS as sent. */
	public synchronized void sendSms(String from, String to, String body) {
		Sms s = new Sms();
		s.from = from;
		s.to = to;
		s.body = body;
		s.time = System.currentTimeMillis();
		mSms.add(s);
	}

	/** The SMS sent to a number, oldest first. */
	public synchronized List<Sms> smsTo(String to) {
		List<Sms> list = new ArrayList<Sms>();
		for (Sms s : mSms)
			if (s.to.equals(to))
				list.add(s);
		return list;
	}
}
