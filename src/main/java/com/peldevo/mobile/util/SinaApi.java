package com.peldevo.mobile.util;

import org.scribe.builder.api.SinaWeiboApi;

/**
 * OAuth 1.0a endpoints for OAuthBrwoser, handed on unchanged to scribe's SinaWeiboApi.
 */
public class SinaApi extends SinaWeiboApi {
}
