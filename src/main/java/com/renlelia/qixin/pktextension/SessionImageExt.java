package com.renlelia.qixin.pktextension;

/**
 * 富消息里的图片项：{@code <item type="image">}，字段与文件项相同。
 */
public class SessionImageExt extends SessionFileExt {
}
