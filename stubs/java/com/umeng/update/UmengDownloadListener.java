// Stand-in for the update service's UmengDownloadListener. result 0 = download failed, 1 = done.
package com.umeng.update;

public interface UmengDownloadListener {
    void OnDownloadEnd(int result);
}
