package com.peldevo.mobile.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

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
		createItemTable(db);
	}

	private void createItemTable(SQLiteDatabase db)
	{
		String sql = "create table items (" + "id" + " integer primary key,"
				+ "item_id" + " text," + "section_id" + " text,"
				+ "beings_id" + " text," + "content" + " text,"
				+ "image" + " text," + "original_image" + " text,"
				+ "time" + " integer," + "author_name" + " text,"
				+ "author_avatar" + " text," + "is_fav" + " integer,"
				+ "is_read" + " integer," + "item_type" + " integer,"
				+ "section_type" + " integer," + "article_title" + " text,"
				+ "article_author_name" + " text," + "article_time" + " text,"
				+ "fav_time" + " text,"
				+ "article_link" + " text," + "article_content" + " text,"
				+ "retweet_author_name" + " text," + "retweet_content" + " text,"
				+ "retweet_image" + " text," + "retweet_original_image" + " text,"
				+ "flag" + " integer" + ")";
		db.execSQL(sql);
	}

	private void createSectionTable(SQLiteDatabase db)
	{
		// The key is (section_id, section_type), so one section_id can appear once per type.
		String sql = "create table sections (" + "section_id" + " text,"
				+ "title" + " text," + "desc" + " text,"
				+ "image" + " text," + "new_item_num" + " integer,"
				+ "section_type" + " integer,"

				+ "login_user_name" + " text,"
				+ "login_password" + " text,"
				+ "sync_flag" + " integer,"
				+ "number" + " integer," + "constraint pk primary key ("
				+ "section_id" + "," + "section_type" + ")" + ")";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Version 1 had no items.section_type column. Existing rows are marked SINA only when
		// their avatar URL contains sinaimg.cn, and all other rows stay null.
		if (oldVersion == 1)
		{
			String sql = "ALTER TABLE items ADD COLUMN section_type INTEGER";
			db.execSQL(sql);

			String sectionTypeSql = "update items set section_type=" + SectionType.SINA.value
					+ " where section_type is null and author_avatar like '%sinaimg.cn%'";
			db.execSQL(sectionTypeSql);
		}
		// This also runs for version 1, after the step above. The sections table first exists in
		// version 3.
		if (oldVersion <= 2)
		{
			createSectionTable(db);
		}
	}

}
