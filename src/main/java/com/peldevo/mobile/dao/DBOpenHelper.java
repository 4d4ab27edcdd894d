/*
 * Creates and migrates the SQLite database that holds two tables: one for sections, keyed by
 * section id and type together, and one for feed items. onCreate builds both tables at the current
 * schema. onUpgrade brings older databases forward in cumulative steps. ItemDao opens the database
 * through this helper for every query.
 */
package com.peldevo.mobile.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.peldevo.mobile.dao.Tables.ItemTable;
import com.peldevo.mobile.dao.Tables.SectionTable;
import com.peldevo.mobile.model.SectionType;

public class DBOpenHelper extends SQLiteOpenHelper
{
	public DBOpenHelper(Context context)
	{
		// Database "peldevo" is at schema version 3. Raising the number makes onUpgrade run with
		// the stored version.
		super(context, "peldevo", null, 3);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		createSectionTable(db);
		// The two tables do not refer to each other, so their creation order does not matter.
		createItemTable(db);
	}

	private void createItemTable(SQLiteDatabase db)
	{
		// Each item row gets its own integer id. Section id and item id are plain text with no
		// uniqueness rule, so ItemDao checks for an existing pair before inserting.
		String sql = "create table " + ItemTable.TABLE_NAME + " (" + ItemTable.ID + " integer primary key,"
				+ ItemTable.ITEM_ID + " text," + ItemTable.SECTION_ID + " text,"
				+ ItemTable.BEINGS_ID + " text," + ItemTable.CONTENT + " text,"
				+ ItemTable.IMAGE + " text," + ItemTable.ORIGINAL_IMAGE + " text,"
				+ ItemTable.TIME + " integer," + ItemTable.AUTHOR_NAME + " text,"
				+ ItemTable.AUTHOR_AVATAR + " text," + ItemTable.IS_FAV + " integer,"
				+ ItemTable.IS_READ + " integer," + ItemTable.ITEM_TYPE + " integer,"
				+ ItemTable.SECTION_TYPE + " integer," + ItemTable.ARTICLE_TITLE + " text,"
				+ ItemTable.ARTICLE_AUTHOR_NAME + " text," + ItemTable.ARTICLE_TIME + " text,"
				+ ItemTable.FAV_TIME + " text,"
				+ ItemTable.ARTICLE_LINK + " text," + ItemTable.ARTICLE_CONTENT + " text,"
				+ ItemTable.RETWEET_AUTHOR_NAME + " text," + ItemTable.RETWEET_CONTENT + " text,"
				+ ItemTable.RETWEET_IMAGE + " text," + ItemTable.RETWEET_ORIGINAL_IMAGE + " text,"
				+ ItemTable.FLAG + " integer)";
		db.execSQL(sql);
	}

	private void createSectionTable(SQLiteDatabase db)
	{
		// The primary key is the pair of section id and section type, so the same id may appear
		// once per type; inserting a duplicate pair fails.
		String sql = "create table " + SectionTable.TABLE_NAME + " (" + SectionTable.SECTION_ID + " text,"
				+ SectionTable.TITLE + " text," + SectionTable.DESC + " text,"
				+ SectionTable.IMAGE + " text," + SectionTable.NEW_ITEM_NUM + " integer,"
				+ SectionTable.SECTION_TYPE + " integer,"

				+ SectionTable.LOGIN_USER_NAME + " text,"
				+ SectionTable.LOGIN_PASSWORD + " text,"
				+ SectionTable.SYNC_FLAG + " integer,"
				+ SectionTable.NUMBER + " integer,constraint pk primary key ("
				+ SectionTable.SECTION_ID + "," + SectionTable.SECTION_TYPE + "))";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Steps are cumulative. From version 1 both blocks run: the item column is added and then
		// the section table is created. From version 2 only the section table is created.
		if (oldVersion == 1)
		{
			String sql = "ALTER TABLE items ADD COLUMN section_type INTEGER";
			db.execSQL(sql);

			// Back-fills the new column with SectionType.SINA only for rows whose author avatar
			// URL matches that service's image host; other rows stay null.
			String sectionTypeSql = "update items set section_type=" + SectionType.SINA.value
					+ " where section_type is null and author_avatar like '%sinaimg.cn%'";
			db.execSQL(sectionTypeSql);
		}
		if (oldVersion <= 2)
		{
			createSectionTable(db);
		}
	}

}
