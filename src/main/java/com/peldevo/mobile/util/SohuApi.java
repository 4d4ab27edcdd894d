package com.peldevo.mobile.util;

import org.scribe.builder.api.SohuWeiboApi;

/**
 * OAuth 1.0a endpoints for OAuthBrwoser, handed on unchanged to scribe's SohuWeiboApi.
 */
public class SohuApi extends SohuWeiboApi {
}
