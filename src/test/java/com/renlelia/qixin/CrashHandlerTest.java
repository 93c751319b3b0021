/*
 * Feeds one crash straight into CrashHandler and checks two things. First, exactly one "crash-"
 * file must appear under the log folder, and the same exception must reach the default handler
 * that was in place before init. Second, a later sendPreviousReportsToServer must send that file
 * to a local HTTP server and then delete it. The server's address comes from a configuration saved
 * through SharePrefUtils and reloaded into JeApplication.mServerAddr. That reload must come before
 * the upload call.
 */
package com.renlelia.qixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renlelia.qixin.utils.PathUtils;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    /**
     * A crash leaves a report in the log folder and reaches the handler installed before; at the
     * next start the report goes to the file server named in the server configuration, and is
     * deleted once the server took it.
     */
    @Test
    public void crashReportIsWrittenThenUploadedAndDeleted() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        final List<Throwable> passedOn = new ArrayList<Throwable>();
        final IllegalStateException crash = new IllegalStateException("boom");
        // The JVM-wide default handler is saved so the finally block can put it back once the
        // crash has been passed on.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // the handler "installed before"; it stays behind CrashHandler for later tests, so it
        // reports other crashes like the JVM's default does
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // Every exception passed on is recorded, so assertSame can check that the very
            // instance given to CrashHandler reached the earlier handler.
            passedOn.add(e);
            if (e != crash) {
                e.printStackTrace();
            }
        });
        // The recording handler is set before init, because the assertion below expects
        // CrashHandler to pass crashes on to the handler that was the default when init ran.
        CrashHandler handler = CrashHandler.getInstance();
        handler.init(ctx);
        try {
            // Calls the handler directly on the test thread instead of throwing, so the thread
            // survives and the checks can go on.
            handler.uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, passedOn.get(0));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // The name filter keeps only crash reports. Exactly one must be present, so a leftover
        // report in the log folder would fail this check.
        File[] reports = new File(PathUtils.LOG_DIR).listFiles((d, n) -> n.startsWith("crash-"));
        assertEquals(1, reports.length);
        assertTrue(new String(Files.readAllBytes(reports[0].toPath()), "UTF-8")
                .contains("java.lang.IllegalStateException: boom"));

        final List<String> received = new ArrayList<String>();
        // Port 0 lets the system pick a free port, which getAddress().getPort() reads back to
        // build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Reads the whole request body in 4096-byte chunks and stores the query string and the
        // body joined by a newline. The checks below can then test the parameters and the content
        // in one string.
        server.createContext("/eimfs/upload/log", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            received.add(exchange.getRequestURI().getQuery() + "\n" + body.toString("UTF-8"));
            // Sends a 200 with no body (length -1). After this reply the report file is expected
            // to be deleted.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String eimfs = "http://127.0.0.1:" + server.getAddress().getPort() + "/eimfs";
            // Points both the plain and the safe base URL at the local server, so the upload
            // reaches it whichever one is used. The other keys get loopback values and an empty
            // adjustUrlList.
            SharePrefUtils.saveServerAddr(ctx, "{\"eimfs.baseUrl\":\"" + eimfs + "\",\"eimfs.baseUrlSafe\":\""
                    + eimfs + "\",\"xmpp.login.ip\":\"127.0.0.1\",\"xmpp.login.port\":5222,"
                    + "\"eim.http.port\":9090,\"adjustUrlList\":[]}");
            // Rereads the saved configuration into the shared JeApplication.mServerAddr. Without
            // this, the upload would use the addresses loaded at start.
            JeApplication.mServerAddr.load(ctx);
            handler.sendPreviousReportsToServer();
        } finally {
            // stop(0) does not wait for open exchanges. The test therefore relies on the upload
            // finishing inside sendPreviousReportsToServer.
            server.stop(0);
        }
        // Expects exactly one request, with type=1 and the file name in the query and the report
        // text in the body. After it the file must no longer exist.
        assertEquals(1, received.size());
        assertTrue(received.get(0).contains("type=1"));
        assertTrue(received.get(0).contains("name=" + reports[0].getName()));
        assertTrue(received.get(0).contains("IllegalStateException: boom"));
        assertFalse(reports[0].exists());
    }
}
