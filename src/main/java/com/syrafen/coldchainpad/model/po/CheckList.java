/*
 * One named check in the platform reply; Gson fills the fields by reflection, so they must match
 * the JSON keys name and checkResult.
 */
package com.syrafen.coldchainpad.model.po;

/**
 * 平台应答中的一项检查
 */
public class CheckList {

    private String name;
    private boolean checkResult;

    public String getName() {
        return name;
    }

    public boolean getCheckResult() {
        return checkResult;
    }
}
