// Stand-in for the AWS Mobile SDK (com.amazonaws.auth.CognitoCredentialsProvider). It fetches no
// credentials: it only keeps the identity pool and region the client was set up with.
package com.amazonaws.auth;

import com.amazonaws.regions.Regions;

public class CognitoCredentialsProvider {
    private final String identityPoolId;
    private final Regions region;

    public CognitoCredentialsProvider(String identityPoolId, Regions region) {
        if (identityPoolId == null || identityPoolId.trim().isEmpty()) {
            throw new IllegalArgumentException("No identity pool id");
        }
        this.identityPoolId = identityPoolId;
        this.region = region;
    }

    public String getIdentityPoolId() {
        return identityPoolId;
    }

    public Regions getRegion() {
        return region;
    }
}
