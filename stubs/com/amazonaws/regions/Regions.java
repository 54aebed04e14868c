// Stand-in for com.amazonaws.regions.Regions (AWS Android SDK, not on Maven Central): the one region
// the app names.
package com.amazonaws.regions;

public enum Regions {
    US_EAST_1
}
