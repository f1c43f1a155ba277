/*
 * Serializable bean for a message's content: id, type, title, text, URL and link fields, all
 * exposed through plain getters and setters with no validation. Unset strings stay null and an
 * unset linkType stays 0, so readers must handle both.
 */
package com.sylabex.notification.bean;

import java.io.Serializable;

/**
 * @desc 消息内容
 */

public class MsgBody implements Serializable{
    /**
     * A fixed id keeps earlier serialized instances readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 4319544549931912526L;

    /**
     * 消息id
     */
    private String docId;

    /**
     * Held as a String, so any conversion to a number such as NotifyMsgTypeEnum's int codes
     * happens outside this class.
     */
    private String typeId;

    // 消息内标题
    private String title;

    // 消息内容
    private String text;

    private String inUrlType;

    // 跳转到详情的地址
    private String detailInUrl;

    // 跳转到详情的地址
    private String detailOutUrl;

    private String inFlag;

    /**
     * Unlike the other type fields this one is an int, so a missing value reads as 0 and cannot be
     * told apart from an explicit 0.
     */
    private int linkType;

    private String jumpLink;

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getInUrlType() {
        return inUrlType;
    }

    public void setInUrlType(String inUrlType) {
        this.inUrlType = inUrlType;
    }

    public String getDetailInUrl() {
        return detailInUrl;
    }

    public void setDetailInUrl(String detailInUrl) {
        this.detailInUrl = detailInUrl;
    }

    public String getDetailOutUrl() {
        return detailOutUrl;
    }

    public void setDetailOutUrl(String detailOutUrl) {
        this.detailOutUrl = detailOutUrl;
    }

    public String getInFlag() {
        return inFlag;
    }

    public void setInFlag(String inFlag) {
        this.inFlag = inFlag;
    }

    public int getLinkType() {
        return linkType;
    }

    public void setLinkType(int linkType) {
        this.linkType = linkType;
    }

    public String getJumpLink() {
        return jumpLink;
    }

    public void setJumpLink(String jumpLink) {
        this.jumpLink = jumpLink;
    }
}
