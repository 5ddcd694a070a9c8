// Stand-in for the update service's UmengUpdateListener. Status 0 = update available, 1 = no
// update, 2 = no Wi-Fi, 3 = timed out.
package com.umeng.update;

public interface UmengUpdateListener {
    void onUpdateReturned(int status, UpdateResponse response);
}
