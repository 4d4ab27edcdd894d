/*
 * Connects the feed server's JSON endpoints to the local item store. The list loaders fetch a page
 * over HTTP, parse it into Item objects, write them through ItemDao and then read the page back
 * from the database, so callers get what the store holds rather than the raw parse. Article bodies
 * are read from the store first and fetched only on a miss. Favourites are marked locally before
 * any request goes out. Posting and forwarding build their query strings by hand and count a
 * response as success only when its JSON "result" field is true. All methods are static and share
 * no fields; preferences, device data and page sizes come from Config.
 */
package com.peldevo.mobile.service;

import android.content.Context;
import android.util.Log;

import com.peldevo.imageloader.ImageCache;
import com.peldevo.imageloader.ImageLoader;
import com.peldevo.mobile.Config;
import com.peldevo.mobile.XGException;
import com.peldevo.mobile.activity.NetworkMonitor;
import com.peldevo.mobile.dao.ItemDao;
import com.peldevo.mobile.dao.Tables.ItemTable;
import com.peldevo.mobile.model.Item;
import com.peldevo.mobile.model.ItemType;
import com.peldevo.mobile.model.Section;
import com.peldevo.mobile.model.SectionType;
import com.peldevo.mobile.util.HttpClient;
import com.peldevo.mobile.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemService {
	
	public static final int LOAD_SUCCESS = 0;
	public static final int LOAD_FAIL = 1;
	
	/**
	 * Joins the social section id of each type into a comma list and uploads the image as the
	 * "picture" part. Returns true only when the response JSON has result true. Malformed JSON is
	 * logged and gives false, while an XGException from the upload propagates to the caller.
	 */
	public static boolean postStatus(List<SectionType> sectionTypeList, String status,
			byte[] image, Context context) throws XGException {
		SectionManager sm = SectionManager.getInstance(context);
		String idlist = "";
		for (SectionType sectionType : sectionTypeList) {
			String sectionId = sm.getSocialSectionIdByType(sectionType);
			idlist += sectionId + ",";
		}
		// For example, ids "3" and "5" give "3,5," and the trailing comma is cut to "3,5". An
		// empty type list leaves the string empty and skips the cut, since substring would
		// otherwise be given -1 and throw.
		if (idlist.length() > 0) {
			idlist = idlist.substring(0, idlist.length()-1);
		}
		
		String url = "http://api.feedreader.example/i/statuses/update.json"
				+"?key=YOUR_API_KEY&devicetype=4"
				+"&idlist="+idlist+"&status="+StringUtils.encodeURL(status);
		String udid = Config.getDeviceId(context);
		int version = Config.getCurrentVersionCode(context);
		url += "&udid="+udid;
		url += "&version="+version;
		String responseStr = HttpClient.upload(url, "picture", image, "pic.png", "image/png");
		try {
			JSONObject jsonObj = new JSONObject(responseStr);
			boolean result = jsonObj.getBoolean("result");
			if (result) {
				return true;
			}
		} catch (JSONException e) {
			Log.e(null, "Post Status Error!", e);
		}
		return false;
	}
	
	/**
	 * Forwards an existing item with a comment and handles the result the same way as postStatus.
	 * BEINGS items are posted under the id from SectionManager.getXGSectionId instead of the
	 * item's own section id.
	 */
	public static boolean forwardStatus(Item item, String status, Context context) throws XGException {
		String sectionId = item.getSectionId();
		if (item.getSectionType() == SectionType.BEINGS) {
			sectionId = SectionManager.getInstance(context).getXGSectionId();
		}

		String url = "http://api.feedreader.example/i/statuses/forward.json"
				+"?key=YOUR_API_KEY&devicetype=4"
				+"&sectionid="+sectionId+"&sectiontype="+item.getSectionType().value
				+"&status_id="+item.getItemId()
				+"&status="+StringUtils.encodeURL(status);
		String responseStr = HttpClient.doRequestResponseStr(url, null, context);
		try {
			JSONObject jsonObj = new JSONObject(responseStr);
			boolean result = jsonObj.getBoolean("result");
			if (result) {
				return true;
			}
		} catch (JSONException e) {
			Log.e(null, "Post Status Error!", e);
		}
		return false;
	}
	
	/**
	 * Non-weibo types are never selected. For weibo types an unset preference counts as selected,
	 * because the default passed is true.
	 */
	public static boolean isWeiboSelected(SectionType sectionType, Context context) {
		if (!sectionType.isWeibo()) return false;
		return Config.getBoolPreference(sectionType.name, true, context);
	}
	
	/**
	 * All four weibo flags are cleared first, so any type missing from the list ends up false.
	 * Each weibo type in the list is then set true, and non-weibo entries are ignored.
	 */
	public static void saveSelectedWeibo(List<SectionType> sectionTypeList, Context context) {
		Config.saveBoolPreference(SectionType.PELDEVO.name, false, context);
		Config.saveBoolPreference(SectionType.QQ.name, false, context);
		Config.saveBoolPreference(SectionType.SINA.name, false, context);
		Config.saveBoolPreference(SectionType.SOHU.name, false, context);
		for (SectionType sectionType : sectionTypeList) {
			if (sectionType.isWeibo()) {
				Config.saveBoolPreference(sectionType.name, true, context);
			}
		}
		
	}
	
	/**
	 * Returns the stored body when there is one. Otherwise it fetches and parses the body and
	 * writes the result back, so the next call is served from the store. It differs from
	 * getItemArticleContent only in that save.
	 */
	public static String getItemArticleContentAndAutoSaving(String sectionId,
			String itemId, Context context) throws XGException {
		String articleContent = ItemDao.getItemArticleContent(sectionId, itemId, context);
		if (articleContent == null) {
			String url = "http://api.feedreader.example/i/status/update.json"
					+"?key=YOUR_API_KEY&devicetype=4"
					+"&statusid="+itemId
					+"&sectionid="+sectionId;
			String responseStr = HttpClient.doRequestResponseStr(url, null, context);
			articleContent = parseArticleContent(responseStr);
			ItemDao.saveItemArticleContent(sectionId, itemId, articleContent, context);
		}
		return articleContent;
	}
	
	/**
	 * Uses the same store-then-network lookup as above, but a fetched body is never stored.
	 */
	public static String getItemArticleContent(String sectionId, String itemId, Context context) throws XGException {
		String articleContent = ItemDao.getItemArticleContent(sectionId, itemId, context);
		if (articleContent == null) {
			String url = "http://api.feedreader.example/i/status/update.json"
					+"?key=YOUR_API_KEY&devicetype=4"
					+"&statusid="+itemId
					+"&sectionid="+sectionId;
			String responseStr = HttpClient.doRequestResponseStr(url, null, context);
			articleContent = parseArticleContent(responseStr);
		}
		return articleContent;
	}
	
	/**
	 * Returns null for a null response or the literal text "null". Only the first array element is
	 * read. Its linkcontent.content wins, and only when that is absent is the linkcontent.content
	 * of a non-empty retweeted_status used. An empty array or any JSON error is logged, and the
	 * method returns whatever was found before it, often null.
	 */
	private static String parseArticleContent(String responseStr) {
		String articleContent = null;
		// parse JSON
		if (responseStr != null && !responseStr.equals("null")) {
			try {
				JSONArray itemsJson = new JSONArray(responseStr);
				for (int i = 0; i < 1; i++) {
					JSONObject itemJson = itemsJson.getJSONObject(i);
					if (!itemJson.isNull("linkcontent")) {
						JSONObject linkContentJson = itemJson.getJSONObject("linkcontent");
						articleContent = StringUtils.getJsonString(linkContentJson, "content");
					}
					
					if (articleContent == null
							&& !itemJson.isNull("retweeted_status")
							&& StringUtils.getJsonString(itemJson, "retweeted_status").length() > 0) {
						JSONObject reTwitStatusJson = itemJson.getJSONObject("retweeted_status");
						if (!reTwitStatusJson.isNull("linkcontent")) {
							JSONObject linkContentJson = reTwitStatusJson.getJSONObject("linkcontent");
							articleContent = StringUtils.getJsonString(linkContentJson, "content");
						}
					}
				}
			} catch (JSONException e) {
				Log.e(null, "Parse Article Content Error!", e);
			}
		}
		return articleContent;
	}
	
	/**
	 * Reads up to the configured download size from the store. Only when the store holds nothing
	 * for the section does loadNew go to the network, with no id bound.
	 */
	public static ArrayList<Item> loadFirstFromDB(Section section, Context context) throws XGException {
		int downloadSize = Config.getDownloadSize(context);
		// query from DB
		ArrayList<Item> itemList = ItemDao.getItemList(section.getSectionId(), null, downloadSize, context);
		if (itemList == null || itemList.isEmpty()) {
			itemList = loadNew(section, null, context);
		}
		return itemList;
	}
	
	/**
	 * Fetches the newest page without id bounds, stores it and starts an asynchronous cover
	 * refresh. It then returns the section as re-read from the store rather than the parsed list.
	 */
	public static ArrayList<Item> loadFirstFromNet(Section section, Context context) throws XGException {
		int downloadSize = Config.getDownloadSize(context);
		ArrayList<Item> itemList;
		itemList = getItemList(section, null, null, downloadSize, context);
		ItemDao.replaceItemList(itemList, context);
		SectionManager.getInstance(context).asyncRefreshSectionCover(section.getSectionId(), section.getType());
		return ItemDao.getItemList(section.getSectionId(), null, downloadSize, context);
	}
	
	/**
	 * Goes to the network first only when a connection exists and the section reports new items,
	 * and falls back to the store if that fetch throws. Otherwise the store is used, and an empty
	 * store forces a network load whose XGException is not caught.
	 */
	public static ArrayList<Item> loadFirst(Section section, Context context) throws XGException {
		int downloadSize = Config.getDownloadSize(context);
		ArrayList<Item> itemList;
		
		if (NetworkMonitor.getNetworkType(context) != NetworkMonitor.INVALID_NETWORK
				&& section.getNewItemNum() > 0) {
			try {
				itemList = loadFirstFromNet(section, context);
			} catch (XGException e) {
				itemList = ItemDao.getItemList(section.getSectionId(), null, downloadSize, context);
			}
		} else {
			itemList = ItemDao.getItemList(section.getSectionId(), null, downloadSize, context);
			if (itemList == null || itemList.isEmpty()) {
				itemList = loadFirstFromNet(section, context);
			}
		}
		return itemList;
	}
	
	/**
	 * maxItemId is passed in the sinceId position, so it goes out as the sinceid query parameter.
	 * The page size is Config.LIST_SIZE, not the configured download size.
	 */
	public static ArrayList<Item> loadNew(Section section, String maxItemId, Context context) throws XGException {
		int downloadSize = Config.LIST_SIZE;
		ArrayList<Item> itemList = getItemList(section, null, maxItemId, downloadSize, context);
		ItemDao.replaceItemList(itemList, context);
		SectionManager.getInstance(context).asyncRefreshSectionCover(section.getSectionId(), section.getType());
		return ItemDao.getItemList(section.getSectionId(), null, downloadSize, context);
	}
	
	/**
	 * updateNetworkType re-checks connectivity, and no request is made when it reports no network.
	 * Online, minItemId is sent as maxid and the results are stored. Either way the returned list
	 * is read from the store with minItemId as its bound.
	 */
	public static ArrayList<Item> loadMore(Section section, String minItemId, Context context) throws XGException {
		int downloadSize = Config.LIST_SIZE;
		ArrayList<Item> itemList;
		// update network type
		if (NetworkMonitor.updateNetworkType(context) == NetworkMonitor.INVALID_NETWORK) {
			ItemDao.getItemList(section.getSectionId(), minItemId, downloadSize, context);
		} else {
			itemList = getItemList(section, minItemId, null, downloadSize, context);
			ItemDao.replaceItemList(itemList, context);
		}
		return ItemDao.getItemList(section.getSectionId(), minItemId, downloadSize, context);
	}
	
	public static String getMaxItemId(String sectionId, Context context) {
		return ItemDao.getMaxItemId(sectionId, context);
	}
	
	/**
	 * Fetches a page for a section id alone, without sectiontype. Every parsed item is tagged
	 * BEINGS, and nothing is stored.
	 */
	public static ArrayList<Item> downloadSection(String sectionId, Context context) throws XGException {
		int downloadSize = Config.getDownloadSize(context);
		String url = "http://api.feedreader.example/i/status/get.json"
                + "?key=YOUR_API_KEY&devicetype=4"
				+ "&sectionid=" + sectionId + "&count=" + downloadSize;
		String responseStr = HttpClient.doRequestResponseStr(url, null, context);
		return parseItemList(responseStr, sectionId, SectionType.BEINGS);
	}
	
	/**
	 * Builds the list query. When both ids are given only maxid is sent, and a null count leaves
	 * count out of the query.
	 */
	private static ArrayList<Item> getItemList(Section section, String maxId, String sinceId, Integer count, Context context) throws XGException {
		String url = "http://api.feedreader.example/i/status/get.json"
		        + "?key=YOUR_API_KEY&devicetype=4"
		        + "&sectionid=" + section.getSectionId()
				+ "&sectiontype=" + section.getType().value;
		if (maxId != null) {
			url += "&maxid="+maxId;
		} else if (sinceId != null) {
			url += "&sinceid="+sinceId;
		}
		if (count != null) {
			url += "&count="+count;
		}
		String responseStr = HttpClient.doRequestResponseStr(url, null, context);
		return parseItemList(responseStr, section.getSectionId(), section.getType());
	}
	
	/**
	 * Turns a JSON array into Items stamped with the given section. A fixed error string or "[]"
	 * yields an empty list. The catch sits outside the loop, so a JSON error keeps the items
	 * parsed before it and drops that element and all later ones. Every element must have an int
	 * "time" and an "image" object, or parsing stops there.
	 */
	private static ArrayList<Item> parseItemList(String responseStr, String sectionId, SectionType sectionType) {
		ArrayList<Item> itemList = new ArrayList<Item>();
		// parse JSON
		try {
			if ("\"用户名或者密码错误\"".equals(responseStr) || "[]".equals(responseStr)) {
				return itemList;
			}
			
			JSONArray itemsJson = new JSONArray(responseStr);
			for (int i = 0; i < itemsJson.length(); i++) {
				JSONObject itemJson = itemsJson.getJSONObject(i);
				Item item = new Item();
				item.setSectionId(sectionId);
				item.setSectionType(sectionType);
				// time
				item.setTime(itemJson.getInt("time"));
				// id
				String id = StringUtils.getJsonString(itemJson, "id");
				item.setItemId(id);
				
				// description
				String content = StringUtils.getJsonString(itemJson, "description");
				item.setContent(content);
				
				// source
				String source = StringUtils.getJsonString(itemJson, "source");
				// linkcontent
				if (!itemJson.isNull("linkcontent")) {
					JSONObject linkContentJson = itemJson.getJSONObject("linkcontent");
					if (!linkContentJson.isNull("title")) {
						item.setArticleTitle(StringUtils.getJsonString(linkContentJson, "title"));
						item.setArticleLink(StringUtils.getJsonString(linkContentJson, "originalurl"));
						if ("1".equals(source)) {
							item.setItemType(ItemType.ARTICLE);
						} else {
							item.setItemType(ItemType.TWEET_LINK);
							// When source is "42", the description is replaced by a fixed text.
							if ("42".equals(source)) {
								item.setContent("推荐文章给大家:");
							}
						}
					} else {
						item.setItemType(ItemType.TWEET);
					}
				} else {
					item.setItemType(ItemType.TWEET);
				}

				// image
				JSONObject subJson = itemJson.getJSONObject("image");
				String imageUrl = StringUtils.getJsonString(subJson, "url");
				String originalImage = StringUtils.getJsonString(subJson, "originalurl");
				// QQ sizes are derived from the original URL and override the url field. For
				// example, an originalurl of "abc" gives image "abc/120" and original "abc/460".
				if (sectionType == SectionType.QQ && originalImage != null) {
					imageUrl = originalImage + "/120";
					originalImage += "/460";
				}
				item.setImage(imageUrl);
				item.setOriginalImage(originalImage);
				
				// user
				if (!itemJson.isNull("user")) {
					JSONObject userJson = itemJson.getJSONObject("user");
					item.setAuthorName(StringUtils.getJsonString(userJson, "username"));
					
					String avatar = StringUtils.getJsonString(userJson, "avatar");
					// QQ avatars get a "/50" suffix, so "abc" becomes "abc/50".
					if (sectionType == SectionType.QQ && avatar != null) {
						avatar += "/50";
					}
					item.setAuthorAvatar(avatar);
				}
				
				// retweeted_status
				if (!itemJson.isNull("retweeted_status")
						&& itemJson.getString("retweeted_status").length() != 0) {
					JSONObject retweetedStatusJson = itemJson.getJSONObject("retweeted_status");
					processRetweetStatus(item ,retweetedStatusJson, sectionType);
				}
				
				// add to list
				if (item.getItemType() == ItemType.ARTICLE) {
					item.setRead(false);
				} else {
					item.setRead(true);
				}
				itemList.add(item);
			}
		} catch (JSONException e) {
			Log.e(null, "Parse Status List Error!", e);
		}
		return itemList;
	}
	
	/**
	 * Copies the retweet's author, images and text onto the parent item. The "image" object is
	 * required, so if it is absent the exception reaches parseItemList's catch. Runs of whitespace
	 * in the text collapse to one space, so "a\n  b" becomes "a b". The retweet's link title is
	 * used only when the item has none, and the item then becomes TWEET_LINK even if it was a
	 * plain TWEET.
	 */
	private static void processRetweetStatus(Item item, JSONObject retweetStatusJson, SectionType sectionType) throws JSONException {
		if (!retweetStatusJson.isNull("user")) {
			JSONObject userJson = retweetStatusJson.getJSONObject("user");
			item.setRetweetAuthorName(StringUtils.getJsonString(userJson, "username"));
		}
		JSONObject imageJson = retweetStatusJson.getJSONObject("image");
		String imageUrl = StringUtils.getJsonString(imageJson, "url");
		String originalImageUrl = StringUtils.getJsonString(imageJson, "originalurl");
		if (sectionType == SectionType.QQ && originalImageUrl != null) {
			imageUrl = originalImageUrl + "/120";
			originalImageUrl += "/460";
		}
		item.setRetweetImage(imageUrl);
		item.setRetweetOriginalImage(originalImageUrl);
		String content = StringUtils.getJsonString(retweetStatusJson, "description");
		if (content != null) {
			content = content.replaceAll("\\s+", " ");
		}
		item.setRetweetContent(content);
		if (item.getArticleTitle() == null && !retweetStatusJson.isNull("linkcontent")) {
			JSONObject linkContentJson = retweetStatusJson.getJSONObject("linkcontent");
			if (!linkContentJson.isNull("title")) {
				item.setArticleTitle(StringUtils.getJsonString(linkContentJson, "title"));
				item.setArticleLink(StringUtils.getJsonString(linkContentJson, "originalurl"));
				item.setItemType(ItemType.TWEET_LINK);
			}
		}
	}
	
	/**
	 * Marks the item TO_FAV_FLAG with the current time in the store, then calls the server on the
	 * calling thread. Network errors are only logged, so the result is always true.
	 */
	public static boolean favItem(String sectionId, String itemId, Context context) {
		Long favTime = System.currentTimeMillis();
		ItemDao.favItem(sectionId, itemId, ItemTable.TO_FAV_FLAG, favTime, context);
		favItemToNet(sectionId, itemId, context);
		return true;
	}

	/**
	 * Only marks the item TO_UNFAV_FLAG with a null time in the store; no request is sent.
	 */
	public static boolean unFavItem(String sectionId, String itemId, Context context) {
		Long favTime = null;
		ItemDao.favItem(sectionId, itemId, ItemTable.TO_UNFAV_FLAG, favTime, context);
		return true;
	}
	
	/**
	 * The write runs on a new thread, so the caller gets no result or error, and several calls
	 * have no guaranteed order.
	 */
	public static void setItemReadWithThread(final String sectionId,
			final String itemId, final boolean isRead, final Context context) {
		new Thread() {
			public void run() {
				ItemDao.setItemRead(sectionId, itemId, isRead, context);
			}
		}.start();
	}
	
	/**
	 * Errors are only logged and the method always returns true, so callers cannot tell whether
	 * the server was reached.
	 */
	public static boolean favItemToNet(String sectionId, String itemId, Context context) {
		String url = "http://api.feedreader.example/i/reader/favdestory.json"
		    + "?key=YOUR_API_KEY&devicetype=4"
			+ "&sectionid=" + sectionId 
			+ "&item=" + itemId;
		try {
			HttpClient.doRequestResponseStr(url, null, context);
		} catch (XGException e) {
			Log.e(null, "FavItemToNet Error!", e);
		}
		return true;
	}
	
	/**
	 * Returns favourites from start in pages of Config.LIST_SIZE.
	 */
	public static ArrayList<Item> getFavItemList(int start, Context context) {
		int size = Config.LIST_SIZE;
		return ItemDao.getFavItemList(start, size, context);
	}
	
	/**
	 * Returns null when the item is not stored. For TWEET_LINK and ARTICLE items it loads the
	 * body, from the store first and saving a fetched one, and points image URLs at cached files.
	 */
	public static Item getItem(String sectionId, String itemId, Context context) throws XGException {
		Item item = ItemDao.getItem(sectionId, itemId, context);
		if (item == null) return null;
		if (item.getItemType() == ItemType.TWEET_LINK
				|| item.getItemType() == ItemType.ARTICLE) {
			String articleContent = ItemService.getItemArticleContentAndAutoSaving(sectionId, itemId, context);

			// replace image urls with cached local files
			ArrayList<String> imageUrlArrayList = StringUtils.getImageList(articleContent);
			ImageLoader.initialize(context);
			ImageCache imageCache = ImageLoader.getImageCache();
			// Each image URL already in the disk cache is replaced by its file name; URLs that are
			// not cached keep their network address.
			for (String imageUrl : imageUrlArrayList) {
				String fileNameInDisk = imageCache.getFileNameInDisk(imageUrl);
				if (fileNameInDisk != null) {
					articleContent = articleContent.replace(imageUrl, fileNameInDisk);
				}
			}
			item.setArticleContent(articleContent);
		}
		return item;
	}

    /**
     * Synchronized on the ItemService class, which serialises only the calls that go through this
     * method. The loaders above call ItemDao.replaceItemList directly and do not take this lock.
     */
    public static synchronized void replaceItemList(ArrayList<Item> itemList, Context context) {
		ItemDao.replaceItemList(itemList, context);
	}
}
