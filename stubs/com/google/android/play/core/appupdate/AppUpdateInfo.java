// Stand-in for Play's in-app update (not served): what the store reported.
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {

    private final int availability;

    AppUpdateInfo(int availability) {
        this.availability = availability;
    }

    public int updateAvailability() {
        return availability;
    }
}
