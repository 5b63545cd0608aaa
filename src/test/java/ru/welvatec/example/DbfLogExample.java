package ru.welvatec.example;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

import ru.welvatec.log.Logging;
import ru.welvatec.log.PbMapMessage;
import ru.welvatec.utils.PbDbfReader;

/**
 * Пример использования библиотеки: читает DBF файл и пишет в лог каждую запись с её полями.
 * Аргументы: имя файла и, необязательно, кодировка строковых полей (по умолчанию cp866).
 */
public class DbfLogExample {

    private static final Logger LOGGER = LogManager.getLogger();

    public static void main(String[] args) throws Exception {
        // конфигурация log4j-core по умолчанию выводит только ошибки
        Configurator.setRootLevel(Level.INFO);
        String charset = args.length > 1 ? args[1] : "cp866";
        List<Map<String, Object>> records = new PbDbfReader().loadData(args[0], charset);
        for (Map<String, Object> rec : records) {
            PbMapMessage msg = new PbMapMessage("Запись файла {}", new Object[] {args[0]});
            rec.forEach((field, value) -> msg.with(field, Objects.toString(value, null)));
            LOGGER.info(Logging.DAO_MARKER, msg);
        }
        LOGGER.info(Logging.DAO_MARKER, "Прочитано записей: {}", records.size());
    }
}
