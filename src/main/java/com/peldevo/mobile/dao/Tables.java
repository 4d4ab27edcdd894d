/*
 * Column names and flag values for the sections and items tables, grouped by table in nested
 * classes, so that DAO code builds its values, where clauses and sort orders from one set of
 * names. ItemTable also has two helpers that turn stored int flags into booleans.
 */
package com.peldevo.mobile.dao;

public class Tables {
	/**
	 * In SectionDao, SECTION_ID together with SECTION_TYPE picks out one row.
	 */
	public static final class SectionTable {
		public static final String TABLE_NAME = "sections";

		public static final String SECTION_ID = "section_id";
		public static final String TITLE = "title";
		public static final String DESC = "desc";
		public static final String IMAGE = "image";
		public static final String NEW_ITEM_NUM = "new_item_num";
		public static final String SECTION_TYPE = "section_type";
		public static final String LOGIN_USER_NAME = "login_user_name";
		public static final String LOGIN_PASSWORD = "login_password";
		
		public static final String NUMBER = "number"; //顺序号
		public static final String SYNC_FLAG = "sync_flag"; //默认为0
		/**
		 * SectionDao writes this value on every insert and filters on it when reading. Rows with
		 * any other sync value are kept but are not listed.
		 */
		public static final int FLAG_NORMAL = 0;
	}

	public static final class ItemTable{
		public static final String TABLE_NAME = "items";
		
		public static final String ID = "id";
		
		public static final String ITEM_ID = "item_id";
		public static final String SECTION_ID = "section_id";
		public static final String BEINGS_ID = "beings_id";
		public static final String CONTENT = "content";
		public static final String IMAGE = "image";
		public static final String ORIGINAL_IMAGE = "original_image";
		public static final String TIME = "time";
		
		public static final String AUTHOR_NAME = "author_name";
		public static final String AUTHOR_AVATAR = "author_avatar";
		
		public static final String IS_FAV = "is_fav";
		/**
		 * The int form of a boolean column, read back through getBool.
		 */
		public static final int FALSE_FLAG = 0;
		public static final int TRUE_FLAG = 1;
		
		/**
		 * IS_FAV holds one of these four values; isFav treats each of the two TO_ states as the
		 * state it is moving to.
		 */
		public static final int UNFAV_FLAG = 0; //不为收藏
		public static final int FAV_FLAG = 1; //是收藏
		public static final int TO_UNFAV_FLAG = 2; //临时变为不收藏
		public static final int TO_FAV_FLAG = 3; //临时变为收藏
		
		public static final String ITEM_TYPE = "item_type";
		
		public static final String ARTICLE_TITLE = "article_title";
		public static final String ARTICLE_CONTENT = "article_content";
		public static final String ARTICLE_AUTHOR_NAME = "article_author_name";
		public static final String ARTICLE_TIME = "article_time";
		public static final String ARTICLE_LINK = "article_link";
		
		public static final String IS_READ = "is_read";
		
		public static final String FAV_TIME = "fav_time";
		
		public static final String RETWEET_CONTENT = "retweet_content";
		public static final String RETWEET_AUTHOR_NAME = "retweet_author_name";
		public static final String RETWEET_IMAGE = "retweet_image";
		public static final String RETWEET_ORIGINAL_IMAGE = "retweet_original_image";
		
		public static final String SECTION_TYPE = "section_type";
		
		//正在删除时为1
		public static final String FLAG = "flag";
		public static final int FLAG_NORMAL = 0;
		public static final int FLAG_SECTION_REMOVE = 1; //当前栏目正在删除

		/**
		 * Counts FAV_FLAG and TO_FAV_FLAG as favourite: 3 gives true, 2 gives false, and any
		 * unlisted value gives false.
		 */
		public static boolean isFav(int fav) {
			return fav == FAV_FLAG || fav == TO_FAV_FLAG;
		}
		
		/**
		 * Only 1 gives true; 0 and any other value, for example 2, give false.
		 */
		public static boolean getBool(int bo) {
			return bo == TRUE_FLAG ? true : false; //FALSE_FLAG or else
		}
	}
}
