/*
 * Checks what JeApplication.onCreate did once Robolectric has started the app. It must have
 * created the root folder, written its start lines through JeLog into log.txt in the log folder,
 * set Smack's keep-alive interval, and made CrashHandler the default uncaught-exception handler.
 */
package com.renlelia.qixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renlelia.qixin.utils.Constant;
import com.renlelia.qixin.utils.PathUtils;

import org.jivesoftware.smack.SmackConfiguration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The program's start: Robolectric creates JeApplication from the manifest and runs onCreate. */
@RunWith(RobolectricTestRunner.class)
public class JeApplicationTest {

    @Test
    public void startMakesFoldersLogsThroughLibjelogAndInstallsCrashHandler() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof JeApplication);
        assertTrue(new File(PathUtils.GZB_ROOT_PATH).isDirectory());

        // lines handed by JeLog to libjelog, which wrote them into <gzb>/application_log/log.txt
        String log = new String(Files.readAllBytes(new File(PathUtils.LOG_DIR, "log.txt").toPath()), "UTF-8");
        // Each check matches the whole line: level letter, slash, tag, colon and message. A change
        // in JeLog's line format or in the onCreate messages breaks these checks.
        assertTrue(log.contains("I/JeApplication: ************************ onCreate Application begin"));
        assertTrue(log.contains("D/JeApplication: default in ip 127.0.0.1 out ip 127.0.0.1"));
        assertTrue(log.contains("D/JeApplication: BuildConfig applicationId: com.gdunicom.woqi"));
        assertTrue(log.contains("I/JeApplication: ************************ onCreate Application end"));

        // Smack's keep-alive interval is a process-wide setting, so this reads back the value
        // onCreate set.
        assertEquals(Constant.keepAliveIntervalNormal, SmackConfiguration.getKeepAliveInterval());
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
    }
}
