/*
 * Serializable holder pairing a VCodeIdentifier with a support flag; the flag starts true and
 * nothing in this class changes it.
 */
package com.vivo.tipshelper.statistics;

import java.io.Serializable;

import vcode.VCodeIdentifier;

public class VCodeConfig implements Serializable {

    private VCodeIdentifier vCodeIdentifier;
    private boolean vCodeSupport = true;

    public VCodeConfig(VCodeIdentifier vCodeIdentifier) {
        this.vCodeIdentifier = vCodeIdentifier;
    }

    public VCodeIdentifier getVCodeIdentifier() {
        return vCodeIdentifier;
    }

    public boolean isVCodeSupport() {
        return vCodeSupport;
    }

}
