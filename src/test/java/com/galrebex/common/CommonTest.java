/*
 * Tests Common's helpers under Robolectric: version comparison with the app's own versionName,
 * half-width to full-width conversion, one-decimal formatting, the history limit check, first-run
 * configuration and face cropping from a JPEG. The history test calls copyConfig before it uses
 * the history DAO. The configuration test checks that the tables are absent, runs copyConfig, then
 * checks the tables, the default values and what a second run keeps.
 */
package com.galrebex.common;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.galrebex.Jobs;
import com.galrebex.ctface.GalrebexApplication;
import com.galrebex.dao.ConfigureDao;
import com.galrebex.dao.HistoryDao;
import com.galrebex.data.Configure;
import com.galrebex.data.History;
import com.galrebex.preferences.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

	@Test
	public void isVersionIsTrueUnlessTheGivenVersionIsNewerThanTheApps() {
		// the app is 1.0.9 (manifest versionName)
		assertTrue(Common.isVersion("1.0.9"));
		assertTrue(Common.isVersion("1.0.8"));
		assertTrue(Common.isVersion("0.9.12"));
		assertTrue(Common.isVersion("1.0.9.0"));
		// Parts compare as numbers, not text: 10 above 9 makes 1.0.10 newer.
		assertFalse(Common.isVersion("1.0.10"));
		assertFalse(Common.isVersion("1.1"));
		assertFalse(Common.isVersion("1.0.9.1"));
		assertFalse(Common.isVersion("2"));
	}

	@Test
	public void halfToFullWidensAsciiAndKeepsOtherCharacters() {
		// ASCII letters, digits and punctuation move to their full-width forms, the space becomes
		// U+3000, and characters that are already full-width or CJK stay as they are.
		assertEquals("ＡＢｚ\u3000０９！～，中文（）", Common.HalfToFull("ABz 09!~，中文（）"));
	}

	@Test
	public void getResultGivesOneDecimalRoundedHalfUp() {
		// 4.25 rounds up to 4.3, and whole numbers still show one decimal.
		assertEquals("4.3", Common.getResult(4.25));
		assertEquals("4.2", Common.getResult(4.24));
		assertEquals("3.0", Common.getResult(3));
		assertEquals("0.0", Common.getResult(0));
	}

	@Test
	public void historyIsAtMaxOnceItHoldsAsManyRecordsAsTheSetting() {
		assertTrue(Common.copyConfig(RuntimeEnvironment.getApplication()));
		Preferences.setHistorySettingMax(GalrebexApplication.mPrefs, 2);
		HistoryDao dao = new HistoryDao(RuntimeEnvironment.getApplication());
		assertFalse(Common.isHistoryRecordInMax(RuntimeEnvironment.getApplication()));
		for (int i = 1; i <= 3; i++) {
			History h = new History();
			h.setRecordId("r" + i);
			h.setCreatetime("2013-01-0" + i + " 10:00:00");
			dao.insertHistory(h);
			// The first insert leaves 1 record, under the limit; at 2 and at 3 the check is true,
			// so it means at or over the setting.
			assertEquals("after " + i + " records", i >= 2,
					Common.isHistoryRecordInMax(RuntimeEnvironment.getApplication()));
		}
	}

	@Test
	public void copyConfigMakesTheTablesAndDefaultsOnFirstRunAndKeepsChangedValues() {
		SQLiteDatabase db = GalrebexApplication.ailexingDb.getSQLiteOpenHelper().getWritableDatabase();
		// The table is absent beforehand, so what follows shows that copyConfig creates it.
		assertFalse("a first run", hasTable(db, "config"));

		assertTrue(Common.copyConfig(RuntimeEnvironment.getApplication()));
		for (String table : new String[] {"config", "history", "starinfo", "voteinfo", "allstartopinfo"}) {
			assertTrue(table, hasTable(db, table));
		}
		ConfigureDao dao = new ConfigureDao();
		assertEquals("1.0.9", dao.fetchConfigure("version").getValues());
		assertEquals("88889", dao.fetchConfigure("searchCh").getValues());
		for (String key : new String[] {"systemAddr", "imageAddr", "registerAddr", "updateAddr", "updateNew"}) {
			assertFalse(key, dao.fetchConfigure(key).getValues().isEmpty());
		}

		Configure changed = new Configure();
		changed.setKey("version");
		changed.setValues("1.2.0");
		dao.insertOrUpdateConfigure(changed);
		int rows = dao.fetchConfigures().size();
		// A second run keeps the changed version and adds no rows.
		assertTrue(Common.copyConfig(RuntimeEnvironment.getApplication()));
		assertEquals("1.2.0", dao.fetchConfigure("version").getValues());
		assertEquals(rows, dao.fetchConfigures().size());
	}

	@Test
	public void findFaceCutsOutTheFaceAndGivesNullForAPlainPicture() throws Exception {
		// Only the phone's host part is needed; no server is reached.
		Jobs.phone();
		File dir = RuntimeEnvironment.getApplication().getCacheDir();

		// a dark disc 90 px wide on white: the face detector puts the eyes 30 px apart at its centre
		Bitmap picture = Bitmap.createBitmap(301, 400, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.WHITE);
		for (int y = 155; y < 245; y++) {
			for (int x = 105; x < 195; x++) {
				// A disc of radius 45 centred at (150, 200) spans x 105 to 194 and y 155 to 244,
				// which are exactly the loop bounds.
				if ((x - 150) * (x - 150) + (y - 200) * (y - 200) <= 45 * 45) {
					picture.setPixel(x, y, Color.rgb(120, 60, 40));
				}
			}
		}
		String facePath = new File(dir, "face.jpg").getPath();
		assertTrue(Common.writeFile(facePath, picture, 95));

		Bitmap face = Common.findFace(facePath);
		assertNotNull(face);
		// two eye distances left and right and above, three below the eyes' midpoint
		assertEquals(120, face.getWidth(), 8);
		assertEquals(150, face.getHeight(), 10);
		// Row 60 is two eye distances down, at the eyes' level, which falls inside the disc.
		int centre = face.getPixel(face.getWidth() / 2, 60);
		assertTrue("the disc is in the cut-out", Color.red(centre) < 200 && Color.blue(centre) < 120);

		Bitmap plain = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		plain.eraseColor(Color.rgb(200, 180, 160));
		String plainPath = new File(dir, "plain.jpg").getPath();
		assertTrue(Common.writeFile(plainPath, plain, 95));
		// A picture with no face and a file that does not exist both give null rather than an
		// exception.
		assertNull(Common.findFace(plainPath));
		assertNull(Common.findFace(new File(dir, "missing.jpg").getPath()));
	}

	private static boolean hasTable(SQLiteDatabase db, String name) {
		// sqlite_master holds one row for each table, so moveToFirst is true only if the named
		// table exists.
		Cursor c = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", new String[] {name});
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}
}
