// Stand-in for com.amazonaws.auth.CognitoCachingCredentialsProvider (AWS Android SDK, not on Maven
// Central): holds the arguments only; it fetches no credentials and touches no network.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {
    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
    }
}
