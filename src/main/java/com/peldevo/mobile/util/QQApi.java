package com.peldevo.mobile.util;

import org.scribe.builder.api.QWeiboApi;

/**
 * OAuth 1.0a endpoints for OAuthBrwoser, handed on unchanged to scribe's QWeiboApi.
 */
public class QQApi extends QWeiboApi {
}
