/*
 * Spring bean exposing log4j settings read from properties, each with a default used when the
 * property is unset. The console level depends on the environment: PROD gets the prod level and
 * any other type gets the dev level.
 */
package com.af.v4.system.common.log.nacos;

import com.af.v4.system.common.core.enums.EnvType;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class Log4jInNacosConfig {
    @Value("${log4j.pattern:%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%t] %c{1.} - %msg%n}")
    private String pattern;
    @Value("${log4j.console-level.prod:INFO}")
    private String prodConsoleLevel;
    @Value("${log4j.console-level.dev:DEBUG}")
    private String devConsoleLevel;
    @Value("${log4j.log-file-path:logs}")
    private String logFilePath;
    /**
     * Kept as text, so it defaults to the string "30" rather than a number.
     */
    @Value("${log4j.max-file-num:30}")
    private String maxFileNum;

    public String getPattern() {
        return pattern;
    }

    public String getConsoleLevel(EnvType envType) {
        // With defaults, PROD gives "INFO" and DEV gives "DEBUG".
        return envType == EnvType.PROD ? prodConsoleLevel : devConsoleLevel;
    }

    public String getLogFilePath() {
        return logFilePath;
    }

    public String getMaxFileNum() {
        return maxFileNum;
    }
}
