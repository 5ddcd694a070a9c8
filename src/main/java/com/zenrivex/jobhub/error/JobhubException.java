/*
 * Checked exception carrying a server message plus the numeric ret code from the response.
 */
package com.zenrivex.jobhub.error;

public class JobhubException extends Exception {
    private static final long serialVersionUID = 1L;
    private int mRet;

    public JobhubException(String msg, int ret) {
        super(msg);
        mRet = ret;
    }

    public int getRet() {
        return mRet;
    }
}
