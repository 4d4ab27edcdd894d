/*
 * Reads and writes feed items in the items table for section lists, favourites and read state.
 * Each method opens a fresh DBOpenHelper, does its work and closes the database inside a lock on
 * DBOpenHelper.class, so calls from different threads in the process run one at a time. Items are
 * found by the pair of section id and item id. The flag column hides items of removed sections
 * from section lists while their favourites stay in favourite lists. The is-favourite column also
 * holds pending favourite and unfavourite states that later calls read back.
 */
package com.peldevo.mobile.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peldevo.mobile.dao.Tables.ItemTable;
import com.peldevo.mobile.model.Item;
import com.peldevo.mobile.model.ItemType;
import com.peldevo.mobile.model.SectionType;

import java.util.ArrayList;

public class ItemDao
{
	/**
	 * A null or empty list does nothing. Otherwise each item is inserted or refreshed in turn,
	 * each with its own open and close of the database.
	 */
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

		// An existing pair keeps its stored fields, including favourite and read state. Only the
		// flag is reset to normal, which makes an item of a removed section visible again, and the
		// article content is replaced when the new item has some.
		if (isItemExist(item.getSectionId(), item.getItemId(), context))
		{
			synchronized (DBOpenHelper.class)
			{
				DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
				SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

				ContentValues values = new ContentValues();
				values.put(ItemTable.FLAG, ItemTable.FLAG_NORMAL);
				if (item.getArticleContent() != null)
				{
					values.put(ItemTable.ARTICLE_CONTENT, item.getArticleContent());
				}
				String whereClause = ItemTable.SECTION_ID + "=? and "
						+ ItemTable.ITEM_ID + "=?";
				db.update(ItemTable.TABLE_NAME, values, whereClause, new String[] { item.getSectionId(), item.getItemId() });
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
				// A new row gets every field from getContentValues.
				db.insert(ItemTable.TABLE_NAME, null, cv);
				db.close();
			}

		}
	}

	private static ContentValues getContentValues(Item item)
	{
		// Fav time is not set here, so a new row has no favourite time until favItem writes one;
		// the flag starts as normal.
		ContentValues contentValues = new ContentValues();
		contentValues.put(ItemTable.SECTION_ID, item.getSectionId());
		contentValues.put(ItemTable.ITEM_ID, item.getItemId());
		contentValues.put(ItemTable.BEINGS_ID, item.getBeingsId());
		contentValues.put(ItemTable.CONTENT, item.getContent());
		contentValues.put(ItemTable.IMAGE, item.getImage());
		contentValues.put(ItemTable.ORIGINAL_IMAGE, item.getOriginalImage());
		contentValues.put(ItemTable.TIME, item.getTime());
		// Item type and section type are stored as their numeric values; getItem(Cursor) turns
		// them back into enums.
		contentValues.put(ItemTable.ITEM_TYPE, item.getItemType().getValue());
		contentValues.put(ItemTable.SECTION_TYPE, item.getSectionType().value);
		contentValues.put(ItemTable.AUTHOR_NAME, item.getAuthorName());
		contentValues.put(ItemTable.AUTHOR_AVATAR, item.getAuthorAvatar());
		contentValues.put(ItemTable.ARTICLE_TITLE, item.getArticleTitle());
		contentValues.put(ItemTable.ARTICLE_CONTENT, item.getArticleContent());
		contentValues.put(ItemTable.ARTICLE_TIME, item.getArticleTime());
		contentValues.put(ItemTable.ARTICLE_LINK, item.getArticleLink());
		contentValues.put(ItemTable.ARTICLE_AUTHOR_NAME, item.getArticleAuthorName());
		contentValues.put(ItemTable.IS_FAV, item.isFav());
		contentValues.put(ItemTable.IS_READ, item.isRead());
		contentValues.put(ItemTable.RETWEET_AUTHOR_NAME, item.getRetweetAuthorName());
		contentValues.put(ItemTable.RETWEET_CONTENT, item.getRetweetContent());
		contentValues.put(ItemTable.RETWEET_IMAGE, item.getRetweetImage());
		contentValues.put(ItemTable.RETWEET_ORIGINAL_IMAGE, item.getRetweetOriginalImage());
		contentValues.put(ItemTable.FLAG, ItemTable.FLAG_NORMAL);
		return contentValues;
	}

	/**
	 * Returns the article content of the first row matching the pair. It returns null when no row
	 * matches or when that row's content is null.
	 */
	public static String getItemArticleContent(String sectionId, String itemId, Context context)
	{
		String ret = null;
		String selection = ItemTable.SECTION_ID + "=? and " //
				+ ItemTable.ITEM_ID + "=?";
		String[] selectionArgs = new String[] { sectionId, itemId };
		String columns[] = new String[] { ItemTable.ARTICLE_CONTENT };
		synchronized (DBOpenHelper.class)
		{
			DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
			SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

			Cursor cursor = db.query(ItemTable.TABLE_NAME, columns, selection, selectionArgs, null, null, null);
			if (cursor.moveToNext())
			{
				ret = cursor.getString(cursor.getColumnIndex(ItemTable.ARTICLE_CONTENT));
			}
			cursor.close();
			db.close();
		}
		return ret;
	}

	/**
	 * True only when a matching row exists and its article content is not null. Unlike
	 * isItemExist, it ignores rows whose content has not been saved yet.
	 */
	public static boolean isArticleContentExist(String sectionId, String itemId, Context context)
	{
		boolean ret = false;
		String selection = ItemTable.SECTION_ID + "=? and " //
				+ ItemTable.ITEM_ID + "=? and " //
				+ ItemTable.ARTICLE_CONTENT + " is not null";
		String[] selectionArgs = new String[] { sectionId, itemId };
		synchronized (DBOpenHelper.class)
		{
			DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
			SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

			Cursor cursor = db.query(ItemTable.TABLE_NAME, null, selection, selectionArgs, null, null, null);
			if (cursor.moveToNext())
			{
				ret = true;
			}
			cursor.close();
			db.close();
		}
		return ret;
	}

	/**
	 * True when at least one row has this section id and item id, whatever its flag.
	 */
	public static boolean isItemExist(String sectionId, String itemId, Context context)
	{
		boolean ret = false;
		String selection = ItemTable.SECTION_ID + "=? and " //
				+ ItemTable.ITEM_ID + "=?";
		String[] selectionArgs = new String[] { sectionId, itemId };
		synchronized (DBOpenHelper.class)
		{
			DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
			SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

			Cursor cursor = db.query(ItemTable.TABLE_NAME, null, selection, selectionArgs, null, null, null);
			if (cursor.moveToNext())
			{
				ret = true;
			}
			cursor.close();
			db.close();
		}
		return ret;
	}

	/**
	 * Writes the content into every row matching the pair. When no row matches, nothing is written
	 * and no row is created.
	 */
	public static void saveItemArticleContent(String sectionId, String itemId, String content, Context context)
	{
		String selection = ItemTable.SECTION_ID + "=? and " //
				+ ItemTable.ITEM_ID + "=?";
		String[] selectionArgs = new String[] { sectionId, itemId };
		ContentValues values = new ContentValues();
		values.put(ItemTable.ARTICLE_CONTENT, content);
		synchronized (DBOpenHelper.class)
		{
			DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			db.update(ItemTable.TABLE_NAME, values, selection, selectionArgs);
			db.close();
		}
	}

	/**
	 * Returns one page of a section's items, newest time first. With a null startItemId the page
	 * starts at the top. Otherwise only items with a numeric id below startItemId are taken, e.g.
	 * startItemId "120" and limit 20 give at most 20 items with ids under 120.
	 */
	public static ArrayList<Item> getItemList(String sectionId, String startItemId, int limit, Context context)
	{
		ArrayList<Item> ret = new ArrayList<Item>();

		String selection = ItemTable.SECTION_ID + "=?";
		String[] selectionArgs = new String[] { sectionId };

		// flag 1 marks items kept only because they are favourites of a removed section
		selection += " and " + ItemTable.FLAG + "!=" + ItemTable.FLAG_SECTION_REMOVE;

		if (startItemId != null)
		{
			// item_id is a text column, so it is compared as a number: "9" comes before "10".
			selection += " and cast(" + ItemTable.ITEM_ID + " as integer) < ?";
			selectionArgs = new String[] { sectionId, startItemId };
		}
		String orderBy = ItemTable.TIME + " desc";
		// The offset is always 0; paging relies on the item id bound instead of an offset.
		String limits = 0 + "," + limit;
		synchronized (DBOpenHelper.class)
		{
			DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
			SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

			Cursor cursor = db.query(ItemTable.TABLE_NAME, null, selection, selectionArgs, null, null, orderBy, limits);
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

	/**
	 * Lists favourites and items waiting to be favourited, most recently favourited first, one
	 * page at a time. The offset skips rows: start 40 and limit 20 build "40,20", which returns
	 * rows 41 to 60. Rows of removed sections are included because the flag is not checked.
	 */
	public static ArrayList<Item> getFavItemList(int start, int limit, Context context)
	{

		String selection = ItemTable.IS_FAV + "=" + ItemTable.FAV_FLAG + " or " //
				+ ItemTable.IS_FAV + "=" + ItemTable.TO_FAV_FLAG;
		String orderBy = ItemTable.FAV_TIME + " desc";
		String limits = new StringBuilder().append(start).append(",").append(limit).toString();

		return getFavItemList(selection, orderBy, limits, context);

	}

	public static ArrayList<Item> getAllToFavItemList(Context context)
	{
		// With no limit, every row in the pending-favourite state is returned.
		String selection = ItemTable.IS_FAV + "=" + ItemTable.TO_FAV_FLAG;
		String orderBy = ItemTable.FAV_TIME + " desc";
		return getFavItemList(selection, orderBy, null, context);
	}

	public static ArrayList<Item> getAllToUnFavItemList(Context context)
	{
		// With no limit, every row in the pending-unfavourite state is returned.
		String selection = ItemTable.IS_FAV + "=" + ItemTable.TO_UNFAV_FLAG;
		String orderBy = ItemTable.FAV_TIME + " desc";
		return getFavItemList(selection, orderBy, null, context);
	}

	/**
	 * No selection arguments are passed, so selection must be complete SQL. A null limits string
	 * returns every match.
	 */
	public static ArrayList<Item> getFavItemList(String selection, String orderBy, String limits, Context context)
	{
		ArrayList<Item> ret = new ArrayList<Item>();
		synchronized (DBOpenHelper.class)
		{
			DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
			SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

			Cursor cursor = db.query(ItemTable.TABLE_NAME, null, selection, null, null, null, orderBy, limits);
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

	/**
	 * Returns the first matching row as an Item, or null when none matches. The flag is not
	 * checked, so items of removed sections are found too.
	 */
	public static Item getItem(String sectionId, String itemId, Context context)
	{
		Item ret = null;
		synchronized (DBOpenHelper.class)
		{
			DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
			SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

			String selection = ItemTable.SECTION_ID + "=? and " + ItemTable.ITEM_ID + "=?";
			String[] selectionArgs = new String[] { sectionId, itemId };
			Cursor cursor = db.query(ItemTable.TABLE_NAME, null, selection, selectionArgs, null, null, null);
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
	 * Maps the cursor's current row to an Item by looking up each column by name. It works for any
	 * query that returns all item columns, and it does not move the cursor.
	 */
	private static Item getItem(Cursor cursor)
	{
		Item item = new Item();
		item.setSectionId(cursor.getString(cursor.getColumnIndex(ItemTable.SECTION_ID)));
		item.setItemId(cursor.getString(cursor.getColumnIndex(ItemTable.ITEM_ID)));
		item.setBeingsId(cursor.getString(cursor.getColumnIndex(ItemTable.BEINGS_ID)));
		item.setContent(cursor.getString(cursor.getColumnIndex(ItemTable.CONTENT)));
		item.setImage(cursor.getString(cursor.getColumnIndex(ItemTable.IMAGE)));
		item.setOriginalImage(cursor.getString(cursor.getColumnIndex(ItemTable.ORIGINAL_IMAGE)));
		item.setTime(cursor.getLong(cursor.getColumnIndex(ItemTable.TIME)));
		item.setFavTime(cursor.getLong(cursor.getColumnIndex(ItemTable.FAV_TIME)));
		item.setAuthorName(cursor.getString(cursor.getColumnIndex(ItemTable.AUTHOR_NAME)));
		item.setAuthorAvatar(cursor.getString(cursor.getColumnIndex(ItemTable.AUTHOR_AVATAR)));

		int favValue = cursor.getInt(cursor.getColumnIndex(ItemTable.IS_FAV));
		item.setFav(ItemTable.isFav(favValue));

		int readValue = cursor.getInt(cursor.getColumnIndex(ItemTable.IS_READ));
		item.setRead(ItemTable.getBool(readValue));
		int itemTypeValue = cursor.getInt(cursor.getColumnIndex(ItemTable.ITEM_TYPE));
		item.setItemType(ItemType.getItemType(itemTypeValue));
		int sectionTypeValue = cursor.getInt(cursor.getColumnIndex(ItemTable.SECTION_TYPE));
		item.setSectionType(SectionType.getSectionType(sectionTypeValue));
		item.setArticleTitle(cursor.getString(cursor.getColumnIndex(ItemTable.ARTICLE_TITLE)));
		item.setArticleTime(cursor.getLong(cursor.getColumnIndex(ItemTable.ARTICLE_TIME)));
		item.setArticleLink(cursor.getString(cursor.getColumnIndex(ItemTable.ARTICLE_LINK)));
		item.setArticleAuthorName(cursor.getString(cursor.getColumnIndex(ItemTable.ARTICLE_AUTHOR_NAME)));
		item.setRetweetAuthorName(cursor.getString(cursor.getColumnIndex(ItemTable.RETWEET_AUTHOR_NAME)));
		item.setRetweetContent(cursor.getString(cursor.getColumnIndex(ItemTable.RETWEET_CONTENT)));
		item.setRetweetImage(cursor.getString(cursor.getColumnIndex(ItemTable.RETWEET_IMAGE)));
		item.setRetweetOriginalImage(cursor.getString(cursor.getColumnIndex(ItemTable.RETWEET_ORIGINAL_IMAGE)));
		return item;
	}

	/**
	 * Updates every row matching the pair. A missing pair changes nothing and raises no error.
	 */
	private static void updateItem(String sectionId, String itemId, ContentValues values, Context context)
	{
		String selection = ItemTable.SECTION_ID + "=? and " + ItemTable.ITEM_ID + "=?";
		String[] selectionArgs = new String[] { sectionId, itemId };
		synchronized (DBOpenHelper.class)
		{
			DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			db.update(ItemTable.TABLE_NAME, values, selection, selectionArgs);
			db.close();
		}
	}

	/**
	 * The stored is-favourite value is the state number as passed, such as a pending favourite or
	 * unfavourite state, and is stored with its time. Returns true whether or not a row changed.
	 */
	public static boolean favItem(String sectionId, String itemId, int isFav, Long favTime, Context context)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put(ItemTable.IS_FAV, isFav);
		contentValues.put(ItemTable.FAV_TIME, favTime);
		updateItem(sectionId, itemId, contentValues, context);
		return true;
	}

	/**
	 * Returns true whether or not a row matched.
	 */
	public static boolean setItemRead(String sectionId, String itemId, boolean isRead, Context context)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put(ItemTable.IS_READ, isRead);
		updateItem(sectionId, itemId, contentValues, context);
		return true;
	}

	/**
	 * Returns the highest numeric item id among the section's visible rows as a string, e.g.
	 * "120", or null when the section has none.
	 */
	public static String getMaxItemId(String sectionId, Context context)
	{
		String ret = null;
		synchronized (DBOpenHelper.class)
		{
			DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
			SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

			// An aggregate always returns one row, so when nothing matches, getString gives null.
			// max works on the number, so "10" beats "9".
			String sql = "select max(cast(" + ItemTable.ITEM_ID + " as integer)) from " + ItemTable.TABLE_NAME + " where "
					+ ItemTable.SECTION_ID + "=? and " + ItemTable.FLAG + "!=" + ItemTable.FLAG_SECTION_REMOVE;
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
			String whereClause = ItemTable.SECTION_ID + "=? and " + ItemTable.IS_FAV
					+ " not in(" + ItemTable.FAV_FLAG + "," + ItemTable.TO_FAV_FLAG + ")";
			// Deletion runs first, so the following update flags only surviving favourites. For
			// example, a section with five items, two of them favourites, is left with those two
			// rows, now flagged as removed.
			db.delete(ItemTable.TABLE_NAME, whereClause, whereArgs);

			whereClause = ItemTable.SECTION_ID + "=?";
			ContentValues values = new ContentValues();
			values.put(ItemTable.FLAG, ItemTable.FLAG_SECTION_REMOVE);
			db.update(ItemTable.TABLE_NAME, values, whereClause, whereArgs);
			db.close();
		}
	}

	/**
	 * Applies the section-removal steps to all sections at once. Every non-favourite row is
	 * deleted, and each remaining row is flagged as removed. After this, getItemList returns
	 * nothing, while favourite lists still show the kept items.
	 */
	public static void clearDB(Context context)
	{
		synchronized (DBOpenHelper.class)
		{
			String whereClause;
			DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			whereClause = ItemTable.IS_FAV + " not in(" + ItemTable.FAV_FLAG + "," + ItemTable.TO_FAV_FLAG
					+ ")";
			db.delete(ItemTable.TABLE_NAME, whereClause, null);

			ContentValues values = new ContentValues();
			values.put(ItemTable.FLAG, ItemTable.FLAG_SECTION_REMOVE);
			// A null where clause updates every row left in the table.
			db.update(ItemTable.TABLE_NAME, values, null, null);
			db.close();
		}
	}
}
