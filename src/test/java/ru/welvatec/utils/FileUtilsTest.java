/*
 * Tests `FileUtils`. A file moved into the daily archive lands in a folder named by today's date.
 * A second file of the same name is given a free name instead of overwriting the first.
 */
package ru.welvatec.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

    @Test
    void sameNameMovedTwiceGetsFreeName(@TempDir Path dir) throws Exception {
        Path in = Files.createDirectory(dir.resolve("in"));
        Path arc = Files.createDirectory(dir.resolve("arc"));
        // The expected folder name is today's date in `yyyy-MM-dd` format under the archive root.
        Path day = arc.resolve(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));

        Files.writeString(in.resolve("a.dbf"), "первый");
        assertNotNull(FileUtils.getFileCreationDate(in.resolve("a.dbf").toString()));
        // The return value is the file's new full path.
        String first = FileUtils.moveToDailyArc(in.resolve("a.dbf").toString(), arc.toString());
        Files.writeString(in.resolve("a.dbf"), "второй");
        // The file is recreated under the same name before the second move, so the target name
        // `a.dbf` is already taken.
        String second = FileUtils.moveToDailyArc(in.resolve("a.dbf").toString(), arc.toString());

        // The first move keeps the original name.
        assertEquals(day.resolve("a.dbf").toString(), first);
        assertNotEquals(first, second);
        // The second file keeps the `a.` prefix but ends differently. Both files must survive with
        // their own content.
        assertTrue(new File(second).getName().startsWith("a."));
        assertEquals("первый", Files.readString(Path.of(first)));
        assertEquals("второй", Files.readString(Path.of(second)));
        assertEquals(2, day.toFile().list().length);
        // A move removes the source file.
        assertFalse(Files.exists(in.resolve("a.dbf")));
    }

    @Test
    void creationDateOfMissingFileIsNull(@TempDir Path dir) {
        // A file that does not exist yields null rather than an exception.
        assertNull(FileUtils.getFileCreationDate(dir.resolve("нет.txt").toString()));
    }
}
