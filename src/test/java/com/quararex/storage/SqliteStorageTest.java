package com.quararex.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.quararex.storage.db.MappingPolicy;
import com.quararex.storage.db.annotation.Field;
import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.model.AppSetInfo;
import com.quararex.tuita.model.RecommendUserInfo;
import com.quararex.tuita.model.UpdateInfo;
import com.quararex.tuita.model.UserCache;
import com.quararex.tuita.model.UserInfo;
import com.quararex.tuita.model.UserSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The annotation-driven storage on Robolectric's SQLite, as TuitaApplication builds it. */
@RunWith(RobolectricTestRunner.class)
public class SqliteStorageTest {

	@Test
	public void storesAndReadsBackEachEntityOfTheApp() {
		SqliteStorage s = TuitaApplication.getStorage();
		UserInfo u = new UserInfo();
		u.setAccount("ann");
		u.setPassword("pw");
		u.setSdid("sd1");
		u.setBlogTitle("Ann's blog");
		u.setToken("tok");
		u.setUpdateTime(1700000000123L);
		u.setAutoLogin(true);
		assertTrue(s.replace(u) >= 0);
		UserSetting us = new UserSetting();
		us.setAccount("ann");
		us.setKey("remind");
		us.setValue("1");
		assertTrue(s.replace(us) >= 0);
		UserCache uc = new UserCache();
		uc.setAccount("ann");
		uc.setKey("followFriends");
		uc.setValue("[1]");
		assertTrue(s.replace(uc) >= 0);
		UpdateInfo ui = new UpdateInfo();
		ui.setVersion("2.0");
		ui.setIgnore(true);
		assertTrue(s.replace(ui) >= 0);
		AppSetInfo ai = new AppSetInfo();
		ai.setAppType("tuita");
		ai.setKey("theme");
		ai.setValue("2");
		assertTrue(s.replace(ai) >= 0);
		RecommendUserInfo ru = new RecommendUserInfo();
		ru.setSdid("sd2");
		ru.setNick("bob");
		ru.setRelation(1);
		ru.setAccont("sd1");
		assertTrue(s.replace(ru) >= 0);

		UserInfo uq = new UserInfo();
		uq.setAccount("ann");
		uq = s.query(uq);
		assertEquals("pw", uq.getPassword());
		assertEquals("Ann's blog", uq.getBlogTitle());
		assertEquals(Long.valueOf(1700000000123L), uq.getUpdateTime());
		assertEquals(Boolean.TRUE, uq.getAutoLogin());
		UserSetting usq = new UserSetting();
		usq.setAccount("ann");
		assertEquals("1", s.query(usq).getValue());
		UserCache ucq = new UserCache();
		ucq.setAccount("ann");
		assertEquals("[1]", s.query(ucq).getValue());
		UpdateInfo uiq = new UpdateInfo();
		uiq.setVersion("2.0");
		assertEquals(Boolean.TRUE, s.query(uiq).getIgnore());
		AppSetInfo aiq = new AppSetInfo();
		aiq.setAppType("tuita");
		assertEquals("2", s.query(aiq).getValue());
		RecommendUserInfo ruq = new RecommendUserInfo();
		ruq.setAccont("sd1");
		ruq = s.query(ruq);
		assertEquals("bob", ruq.getNick());
		assertEquals(1, ruq.getRelation());
	}

