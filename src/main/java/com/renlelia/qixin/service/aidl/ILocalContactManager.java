package com.renlelia.qixin.service.aidl;

/**
 * Manager reached through ICoreService; its methods come with the contacts issue.
 */
public interface ILocalContactManager extends android.os.IInterface {
}
