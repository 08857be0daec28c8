package com.af.v4.system.common.log.nacos;

import static org.assertj.core.api.Assertions.assertThat;

import com.af.v4.ExampleApplication;
import com.af.v4.system.common.core.enums.EnvType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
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

        String id = UUID.randomUUID().toString();
        Logger logger = LogManager.getLogger("com.af.test");
        logger.debug("debug " + id);
        logger.info("info " + id);
        logger.warn("warn " + id);
        context.stop();
        String log = Files.readString(Path.of("target/test-logs/log.log"));
        String error = Files.readString(Path.of("target/test-logs/error.log"));
        assertThat(log).contains("info " + id, "warn " + id).doesNotContain("debug " + id);
        assertThat(error).contains("warn " + id).doesNotContain("info " + id);
    }

    @Test
    void unknownProfileIsDev() {
        assertThat(EnvType.toType("PROD")).isEqualTo(EnvType.PROD);
        assertThat(EnvType.toType("test")).isEqualTo(EnvType.DEV);
    }
}
