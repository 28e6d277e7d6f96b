package com.telronia.android.devdata;

/**
 * 血压数据实体: no meter here reports one yet, so it carries no fields.
 */
public class NibpData {
}
