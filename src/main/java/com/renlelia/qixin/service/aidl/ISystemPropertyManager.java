package com.renlelia.qixin.service.aidl;

/**
 * Manager reached through ICoreService; its methods come with the public issue.
 */
public interface ISystemPropertyManager extends android.os.IInterface {
}
