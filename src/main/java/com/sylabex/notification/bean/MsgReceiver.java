/*
 * Serializable bean holding a single string, gui, that stays null until set.
 */
package com.sylabex.notification.bean;

import java.io.Serializable;

/**
 * @desc 消息接受类
 */

public class MsgReceiver implements Serializable{
    private static final long serialVersionUID = -4522059798625075906L;

    private String gui;

    public String getGui() {
        return gui;
    }

    public void setGui(String gui) {
        this.gui = gui;
    }
}
