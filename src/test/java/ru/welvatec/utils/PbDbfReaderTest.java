/*
 * Tests that `PbDbfReader` decodes a sample DBF file. Reading through `loadData` and reading
 * record by record with `nextRecord` must give equal lists of field maps.
 */
package ru.welvatec.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.jamel.dbf.DbfReader;
import org.junit.jupiter.api.Test;

class PbDbfReaderTest {

    /**
     * The path is relative to the working directory, which is the project root in a normal build.
     */
    private static final String SAMPLE = "src/test/resources/sample.dbf";

    @Test
    void loadDataAndNextRecordGiveDecodedRecords() throws Exception {
        List<Map<String, Object>> loaded = new PbDbfReader().loadData(SAMPLE, "cp866");
        assertEquals(2, loaded.size());
        assertEquals("Иванов Иван", loaded.get(0).get("NAME"));
        // The date field becomes a `Date` at local midnight. Month 0 in `GregorianCalendar` is
        // January.
        assertEquals(new GregorianCalendar(2024, 0, 31).getTime(), loaded.get(0).get("BORN"));
        // The numeric field comes back as a `Double`.
        assertEquals(12.5, loaded.get(0).get("SUM"));
        assertEquals("Петров Пётр", loaded.get(1).get("NAME"));
        // An empty date field gives null.
        assertNull(loaded.get(1).get("BORN"));

        List<Map<String, Object>> read = new ArrayList<>();
        // `nextRecord` returns null after the last record. The try-with-resources block closes the
        // wrapped `DbfReader`.
        try (PbDbfReader reader = new PbDbfReader(new DbfReader(new File(SAMPLE)), "cp866")) {
            for (Map<String, Object> rec = reader.nextRecord(); rec != null; rec = reader.nextRecord()) {
                read.add(rec);
            }
        }
        assertEquals(loaded, read);
    }
}
