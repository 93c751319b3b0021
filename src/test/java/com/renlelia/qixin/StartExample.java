package com.renlelia.qixin;

import com.renlelia.qixin.utils.PathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The start example (README): Robolectric boots the program as Android does, creating
 * JeApplication from the manifest, and this prints the start log libjelog wrote.
 * Kept out of the default test run; run it with
 * mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        File log = new File(PathUtils.LOG_DIR, "log.txt");
        System.out.println(new String(Files.readAllBytes(log.toPath()), "UTF-8"));
    }
}
