/*
 * Static helpers that store Section objects in the sections table, opened through DBOpenHelper.
 * Every method holds the lock on DBOpenHelper.class while it opens a writable database from a new
 * helper, runs its statement and closes the database, so these methods run one at a time. A row is
 * matched by section id plus type code. getContentValues and getSection map fields to and from
 * columns. The NUMBER column holds the position that getSectionList sorts on, and reads only
 * return rows whose sync flag is FLAG_NORMAL.
 */
package com.peldevo.mobile.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peldevo.mobile.dao.Tables.SectionTable;
import com.peldevo.mobile.model.Section;
import com.peldevo.mobile.model.SectionType;

import java.util.ArrayList;

public class SectionDao {
	/**
	 * 将数据库里的Section表更新为指定的SectionList
	 */
	public static void replaceSectionList(ArrayList<Section> sectionList, Context context) {
		// A null or empty list returns before the delete, so the table keeps its old rows instead
		// of being emptied.
		if (sectionList == null || sectionList.isEmpty())
			return;

		synchronized (DBOpenHelper.class) {
			DBOpenHelper mDbHelper = new DBOpenHelper(context);
			SQLiteDatabase wd = mDbHelper.getWritableDatabase();

			// The old rows go first, so sections left out of the list are no longer read back. There
			// is no transaction, so a failure partway through keeps only the rows already written.
			wd.delete(SectionTable.TABLE_NAME, null, null);
			for (int i = 0; i < sectionList.size(); i++) {
				ContentValues initialValues = getContentValues(sectionList.get(i));
				// FLAG_NORMAL makes the row visible to getSectionList, and NUMBER is the list
				// index, so the third section in the list is stored with 2 and is read back third.
				initialValues.put(SectionTable.SYNC_FLAG,  SectionTable.FLAG_NORMAL);
				initialValues.put(SectionTable.NUMBER,  i);
				// replace works as INSERT OR REPLACE, so a row that conflicts with a unique
				// constraint of the table overwrites the earlier row instead of stopping the loop.
				wd.replace(SectionTable.TABLE_NAME, null, initialValues);
			}
			// The database is closed inside the lock, before another method can open its own
			// helper.
			wd.close();
		}
	}
	
	/**
	 * 顺序和sectionList一致
	 */
	public static void updateSectionListOrder(ArrayList<Section> sectionList, Context context) {
		if (sectionList == null || sectionList.isEmpty())
			return;

		synchronized (DBOpenHelper.class) {
			DBOpenHelper mDbHelper = new DBOpenHelper(context);
			SQLiteDatabase wd = mDbHelper.getWritableDatabase();

			// Only NUMBER changes. A section with no matching row updates nothing and is skipped,
			// and rows not in the list keep their old numbers, so they may tie with the new ones.
			for (int i = 0; i < sectionList.size(); i++) {
				Section section = sectionList.get(i);
				ContentValues cv = new ContentValues();
				cv.put(SectionTable.NUMBER, i);
				// The type code is an int joined into the clause, while the id is bound as an
				// argument; a null id becomes the text "null" through String.valueOf and then
				// matches no real id.
				String whereClause = SectionTable.SECTION_ID + "=? and " + SectionTable.SECTION_TYPE
						+ "=" + section.getType().value;
				wd.update(SectionTable.TABLE_NAME, cv, whereClause, new String[] { String.valueOf(section.getSectionId()) });
			}

			wd.close();
		}
	}
	
