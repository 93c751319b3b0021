/*
 * Checks VersionUtils.needUpgrade against the installed version: only a server version that is
 * newer part by part asks for an upgrade.
 */
package com.renlelia.qixin.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VersionUtilsTest {

    /** The installed version is the manifest's versionName 1.0.0. */
    @Test
    public void upgradeOnlyWhenServerVersionIsNewerPartByPart() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(VersionUtils.needUpgrade(ctx, "1.0.1"));
        // A leading V is still read as a version: 1 equals 1, then 10 beats 0.
        assertTrue(VersionUtils.needUpgrade(ctx, "V1.10"));
        // 1.0 equals 1.0.0 on the parts it has, which is not newer.
        assertFalse(VersionUtils.needUpgrade(ctx, "1.0"));
        assertFalse(VersionUtils.needUpgrade(ctx, "0.9.12"));
        assertFalse(VersionUtils.needUpgrade(ctx, ""));
    }
}
