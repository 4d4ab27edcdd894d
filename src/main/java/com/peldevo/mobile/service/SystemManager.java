/*
 * Clears cached data: ImageLoader is initialized with the context before its cache is cleared,
 * then the item database is emptied.
 */
package com.peldevo.mobile.service;

import android.content.Context;

import com.peldevo.imageloader.ImageLoader;
import com.peldevo.mobile.dao.ItemDao;

public class SystemManager {
	public static void clearCache(Context context){
		ImageLoader.initialize(context);
		ImageLoader.clearCache();
		ItemDao.clearDB(context);
	}
}