	/**
	 * SYNC_FLAG and NUMBER are left out, so updateSection keeps a row's flag and position, and the
	 * insert paths add both themselves.
	 */
	private static ContentValues getContentValues(Section section) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(SectionTable.SECTION_ID, section.getSectionId());
		initialValues.put(SectionTable.TITLE, section.getTitle());
		initialValues.put(SectionTable.DESC, section.getDesc());
		initialValues.put(SectionTable.IMAGE, section.getImage());
		initialValues.put(SectionTable.NEW_ITEM_NUM, section.getNewItemNum());
		initialValues.put(SectionTable.SECTION_TYPE, section.getType().value);
		initialValues.put(SectionTable.LOGIN_USER_NAME, section.getLoginUserName());
		initialValues.put(SectionTable.LOGIN_PASSWORD, section.getLoginPassword());
		return initialValues;
	}
	
	public static ArrayList<Section> getSectionList(Context context) {
		ArrayList<Section> resultList = new ArrayList<Section>();
		// Rows with any other sync flag stay in the table but are not returned; with no rows the
		// result is an empty list, never null.
		String selection = SectionTable.SYNC_FLAG + "=" + SectionTable.FLAG_NORMAL;
		String sortOrder = SectionTable.NUMBER + " asc";

		synchronized (DBOpenHelper.class) {
			DBOpenHelper mDbHelper = new DBOpenHelper(context);
			// A writable database is opened even for this read, matching the other methods so each
			// one opens and closes the same kind of handle.
			SQLiteDatabase wd = mDbHelper.getWritableDatabase();
			Cursor cursor = wd.query(SectionTable.TABLE_NAME, null,
					selection, null, null, null, sortOrder);

			while (cursor.moveToNext()) {
				resultList.add(getSection(cursor));
			}
			cursor.close();
			wd.close();
		}
		return resultList;
	}
	
	/**
	 * Columns are found by name in a cursor queried with every column. A type code that
	 * SectionType does not know, for example 99, comes back as BEINGS.
	 */
	private static Section getSection(Cursor cursor) {
		Section section = new Section();
		section.setSectionId(cursor.getString(cursor.getColumnIndex(SectionTable.SECTION_ID)));
		section.setTitle(cursor.getString(cursor.getColumnIndex(SectionTable.TITLE)));
		section.setDesc(cursor.getString(cursor.getColumnIndex(SectionTable.DESC)));
		section.setImage(cursor.getString(cursor.getColumnIndex(SectionTable.IMAGE)));
		section.setNewItemNum(cursor.getInt(cursor.getColumnIndex(SectionTable.NEW_ITEM_NUM)));
		int sectionType = cursor.getInt(cursor.getColumnIndex(SectionTable.SECTION_TYPE));
		section.setType(SectionType.getSectionType(sectionType));
		section.setLoginUserName(cursor.getString(cursor.getColumnIndex(SectionTable.LOGIN_USER_NAME)));
		section.setLoginPassword(cursor.getString(cursor.getColumnIndex(SectionTable.LOGIN_PASSWORD)));

		return section;
	}
	
	/**
	 * Removes the row with this id and type only, and leaves the other rows' NUMBER values as they
	 * are; the gap does not disturb the ascending sort.
	 */
	public static void removeSection(String id, SectionType type, Context context) {
		String whereClause = SectionTable.SECTION_ID + "=? and " + SectionTable.SECTION_TYPE +  "=" + type.value;

		synchronized (DBOpenHelper.class) {
			DBOpenHelper mDbHelper = new DBOpenHelper(context);
			SQLiteDatabase wd = mDbHelper.getWritableDatabase();
			wd.delete(SectionTable.TABLE_NAME, whereClause, new String[] { String.valueOf(id) });
			wd.close();
		}
	}

	/**
	 * Rewrites every mapped column of the row with the same id and type. If no row matches,
	 * nothing is written and no row is inserted.
	 */
	public static void updateSection(Section section, Context context) {
		ContentValues cv = getContentValues(section);
		String whereClause = SectionTable.SECTION_ID + "=? and " + SectionTable.SECTION_TYPE +  "=" + section.getType().value;

		synchronized (DBOpenHelper.class) {
			DBOpenHelper mDbHelper = new DBOpenHelper(context);
			SQLiteDatabase wd = mDbHelper.getWritableDatabase();
			wd.update(SectionTable.TABLE_NAME, cv, whereClause, new String[] { String.valueOf(section.getSectionId()) });
			wd.close();
		}
	}

	/**
	 * Existing rows keep their NUMBER, so the caller chooses number to place the new row among
	 * them. Equal numbers leave the order of the tied rows up to SQLite.
	 */
	public static void insertSection(Section section, int number, Context context) {
		ContentValues initialValues = getContentValues(section);
		initialValues.put(SectionTable.SYNC_FLAG,  SectionTable.FLAG_NORMAL);
		initialValues.put(SectionTable.NUMBER,  number);

		synchronized (DBOpenHelper.class) {
			DBOpenHelper mDbHelper = new DBOpenHelper(context);
			SQLiteDatabase wd = mDbHelper.getWritableDatabase();
			wd.insert(SectionTable.TABLE_NAME, null, initialValues);
			wd.close();
		}
	}
}
