package com.renlelia.qixin.utils;

/**
 * Constants shared by the service and the screens.
 */
public class Constant {

    /** Smack keep-alive interval (ms) in normal use. */
    public static final int keepAliveIntervalNormal = 30 * 1000;

    /** Smack keep-alive interval (ms) while a phone conference is running: shorter, so a lost link is noticed soon. */
    public static final int keepAliveIntervalInConf = 10 * 1000;

    /** Message direction of a message synchronised from another device of the same user (0 received, 1 sent). */
    public static final int SYN_MESSAGE = 2;
}
