/*
 * Holds the service endpoint URLs as string constants. Each already carries its fixed query
 * parameters, and those ending in an open parameter such as u=, beings_id=, sectionid= or
 * statusid= expect the value to be appended directly.
 */
package com.peldevo.mobile;

public class APIConstant {

    public static final String API_IMAGE_THUMBNAIL = "http://res.feedapp.example/getSmartThumbImg.php?u=";

    public static final String API_SECTIONS_LIST_VERSION = "http://api.feedapp.example/feed/feedversion?key=YOUR_API_KEY";

    /**
     * The fixed devicetype=4 parameter appears on every endpoint here except the thumbnail,
     * version and cover URLs.
     */
    public static final String API_SECTIONS_LIST = "http://api.feedapp.example/i/section/showall.json?key=YOUR_API_KEY&devicetype=4";

    public static final String API_SECTION_ADD = "http://api.feedapp.example/i/section/add.json?key=YOUR_API_KEY&devicetype=4";

    public static final String API_SECTION_DEFAULT = "http://api.feedapp.example/i/section/public.json?key=YOUR_API_KEY&devicetype=4";

    public static final String API_SECTION_COVER = "http://api.feedapp.example/statuses/sectiontitle?key=YOUR_API_KEY&beings_id=";

    public static final String API_SECTION_SEARCH = "http://api.feedapp.example/i/section/search.json?key=YOUR_API_KEY&devicetype=4";

    /**
     * Ends in sectionid=, so a section id concatenated onto it completes the query;
     * API_ARTICLE_CONTENT does the same with statusid=.
     */
    public static final String API_SECTION_ITEM = "http://api.feedapp.example/i/status/get.json?key=YOUR_API_KEY&devicetype=4&sectionid=";

    public static final String API_ARTICLE_CONTENT = "http://api.feedapp.example/i/status/update.json?key=YOUR_API_KEY&devicetype=4&statusid=";

    public static final String API_COMMENT_LIST = "http://api.feedapp.example/i/statuses/comments.json?key=YOUR_API_KEY&devicetype=4";

    public static final String API_COMMENT_SUBMIT = "http://api.feedapp.example/i/statuses/comment.json?key=YOUR_API_KEY&devicetype=4";

    public static final String API_STATUS_POST = "http://api.feedapp.example/i/statuses/update.json?key=YOUR_API_KEY&devicetype=4";

    public static final String API_ITEM_FAV = "http://api.feedapp.example/i/reader/favdestory.json?key=YOUR_API_KEY&devicetype=4";

    public static final String API_USER_INFO = "http://api.feedapp.example/i/section/login.json?key=YOUR_API_KEY&devicetype=4";

    public static final String API_STATUS_FORWARD = "http://api.feedapp.example/i/statuses/forward.json?key=YOUR_API_KEY&devicetype=4";

}
