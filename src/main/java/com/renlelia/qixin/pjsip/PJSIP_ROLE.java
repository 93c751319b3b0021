package com.renlelia.qixin.pjsip;

/**
 * Role of this phone in a call, numbered as pjsip's pjsip_role_e: UAC (the caller) 0, UAS (the
 * callee) 1. SipPhoneListener.onCallerRequestTerminated passes the ordinal.
 */
public enum PJSIP_ROLE {
    PJSIP_ROLE_UAC,
    PJSIP_ROLE_UAS
}
