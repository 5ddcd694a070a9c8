/*
 * Keeps one process-wide BMapManager, built lazily by initBMapService on top of the setup
 * CommonApplication does, so every map and location screen reuses the same instance.
 */
package com.zenrivex.jobhub;

import com.baidu.mapapi.BMapManager;

import me.imid.common.data.CommonApplication;

/**
 * The application: sets up AppData (through CommonApplication) and holds the map manager that the
 * map and location screens share.
 */
public class JobhubApplication extends CommonApplication {

    /**
     * Stays null until initBMapService has run, and getBMapManager returns null before that.
     */
    private BMapManager mBMapManager;

    public BMapManager getBMapManager() {
        return mBMapManager;
    }

    /**
     * Creates the map manager on first use; later calls keep the same one.
     */
    public void initBMapService() {
        if (mBMapManager == null) {
            mBMapManager = new BMapManager(this);
        }
    }
}
