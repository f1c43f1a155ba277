/*
 * Serializable bean for a message's extra settings, holding an int tag, a ring flag and a
 * remind-way string behind plain getters and setters with no validation.
 */
package com.sylabex.notification.bean;

import java.io.Serializable;

/**
 * @desc 扩展信息
 */

public class Meta implements Serializable {
    /**
     * A fixed id keeps earlier serialized instances readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 6476255894436619847L;

    private int tagOne;

    private boolean isRing;

    private String remindWay;

    public int getTagOne() {
        return tagOne;
    }

    public void setTagOne(int tagOne) {
        this.tagOne = tagOne;
    }

    public boolean isRing() {
        return isRing;
    }

    public void setRing(boolean ring) {
        isRing = ring;
    }

    public String getRemindWay() {
        return remindWay;
    }

    public void setRemindWay(String remindWay) {
        this.remindWay = remindWay;
    }
}
