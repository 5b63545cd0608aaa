/*
 * Reads DBF tables into maps from field name to value, decoding character fields with a chosen
 * charset and turning dates before 1970 into null. In streaming mode, the two-argument constructor
 * takes an open DbfReader and builds the header from it, and each nextRecord call maps one row
 * until it returns null. In whole-file mode, loadData reads the header with a short-lived reader,
 * then DbfProcessor passes every row through the static mapRow using this instance's header and
 * encoding fields.
 */
package ru.welvatec.utils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.FormattedMessage;
import org.jamel.dbf.DbfReader;
import org.jamel.dbf.exception.DbfException;
import org.jamel.dbf.processor.DbfProcessor;
import org.jamel.dbf.processor.DbfRowMapper;
import org.jamel.dbf.structure.DbfDataType;
import org.jamel.dbf.structure.DbfField;
import org.jamel.dbf.structure.DbfHeader;

public class PbDbfReader implements Closeable {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Overwritten by the two-argument constructor and by loadData, so cp866 applies only when
	 * neither one sets it.
	 */
	private String fileEncoding = "cp866";
	private PbDbfHeader header;
	private DbfReader reader;

	public PbDbfReader() {
		super();
	}

	public PbDbfReader(DbfReader reader, String charset) {
		this();
        this.reader = reader;
		this.fileEncoding = charset;
        header = new PbDbfHeader(reader);
    }

    /**
     * Sets reader to null, so a second call does nothing.
     */
    @Override
	public void close() throws IOException {
		if (reader != null) {
			reader.close();
			reader = null;
		}
	}

	/**
	 * Maps each field name to its column index and to its definition, read once from a DbfReader
	 * header. If two fields share a name, the later column wins.
	 */
	public class PbDbfHeader {
		private final Map<String, Integer> fields;
		private final Map<String, DbfField> fieldsType;
		int numRecords = 0;

		public PbDbfHeader() {
			fields = new HashMap<>();
			fieldsType = new HashMap<>();
		}

		public PbDbfHeader(DbfReader dbfReader) {
			this();
			DbfHeader header = dbfReader.getHeader();
			for (int i = 0; i < header.getFieldsCount(); i++) {
				DbfField fldDef = header.getField(i);
				fields.put(fldDef.getName(), i);
				fieldsType.put(fldDef.getName(), fldDef);
			}
			numRecords = header.getNumberOfRecords();
		}

		public Map<String, Integer> getFields() {
			return fields;
		}

		public Map<String, DbfField> getFieldsType() {
			return fieldsType;
		}

		public int getNumRecords() {
			return numRecords;
		}
	}

	@SuppressWarnings("resource")
	private int readStructure(String filename) throws DbfException {
		// This reader only supplies the header and is closed on exit; DbfProcessor reads the rows
		// from the file again.
		try (DbfReader reader = new DbfReader(new File(filename))) {
			header = new PbDbfHeader(reader);
			return header.numRecords;
		} catch (DbfException ex) {
			LOGGER.error(new FormattedMessage("Ошибка чтения структуры файла '{}'", filename), ex);
			throw new DbfException("Ошибка чтения структуры файла '" + filename + "'", ex);
		}
	}

	/**
	 * Replaces the encoding and the header on this instance before loading, so the mapper below
	 * reads each row with this file's structure.
	 */
	public List<Map<String, Object>> loadData(String filename, String sFileEncoding) throws DbfException {
		this.fileEncoding = sFileEncoding;
		readStructure(filename);
		File dbf = new File(filename);
		return DbfProcessor.loadData(dbf, new DbfRowMapper<Map<String, Object>>() {
			@Override
			public Map<String, Object> mapRow(Object[] row) {
				return PbDbfReader.mapRow(header, row, fileEncoding);
			}
		});
	}

	/**
	 * @param header - описание структуры dbf файла	
	 * @param row - строка dbf
	 * @param fileEncoding - кодировка строковых полей
	 * @return значения полей по их именам
	 * @throws DbfException
	 */
	public static Map<String, Object> mapRow(PbDbfHeader header, Object[] row, String fileEncoding)
			throws DbfException {
		// Character fields arrive as raw bytes and are decoded, then trimmed. Date fields go
		// through getDateValue. All other types are stored as the DBF library returns them.
		Map<String, Object> rowData = new HashMap<>();
		for (Map.Entry<String, Integer> fld : header.fields.entrySet()) {
			String fieldName = fld.getKey();
			Object value = row[fld.getValue()];
			if (header.fieldsType.get(fieldName).getDataType() == DbfDataType.CHAR) {
				value = getStringValue(header, row, fieldName, fileEncoding);
			} else if (header.fieldsType.get(fieldName).getDataType() == DbfDataType.DATE) {
				value = getDateValue(header, row, fieldName);
			}
			rowData.put(fieldName, value);
		}
		return rowData;
	}

	public Map<String, Object> nextRecord() throws DbfException {
		// Needs reader and header from the two-argument constructor. A null row from the reader
		// marks the end of the records.
		Object[] row = reader.nextRecord();
		if (row == null) {
			return null;
		}
		return mapRow(header, row, fileEncoding);
	}

	private static String getStringValue(PbDbfHeader header, Object[] row, String fldName, String fileEncoding)
			throws DbfException {
		if (!header.fields.containsKey(fldName)) {
			throw new DbfException("В файле нет поля '" + fldName + "'");
		}
		Integer i = header.fields.get(fldName);
		try {
			return new String((byte[])row[i], fileEncoding).trim();
		} catch (UnsupportedEncodingException ex) {
			throw new DbfException("кодировка '" + fileEncoding + "' не поддерживается", ex);
		}
	}

	private static Date getDateValue(PbDbfHeader header, Object[] row, String fldName) throws DbfException {
		if (!header.fields.containsKey(fldName)) {
			throw new DbfException("В файле нет поля '" + fldName + "'");
		}
		Integer i = header.fields.get(fldName);
		Date ret = (Date)row[i];
		// Any date before 1970-01-01 UTC has a negative time and is returned as null.
		if (ret.getTime() < 0){
			return null;
		} else {
			return ret;
		}
	}

}
