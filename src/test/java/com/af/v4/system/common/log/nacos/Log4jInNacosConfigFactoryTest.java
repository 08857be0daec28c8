package com.af.v4.system.common.log.nacos;

import static org.assertj.core.api.Assertions.assertThat;

import com.af.v4.ExampleApplication;
import com.af.v4.system.common.core.enums.EnvType;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"spring.profiles.active=prod", "log4j.log-file-path=target/test-logs"})
class Log4jInNacosConfigFactoryTest {

    @Test
    void rebuildsConfigurationWhenWebServerFactoryIsCreated() {
        Configuration config = ((LoggerContext) LogManager.getContext(false)).getConfiguration();
        assertThat(config.getRootLogger().getLevel()).isEqualTo(Level.WARN);
        assertThat(config.getRootLogger().getAppenders()).containsKeys("Console", "RollingFileInfo", "RollingFileError");
        assertThat(config.getLoggerConfig("com.af").getLevel()).isEqualTo(Level.INFO);
        assertThat(config.getLoggerConfig("org.springframework").getLevel()).isEqualTo(Level.ERROR);
    }

    @Test
    void unknownProfileIsDev() {
        assertThat(EnvType.toType("PROD")).isEqualTo(EnvType.PROD);
        assertThat(EnvType.toType("test")).isEqualTo(EnvType.DEV);
    }
}
