/*
 * Starts the example application with the prod profile and log files under target/test-logs, then
 * inspects the live log4j configuration. It checks the logger levels and appenders, forces
 * rollovers to check archived files, and checks which levels reach log.log and error.log.
 */
package com.af.v4.system.common.log.nacos;

import static org.assertj.core.api.Assertions.assertThat;

import com.af.v4.ExampleApplication;
import com.af.v4.system.common.core.enums.EnvType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"spring.profiles.active=prod", "log4j.log-file-path=target/test-logs"})
class Log4jInNacosConfigFactoryTest {

    @Test
    void rebuildsConfigurationWhenWebServerFactoryIsCreated() throws Exception {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration config = context.getConfiguration();
        assertThat(config.getRootLogger().getLevel()).isEqualTo(Level.WARN);
        assertThat(config.getRootLogger().getAppenders()).containsKeys("Console", "RollingFileInfo", "RollingFileError");
        assertThat(config.getLoggerConfig("com.af").getLevel()).isEqualTo(Level.INFO);
        assertThat(config.getLoggerConfig("org.springframework").getLevel()).isEqualTo(Level.ERROR);

        // A random id keeps these messages distinct from files left by earlier runs, so old
        // content cannot satisfy the checks.
        String id = UUID.randomUUID().toString();
        // two rollovers within the same hour keep two archives
        RollingRandomAccessFileAppender info = config.getAppender("RollingFileInfo");
        LogManager.getLogger("test").warn("first " + id);
        // Rolling over after each write moves each message into its own archive under dailyLog, so
        // exactly two archives must contain the id.
        info.getManager().rollover();
        LogManager.getLogger("test").warn("second " + id);
        info.getManager().rollover();
        try (Stream<Path> archives = Files.list(Path.of("target/test-logs/dailyLog"))) {
            // Each archive is read in full and kept only if it contains this run's id.
            assertThat(archives.map(this::read).filter(text -> text.contains(id))).hasSize(2);
        }

        Logger logger = LogManager.getLogger("com.af.test");
        logger.debug("debug " + id);
        logger.info("info " + id);
        logger.warn("warn " + id);
        // Stopping the context flushes and closes the appenders, so both files are complete before
        // they are read.
        context.stop();
        String log = Files.readString(Path.of("target/test-logs/log.log"));
        String error = Files.readString(Path.of("target/test-logs/error.log"));
        // Under com.af at INFO, the debug line is dropped, while the info and warn lines reach
        // log.log.
        assertThat(log).contains("info " + id, "warn " + id).doesNotContain("debug " + id);
        // error.log must hold the warn line but not the info line, so it only takes WARN and
        // above.
        assertThat(error).contains("warn " + id).doesNotContain("info " + id);
    }

    // Wraps IOException as UncheckedIOException, because the stream lambda above cannot throw
    // checked exceptions.
    private String read(Path path) {
        try {
            return Files.readString(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void unknownProfileIsDev() {
        assertThat(EnvType.toType("PROD")).isEqualTo(EnvType.PROD);
        // "test" matches no constant, so it falls back to DEV.
        assertThat(EnvType.toType("test")).isEqualTo(EnvType.DEV);
    }
}
