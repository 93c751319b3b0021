package com.renlelia.qixin.service.aidl;

/**
 * Manager reached through ICoreService; its methods come with the msg issue.
 */
public interface IRichMessageManager extends android.os.IInterface {
}
