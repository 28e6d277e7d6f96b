/*
 * Checks helpers shared across the app: DatabaseHelper creates its tables and keeps a parameters
 * type in a sysW row, FileManager saves, finds and deletes one temp file, and Configs builds the
 * data path and maps ECG state and analysis codes to string resources.
 */
package com.telronia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvovo.sg.jk.R;
import com.telronia.android.control.FileManager;
import com.telronia.android.ecghandle.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The app's shared helpers: the database, the temp file and the configuration. */
@RunWith(RobolectricTestRunner.class)
public class AppHelpersTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void databaseHasItsTablesAndKeepsTheParametersType() {
		DatabaseHelper helper = new DatabaseHelper(context, "telroniaW");
		SQLiteDatabase db = helper.getReadableDatabase();
		// Each table must appear exactly once in sqlite_master.
		for (String table : new String[] { "sysW", "ecgW", "gluW", "spo2W", "nibpW", "urineW", "bodyW", "iccard" }) {
			Cursor c = db.rawQuery("select count(*) from sqlite_master where name=?", new String[] { table });
			c.moveToFirst();
			assertEquals(table, 1, c.getInt(0));
			c.close();
		}
		// Before any row exists, setting the type updates 0 rows; after insertParametersType it
		// updates 1, and rec of row id 1 holds the new value 7.
		assertEquals(0, helper.setLatestParametersType(5));
		helper.insertParametersType(3);
		assertEquals(1, helper.setLatestParametersType(7));
		Cursor c = helper.getReadableDatabase().rawQuery("select rec from sysW where id=1", null);
		c.moveToFirst();
		assertEquals(7, c.getInt(0));
		c.close();
		helper.close();
	}

	@Test
	public void tempFileIsSavedFoundAndDeleted() throws Exception {
		// With no file saved, the path is null and deleting reports false.
		assertNull(FileManager.getTempAppPath(context));
		assertFalse(FileManager.deleteTempAppFile(context));
		assertTrue(FileManager.saveTempToAppPath(context, new byte[] { 1, 2 }));
		// A second save overwrites the first, so only byte 3 remains.
		assertTrue(FileManager.saveTempToAppPath(context, new byte[] { 3 }));
		String path = FileManager.getTempAppPath(context);
		assertArrayEquals(new byte[] { 3 }, Files.readAllBytes(new File(path).toPath()));
		assertTrue(FileManager.deleteTempAppFile(context));
		assertNull(FileManager.getTempAppPath(context));
	}

	@Test
	public void configsMakeThePathAndNameStatesAndFindings() {
		File path = new File(Configs.getProPath());
		assertTrue(path.isDirectory());
		assertTrue(path.getPath().endsWith("healthportal" + File.separator + "data"));
		// States 1 and 14 map to their own strings, while 0 and 15 both fall back to id_15.
		assertEquals(context.getString(R.string.id_1), Configs.formatEcgState(1, context));
		assertEquals(context.getString(R.string.id_14), Configs.formatEcgState(14, context));
		assertEquals(context.getString(R.string.id_15), Configs.formatEcgState(0, context));
		assertEquals(context.getString(R.string.id_15), Configs.formatEcgState(15, context));
		assertEquals(context.getString(R.string.st_low), Configs.formatEcgAnalysis(11, context));
		assertEquals(context.getString(R.string.st_high), Configs.formatEcgAnalysis(12, context));
		// Analysis codes do not match resource numbers: 30 maps to ecg_analise19, 19 to
		// ecg_analise1, and 18 to ecg_analise18.
		assertEquals(context.getString(R.string.ecg_analise19), Configs.formatEcgAnalysis(30, context));
		assertEquals(context.getString(R.string.ecg_analise1), Configs.formatEcgAnalysis(19, context));
		assertEquals(context.getString(R.string.ecg_analise18), Configs.formatEcgAnalysis(18, context));
	}
}
