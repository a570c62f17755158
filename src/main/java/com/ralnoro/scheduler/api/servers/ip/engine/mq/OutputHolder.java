package com.ralnoro.scheduler.api.servers.ip.engine.mq;

/**
 * A reply to an output or error stream request: the characters read and the text.
 */
public class OutputHolder {
    private int mCharsRead;

    private String mData;

    public OutputHolder(int charsRead, String data) {
        mCharsRead = charsRead;
        mData = data;
    }

    public int getCharsRead() {
        return mCharsRead;
    }

    public String getData() {
        return mData;
    }
}