	/** A condition matches on the fields it sets; a primitive at 0 is not one of them. */
	@Test
	public void conditionSelectsBySetFieldsOnly() {
		SqliteStorage s = TuitaApplication.getStorage();
		for (String[] r : new String[][] { { "sd2", "sd1", "1" }, { "sd3", "sd1", "0" }, { "sd4", "sd9", "1" } }) {
			RecommendUserInfo o = new RecommendUserInfo();
			o.setSdid(r[0]);
			o.setAccont(r[1]);
			o.setRelation(Integer.parseInt(r[2]));
			s.replace(o);
		}
		RecommendUserInfo cond = new RecommendUserInfo();
		cond.setAccont("sd1");
		assertEquals(2, s.query(cond, true).size());
		cond.setRelation(1);
		List<RecommendUserInfo> followed = s.query(cond, true);
		assertEquals(1, followed.size());
		assertEquals("sd2", followed.get(0).getSdid());

		assertEquals(1, s.delete(cond));
		RecommendUserInfo all = new RecommendUserInfo();
		all.setAccont("sd1");
		List<RecommendUserInfo> left = s.query(all, true);
		assertEquals(1, left.size());
		assertEquals("sd3", left.get(0).getSdid());
	}

	/** A Boolean in a condition matches the 1 or 0 it is stored as. */
	@Test
	public void conditionSelectsByABooleanField() {
		SqliteStorage s = TuitaApplication.getStorage();
		UpdateInfo ui = new UpdateInfo();
		ui.setVersion("3.0");
		ui.setIgnore(true);
		s.replace(ui);
		UpdateInfo cond = new UpdateInfo();
		cond.setIgnore(true);
		assertEquals("3.0", s.query(cond).getVersion());
		assertEquals(1, s.delete(cond));
	}

	/** Account plus Key is UserSetting's key: replace overwrites that pair only, insert refuses it. */
	@Test
	public void compositePrimaryKeyReplacesItsOwnRow() {
		SqliteStorage s = TuitaApplication.getStorage();
		String[][] rows = { { "ann", "remind", "1" }, { "ann", "remind", "0" }, { "ann", "ring", "1" },
				{ "bob", "remind", "1" } };
		for (String[] r : rows) {
			UserSetting o = new UserSetting();
			o.setAccount(r[0]);
			o.setKey(r[1]);
			o.setValue(r[2]);
			s.replace(o);
		}
		assertEquals(3, s.query(new UserSetting(), false).size());
		UserSetting cond = new UserSetting();
		cond.setAccount("ann");
		cond.setKey("remind");
		assertEquals("0", s.query(cond).getValue());
		assertEquals(-1, s.insert(cond));
	}

	/** Entity of every mapped type, with an auto-increment key. */
	public static class Row {
		Long id;
		Character c;
		double d;
		boolean b;
		Short sh;

		@Field(index = 0, primaryKey = true, autoIncrement = true)
		public Long getId() { return id; }
		public void setId(Long v) { id = v; }
		public Character getC() { return c; }
		public void setC(Character v) { c = v; }
		public double getD() { return d; }
		public void setD(double v) { d = v; }
		public boolean getB() { return b; }
		public void setB(boolean v) { b = v; }
		public Short getSh() { return sh; }
		public void setSh(Short v) { sh = v; }
	}

	@Test
	public void typesMapBothWaysAndAutoIncrementKeysAreGiven() {
		SqliteStorageImpl s = new SqliteStorageImpl(RuntimeEnvironment.getApplication(), "types.db", 1);
		s.register(Row.class);
		s.open();
		Row r = new Row();
		r.setC('A');
		r.setD(2.5);
		r.setB(true);
		r.setSh((short) -3);
		assertEquals(1, s.insert(r));
		r.setB(false);
		assertEquals(2, s.insert(r));

		Row cond = new Row();
		cond.setId(1L);
		Row got = s.query(cond);
		assertEquals(Character.valueOf('A'), got.getC());
		assertEquals(2.5, got.getD(), 0);
		assertTrue(got.getB());
		assertEquals(Short.valueOf((short) -3), got.getSh());
		cond.setId(2L);
		assertEquals(false, s.query(cond).getB());

		ContentValues cv = new ContentValues();
		MappingPolicy.putContentValues(cv, "c", 'A');
		assertEquals('A', MappingPolicy.getContentValues(cv, "c", Character.class));
		MappingPolicy.putContentValues(cv, "c", null);
		assertNull(MappingPolicy.getContentValues(cv, "c", Character.class));
	}
}
