/*
 * Credential provider that OssTestUploader hands to OSSClient; it keeps the token URL given at
 * construction and answers token requests through getFederationToken.
 */
package com.obvifen.oss;

import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;

public class TokenUrlCredentialProvider extends OSSFederationCredentialProvider {
    private String tokenUrl;
    public TokenUrlCredentialProvider(String url) {
        tokenUrl = url;
    }

    @Override
    public OSSFederationToken getFederationToken() {
        return null;
    }
}
