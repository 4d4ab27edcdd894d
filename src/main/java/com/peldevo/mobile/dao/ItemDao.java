package com.peldevo.mobile.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peldevo.mobile.model.Item;
import com.peldevo.mobile.model.ItemType;
import com.peldevo.mobile.model.SectionType;

import java.util.ArrayList;

/**
 * Static access to the items table. Every call opens a new helper and closes the database inside a
 * lock on DBOpenHelper.class, so calls in this process run one at a time.
 */
public class ItemDao
{
	public static void replaceItemList(ArrayList<Item> itemList, Context context)
	{
		if (itemList != null && !itemList.isEmpty())
		{
			for (Item item : itemList)
			{
				replaceItem(item, context);
			}
		}
	}

	private static void replaceItem(Item item, Context context)
	{

		// For an existing row, only flag and, when present, article_content change. is_fav,
		// is_read and fav_time keep their stored values.
		if (isItemExist(item.getSectionId(), item.getItemId(), context))
		{
			synchronized (DBOpenHelper.class)
			{
				DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
				SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

				ContentValues values = new ContentValues();
				// Setting flag 0 undoes the flag 1 set by removeSectionItems or clearDB, so kept
				// favourites show in section lists again.
				values.put("flag", 0);
				if (item.getArticleContent() != null)
				{
					values.put("article_content", item.getArticleContent());
				}
				String whereClause = "section_id" + "=?" + " and "
						+ "item_id" + "=?";
				db.update("items", values, whereClause, new String[] { item.getSectionId(), item.getItemId() });
				db.close();
			}

		}
		else
		{
			synchronized (DBOpenHelper.class)
			{
				DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
				SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

				ContentValues cv = getContentValues(item);
				db.insert("items", null, cv);
				db.close();
			}

		}
	}

