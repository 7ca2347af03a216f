/*
 * Checks ZipArchiver.createZip on a folder, a single file and a path that does not exist. The zip
 * must name folder contents relative to the folder, with no "logs/" prefix, and name the single
 * file alone. It must hold a "sub/" directory entry, nothing for the missing path, and the comment
 * "feedback". Entries go into a TreeMap, with directories mapped to "", so one equals compares
 * names and contents.
 */
package com.galvano.archive;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipArchiverTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipsFilesAndFoldersRelativeToTheirRoots() throws Exception {
        File logs = tmp.newFolder("logs");
        Files.write(new File(logs, "a.txt").toPath(), "first".getBytes(StandardCharsets.UTF_8));
        new File(logs, "sub").mkdir();
        Files.write(new File(logs, "sub/b.txt").toPath(), "second".getBytes(StandardCharsets.UTF_8));
        File single = tmp.newFile("single.txt");
        Files.write(single.toPath(), "third".getBytes(StandardCharsets.UTF_8));
        File zip = new File(tmp.getRoot(), "out.zip");

        // The missing third path must be skipped without an exception, or the test fails here.
        ZipArchiver.createZip(new String[] {logs.getPath(), single.getPath(), tmp.getRoot() + "/missing"},
                zip.getPath(), "feedback");

        Map<String, String> entries = new TreeMap<>();
        try (ZipFile file = new ZipFile(zip)) {
            assertEquals("feedback", file.getComment());
            for (ZipEntry e : java.util.Collections.list(file.entries())) {
                entries.put(e.getName(), e.isDirectory() ? "" : new String(file.getInputStream(e).readAllBytes(),
                        StandardCharsets.UTF_8));
            }
        }
        // Map equality ignores order, so the zip's entry order does not matter.
        assertEquals(Map.of("a.txt", "first", "sub/", "", "sub/b.txt", "second", "single.txt", "third"), entries);
    }
}
