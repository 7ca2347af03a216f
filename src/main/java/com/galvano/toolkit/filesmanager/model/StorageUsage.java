package com.galvano.toolkit.filesmanager.model;

/**
 * 存储占用信息
 */
public class StorageUsage {

    /** 内部与外部存储的总容量（已格式化） */
    public String usedText;

    /** 剩余空间（已格式化） */
    public String freeText;

    /** 已用百分比 0~100 */
    public int percent;
}
