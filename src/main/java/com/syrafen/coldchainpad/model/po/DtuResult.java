/*
 * Gson-mapped reply from the platform: an overall result and the individual checks. checkList is
 * null when the reply has no such key.
 */
package com.syrafen.coldchainpad.model.po;

import java.util.List;

/**
 * 平台对 dtuResultUp2 上报的应答
 */
public class DtuResult {

    private boolean result;
    private List<CheckList> checkList;

    public boolean getResult() {
        return result;
    }

    public List<CheckList> getCheckList() {
        return checkList;
    }
}
