package ru.welvatec.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.FormattedMessage;

public class FileUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	public static Date getFileCreationDate(String filename) {
		Path path = Paths.get(filename);
		BasicFileAttributes attributes;
		try {
			attributes = Files.readAttributes(path, BasicFileAttributes.class);
		} catch (IOException ex) {
			LOGGER.error(new FormattedMessage("Ошибка чтения атрибутов файла '{}'", filename), ex);
			// Returns null when attributes cannot be read, so callers must handle null.
			return null;
		}
		Date creationDate;
		long milliseconds = attributes.creationTime().to(TimeUnit.MILLISECONDS);
		// при переполнении берём дату последнего изменения
		if ((milliseconds > Long.MIN_VALUE) && (milliseconds < Long.MAX_VALUE)) {
			creationDate = new Date(milliseconds);
		} else {
			creationDate = new Date(attributes.lastModifiedTime().to(TimeUnit.MILLISECONDS));
		}
		return creationDate;
	}

	/**
	 * Проверяет, существует ли файл. Если существует, генерит случайный суффикс, вставляет в имя файла
	 * @param directory Папка, в которой проверяем наличие файла
	 * @param filename старое имя файла
	 * @return новое имя файла
	 */
	public static File obtainUniqueFileName(File directory, String filename) {
		File toFile = new File(directory, filename);
		if (toFile.exists()) {
			// A random UUID is inserted before the extension. For example, "a.dbf" becomes
			// "a.<uuid>.dbf". The recursion repeats until a free name is found.
			String base = FilenameUtils.removeExtension(filename);
			filename = base + "." + UUID.randomUUID().toString() + filename.substring(base.length());
			toFile = obtainUniqueFileName(directory, filename);// ещё раз - а вдруг совпало с существующим
		}
		return toFile;
	}

	/**
	 * Получает имя файла, возвращает имя куда он продвинут (и перемещает сам файл)
	 * @param fileName имя файла
	 * @param moveTo папка архива
	 * @return имя файла в архиве
	 */
	public static String moveToDailyArc(String fileName, String moveTo) throws IOException {
		return moveTo(fileName, moveTo, "yyyy-MM-dd");
	}

	/**
	 * Получает имя файла, возвращает имя куда он продвинут (и перемещает сам файл)
	 * @param fileName имя файла
	 * @param moveTo папка архива
	 * @param dateFormat формат для имени папки в архиве
	 * @return имя файла в архиве
	 */
	public static String moveTo(String fileName, String moveTo, String dateFormat) throws IOException {
		Path from = Paths.get(fileName);
		String arcName = stringOfCurrentDate(dateFormat);
		// Only the last path element is kept as the file name.
		String fn = from.getName(from.getNameCount() - 1).toString();
		File arc = new File(moveTo, arcName);
		// Only the date folder is created; the moveTo folder itself must already exist.
		if (!arc.exists()) {
			Files.createDirectory(arc.toPath());
		}
		File toFile = obtainUniqueFileName(arc, fn);
		Path to = Paths.get(toFile.toString());
		// Files.move without options fails if the target exists, which is why a unique name is
		// obtained first.
		Files.move(from, to);
		return toFile.toString();
	}

	/**
	 * Генерит строку для имени каталога для размещения файлов в папке архива за определённый день
	 * @param fmt формат
	 * @return строка с текущей датой
	 */
    private static String stringOfCurrentDate( String fmt) {
        // Formats the current time in the default time zone, so "yyyy-MM-dd" gives one folder per
        // day.
        DateFormat dateFormat = new SimpleDateFormat( fmt);
        Calendar cal = Calendar.getInstance();
        return dateFormat.format(cal.getTime());
    }
}