	/**
	 * Builds a full new row. fav_time is not set, so it stays null until favItem writes it.
	 */
	private static ContentValues getContentValues(Item item)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put("section_id", item.getSectionId());
		contentValues.put("item_id", item.getItemId());
		contentValues.put("beings_id", item.getBeingsId());
		contentValues.put("content", item.getContent());
		contentValues.put("image", item.getImage());
		contentValues.put("original_image", item.getOriginalImage());
		contentValues.put("time", item.getTime());
		contentValues.put("item_type", item.getItemType().getValue());
		contentValues.put("section_type", item.getSectionType().value);
		contentValues.put("author_name", item.getAuthorName());
		contentValues.put("author_avatar", item.getAuthorAvatar());
		contentValues.put("article_title", item.getArticleTitle());
		contentValues.put("article_content", item.getArticleContent());
		contentValues.put("article_time", item.getArticleTime());
		contentValues.put("article_link", item.getArticleLink());
		contentValues.put("article_author_name", item.getArticleAuthorName());
		contentValues.put("is_fav", item.isFav());
		contentValues.put("is_read", item.isRead());
		contentValues.put("retweet_author_name", item.getRetweetAuthorName());
		contentValues.put("retweet_content", item.getRetweetContent());
		contentValues.put("retweet_image", item.getRetweetImage());
		contentValues.put("retweet_original_image", item.getRetweetOriginalImage());
		contentValues.put("flag", 0);
		return contentValues;
	}

	public static String getItemArticleContent(String sectionId, String itemId, Context context)
	{
		String ret = null;
		String selection = "section_id" + "=?" + " and " //
				+ "item_id" + "=?";
		String[] selectionArgs = new String[] { sectionId, itemId };
		String columns[] = new String[] { "article_content" };
		synchronized (DBOpenHelper.class)
		{
			DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
			SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

			Cursor cursor = db.query("items", columns, selection, selectionArgs, null, null, null);
			// Only the first match is read. The result is null when no row matches or the column
			// is null.
			if (cursor.moveToNext())
			{
				ret = cursor.getString(cursor.getColumnIndex("article_content"));
			}
			cursor.close();
			db.close();
		}
		return ret;
	}

	/**
	 * True only when the row exists and article_content is not null.
	 */
	public static boolean isArticleContentExist(String sectionId, String itemId, Context context)
	{
		boolean ret = false;
		String selection = "section_id" + "=?" + " and " //
				+ "item_id" + "=?" + " and " //
				+ "article_content" + " is not null";
		String[] selectionArgs = new String[] { sectionId, itemId };
		synchronized (DBOpenHelper.class)
		{
			DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
			SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

			Cursor cursor = db.query("items", null, selection, selectionArgs, null, null, null);
			if (cursor.moveToNext())
			{
				ret = true;
			}
			cursor.close();
			db.close();
		}
		return ret;
	}

	public static boolean isItemExist(String sectionId, String itemId, Context context)
	{
		boolean ret = false;
		String selection = "section_id" + "=?" + " and " //
				+ "item_id" + "=?";
		String[] selectionArgs = new String[] { sectionId, itemId };
		synchronized (DBOpenHelper.class)
		{
			DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
			SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

			// All columns are fetched, but only whether a row exists matters.
			Cursor cursor = db.query("items", null, selection, selectionArgs, null, null, null);
			if (cursor.moveToNext())
			{
				ret = true;
			}
			cursor.close();
			db.close();
		}
		return ret;
	}

	public static void saveItemArticleContent(String sectionId, String itemId, String content, Context context)
	{
		String selection = "section_id" + "=?" + " and " //
				+ "item_id" + "=?";
		String[] selectionArgs = new String[] { sectionId, itemId };
		ContentValues values = new ContentValues();
		values.put("article_content", content);
		synchronized (DBOpenHelper.class)
		{
			DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			db.update("items", values, selection, selectionArgs);
			db.close();
		}
	}

	public static ArrayList<Item> getItemList(String sectionId, String startItemId, int limit, Context context)
	{
		ArrayList<Item> ret = new ArrayList<Item>();

		String selection = "section_id" + "=?";
		String[] selectionArgs = new String[] { sectionId };

		// flag 1 marks items kept only because they are favourites of a removed section
		selection += " and " + "flag" + "!=1";

		if (startItemId != null)
		{
			// item_id is a text column, so it is compared as a number: "9" comes before "10".
			selection += " and " + "cast(item_id as integer)" + " < ?";
			selectionArgs = new String[] { sectionId, startItemId };
		}
		String orderBy = "time" + " desc";
		// The offset is always 0, because paging moves by startItemId. For example, limit 20 gives
		// "0,20".
		String limits = 0 + "," + limit;
		synchronized (DBOpenHelper.class)
		{
			DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
			SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

			Cursor cursor = db.query("items", null, selection, selectionArgs, null, null, orderBy, limits);
			while (cursor.moveToNext())
			{
				Item item = getItem(cursor);
				ret.add(item);
			}
			cursor.close();
			db.close();
		}
		return ret;
	}

	public static ArrayList<Item> getFavItemList(int start, int limit, Context context)
	{

		// is_fav values 1 and 3 both count as favourites here. 3 alone is what getAllToFavItemList
		// returns, and 2 is what getAllToUnFavItemList returns.
		String selection = "is_fav" + "=" + 1 + " or " //
				+ "is_fav" + "=" + 3;
		String orderBy = "fav_time" + " desc";
		// For example, start 40 and limit 20 give "40,20": skip 40 rows and return the next 20.
		String limits = new StringBuilder().append(start).append(",").append(limit).toString();

		return getFavItemList(selection, orderBy, limits, context);

	}

	public static ArrayList<Item> getAllToFavItemList(Context context)
	{
		String selection = "is_fav" + "=" + 3;
		String orderBy = "fav_time" + " desc";
		// Null limits returns every matching row.
		return getFavItemList(selection, orderBy, null, context);
	}

	public static ArrayList<Item> getAllToUnFavItemList(Context context)
	{
		String selection = "is_fav" + "=" + 2;
		String orderBy = "fav_time" + " desc";
		return getFavItemList(selection, orderBy, null, context);
	}

	/**
	 * The selection is used as raw SQL with no arguments, so it must already hold its values.
	 */
	public static ArrayList<Item> getFavItemList(String selection, String orderBy, String limits, Context context)
	{
		ArrayList<Item> ret = new ArrayList<Item>();
		synchronized (DBOpenHelper.class)
		{
			DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
			SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

			Cursor cursor = db.query("items", null, selection, null, null, null, orderBy, limits);
			while (cursor.moveToNext())
			{
				Item item = getItem(cursor);
				ret.add(item);
			}
			cursor.close();
			db.close();
		}
		return ret;
	}

	public static Item getItem(String sectionId, String itemId, Context context)
	{
		Item ret = null;
		synchronized (DBOpenHelper.class)
		{
			DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
			SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

			String selection = "section_id" + "=?" + " and " + "item_id" + "=?";
			String[] selectionArgs = new String[] { sectionId, itemId };
			Cursor cursor = db.query("items", null, selection, selectionArgs, null, null, null);
			if (cursor.moveToNext())
			{
				ret = getItem(cursor);
			}
			cursor.close();
			db.close();
		}
		return ret;
	}

	/**
	 * The cursor must include every column read here, so callers query with null columns. SQLite
	 * reads a null numeric column as 0.
	 */
	private static Item getItem(Cursor cursor)
	{
		Item item = new Item();
		item.setSectionId(cursor.getString(cursor.getColumnIndex("section_id")));
		item.setItemId(cursor.getString(cursor.getColumnIndex("item_id")));
		item.setBeingsId(cursor.getString(cursor.getColumnIndex("beings_id")));
		item.setContent(cursor.getString(cursor.getColumnIndex("content")));
		item.setImage(cursor.getString(cursor.getColumnIndex("image")));
		item.setOriginalImage(cursor.getString(cursor.getColumnIndex("original_image")));
		item.setTime(cursor.getLong(cursor.getColumnIndex("time")));
		// fav_time and article_time are text columns read as long, so stored numeric text converts
		// back and null gives 0.
		item.setFavTime(cursor.getLong(cursor.getColumnIndex("fav_time")));
		item.setAuthorName(cursor.getString(cursor.getColumnIndex("author_name")));
		item.setAuthorAvatar(cursor.getString(cursor.getColumnIndex("author_avatar")));

		int favValue = cursor.getInt(cursor.getColumnIndex("is_fav"));
		item.setFav(Tables.ItemTable.isFav(favValue));

		int readValue = cursor.getInt(cursor.getColumnIndex("is_read"));
		item.setRead(Tables.ItemTable.getBool(readValue));
		int itemTypeValue = cursor.getInt(cursor.getColumnIndex("item_type"));
		item.setItemType(ItemType.getItemType(itemTypeValue));
		int sectionTypeValue = cursor.getInt(cursor.getColumnIndex("section_type"));
		item.setSectionType(SectionType.getSectionType(sectionTypeValue));
		item.setArticleTitle(cursor.getString(cursor.getColumnIndex("article_title")));
		item.setArticleTime(cursor.getLong(cursor.getColumnIndex("article_time")));
		item.setArticleLink(cursor.getString(cursor.getColumnIndex("article_link")));
		item.setArticleAuthorName(cursor.getString(cursor.getColumnIndex("article_author_name")));
		item.setRetweetAuthorName(cursor.getString(cursor.getColumnIndex("retweet_author_name")));
		item.setRetweetContent(cursor.getString(cursor.getColumnIndex("retweet_content")));
		item.setRetweetImage(cursor.getString(cursor.getColumnIndex("retweet_image")));
		item.setRetweetOriginalImage(cursor.getString(cursor.getColumnIndex("retweet_original_image")));
		return item;
	}

	/**
	 * When no row matches, nothing changes.
	 */
	private static void updateItem(String sectionId, String itemId, ContentValues values, Context context)
	{
		String selection = "section_id" + "=?" + " and " + "item_id" + "=?";
		String[] selectionArgs = new String[] { sectionId, itemId };
		synchronized (DBOpenHelper.class)
		{
			DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			db.update("items", values, selection, selectionArgs);
			db.close();
		}
	}

	/**
	 * isFav is stored as given, for example 1, 2 or 3. The method returns true whether or not a
	 * row matched.
	 */
	public static boolean favItem(String sectionId, String itemId, int isFav, Long favTime, Context context)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put("is_fav", isFav);
		contentValues.put("fav_time", favTime);
		updateItem(sectionId, itemId, contentValues, context);
		return true;
	}

	public static boolean setItemRead(String sectionId, String itemId, boolean isRead, Context context)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put("is_read", isRead);
		updateItem(sectionId, itemId, contentValues, context);
		return true;
	}

	public static String getMaxItemId(String sectionId, Context context)
	{
		String ret = null;
		synchronized (DBOpenHelper.class)
		{
			DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
			SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

			// An aggregate always returns one row, so when nothing matches, getString gives null.
			// max works on the number, so "10" beats "9".
			String sql = "select max(" + "cast(item_id as integer)" + ") from " + "items" + " where "
					+ "section_id" + "=?" + " and " + "flag" + "!=1";
			Cursor cursor = db.rawQuery(sql, new String[] { sectionId });
			if (cursor.moveToNext())
			{
				ret = cursor.getString(0);
			}
			cursor.close();
			db.close();
		}
		return ret;

	}

	public static void removeSectionItems(String sectionId, Context context)
	{
		synchronized (DBOpenHelper.class)
		{
			DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

			// delete everything except favourites, then hide the remaining favourites from the section
			String[] whereArgs = new String[] { sectionId };
			// A row whose is_fav is null does not match NOT IN, so it is kept.
			String whereClause = "section_id" + "=?" + " and " + "is_fav"
					+ " not in(" + 1 + "," + 3 + ")";
			db.delete("items", whereClause, whereArgs);

			whereClause = "section_id" + "=?";
			ContentValues values = new ContentValues();
			values.put("flag", 1);
			// This runs after the delete, so only the kept favourites get flag 1.
			db.update("items", values, whereClause, whereArgs);
			db.close();
		}
	}

	/**
	 * Same as removeSectionItems for every section. Remaining favourites get flag 1, which hides
	 * them from getItemList and getMaxItemId, but the favourite lists still return them.
	 */
	public static void clearDB(Context context)
	{
		synchronized (DBOpenHelper.class)
		{
			String whereClause;
			DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			whereClause = "is_fav" + " not in(" + 1 + "," + 3
					+ ")";
			db.delete("items", whereClause, null);

			ContentValues values = new ContentValues();
			values.put("flag", 1);
			// A null where clause updates every row.
			db.update("items", values, null, null);
			db.close();
		}
	}
}
