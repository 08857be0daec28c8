/*
 * Builds a Log4j2 setup at runtime from the injected Log4jInNacosConfig and the active Spring
 * profile, attaching a console appender and two rolling file appenders to the current
 * LoggerContext. A Spring bean post-processor hook runs createConfiguration just before the
 * embedded Tomcat or Netty web server factory bean is instantiated. createConfiguration fills the
 * shared appenderList and appenderRefs, registers the appenders on the configuration and the root
 * logger, then calls addLoggerConfig, which reads those refs to build async loggers for several
 * package prefixes. Finally updateLoggers applies the changes.
 */
package com.af.v4.system.common.log.nacos;

import com.af.v4.system.common.core.enums.EnvType;

import jakarta.annotation.Nonnull;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.async.AsyncLoggerConfig;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.ThresholdFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.InstantiationAwareBeanPostProcessor;
import org.springframework.stereotype.Component;

@Component
public class Log4jInNacosConfigFactory implements InstantiationAwareBeanPostProcessor {
    /**
     * Read from the environment once at construction; when set, every log file goes into a
     * subdirectory named after it.
     */
    final String NODE_NAME;
    private final Log4jInNacosConfig log4JInNacosConfig;
    /**
     * Holds the appenders in the order console, info file, error file, as added by
     * createConfiguration.
     */
    private final List<Appender> appenderList = new ArrayList<>(3);
    /**
     * Index i holds the reference to appenderList entry i; it must be filled by the loop in
     * createConfiguration before addLoggerConfig passes it to new loggers.
     */
    private final AppenderRef[] appenderRefs = new AppenderRef[3];
    @Value("${spring.profiles.active}")
    private String envType;
    /**
     * The live configuration of the current LoggerContext, captured when createConfiguration runs.
     */
    Configuration config;

    public Log4jInNacosConfigFactory(Log4jInNacosConfig log4JInNacosConfig) {
        this.log4JInNacosConfig = log4JInNacosConfig;
        this.NODE_NAME = System.getenv("NODE_NAME");
    }

    /**
     * Each logger built here references all three appenders through appenderRefs, with its own
     * level.
     */
    private void addLoggerConfig(Configuration config, String name, Level level) {
        AsyncLoggerConfig loggerConfig = (AsyncLoggerConfig) AsyncLoggerConfig.newAsyncBuilder()
                .withLoggerName(name)
                .withLevel(level)
                .withConfig(config)
                .withRefs(appenderRefs)
                .build();
        config.addLogger(name, loggerConfig);
    }

    public void createConfiguration() {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        config = context.getConfiguration();

        final PatternLayout LAYOUT = PatternLayout.newBuilder()
                .withCharset(StandardCharsets.UTF_8)
                .withPattern(log4JInNacosConfig.getPattern())
                .build();

        // The mapped profile sets both the console threshold and the level of the com.af logger.
        EnvType envTypeEnum = EnvType.toType(envType);

        final ConsoleAppender CONSOLE = ConsoleAppender
                .newBuilder()
                .setName("Console")
                .setFilter(ThresholdFilter.createFilter(Level.getLevel(log4JInNacosConfig.getConsoleLevel(envTypeEnum)), null, null))
                .setLayout(LAYOUT)
                .build();

        // 文件存放路径
        String logPath;
        // 历史文件存放路径，包含日归档
        String historyLogPath;
        // 错误日志存放路径
        String errorLogPath;
        // 历史错误文件存放路径，包含日归档
        String historyErrorLogPath;
        // With a base path of /logs and NODE_NAME node1, the info file is /logs/node1/log.log;
        // without NODE_NAME it is /logs/log.log.
        if (NODE_NAME != null) {
            logPath = log4JInNacosConfig.getLogFilePath() + "/" + NODE_NAME + "/log.log";
            historyLogPath = log4JInNacosConfig.getLogFilePath() + "/" + NODE_NAME + "/dailyLog/log_%d{yyyy-MM-dd_HH}_%i.log";
            errorLogPath = log4JInNacosConfig.getLogFilePath() + "/" + NODE_NAME + "/error.log";
            historyErrorLogPath = log4JInNacosConfig.getLogFilePath() + "/" + NODE_NAME + "/dailyError/error_%d{yyyy-MM-dd}.log";
        } else {
            logPath = log4JInNacosConfig.getLogFilePath() + "/log.log";
            historyLogPath = log4JInNacosConfig.getLogFilePath() + "/dailyLog/log_%d{yyyy-MM-dd_HH}_%i.log";
            errorLogPath = log4JInNacosConfig.getLogFilePath() + "/error.log";
            historyErrorLogPath = log4JInNacosConfig.getLogFilePath() + "/dailyError/error_%d{yyyy-MM-dd}.log";
        }
        // 每小时生成一个新文件
        final TriggeringPolicy timePolicy = TimeBasedTriggeringPolicy.newBuilder().withInterval(1).withModulate(true).build();
        // 日志文件大于 100MB 也会再生成一个新文件 为防止轮询过快没有按时间进行轮转的日志会在文件索引的位置
        final TriggeringPolicy sizePolicy = SizeBasedTriggeringPolicy.createPolicy("100MB");
        // 根据轮询生成规则生成
        final TriggeringPolicy compositePolicy = CompositeTriggeringPolicy.createPolicy(timePolicy, sizePolicy);

        // Accepts DEBUG and above and denies TRACE; the %i counter in the pattern gives same-hour
        // files written because of the size policy distinct names, capped by getMaxFileNum.
        final RollingRandomAccessFileAppender ROLLING_FILE_INFO = RollingRandomAccessFileAppender.newBuilder()
                .setName("RollingFileInfo")
                .withFileName(logPath)
                .setImmediateFlush(false)
                .withFilePattern(historyLogPath)
                .setFilter(ThresholdFilter.createFilter(Level.DEBUG, Filter.Result.ACCEPT, Filter.Result.DENY))
                .setLayout(LAYOUT)
                .withPolicy(compositePolicy)
                .withStrategy(DefaultRolloverStrategy.newBuilder().withMax(log4JInNacosConfig.getMaxFileNum()).build())
                .build();

        // Accepts only WARN and above, and has only a time policy, so with its day-granular
        // pattern it rolls once a day regardless of size.
        final RollingRandomAccessFileAppender ROLLING_FILE_ERROR = RollingRandomAccessFileAppender.newBuilder()
                .setName("RollingFileError")
                .withFileName(errorLogPath)
                .setImmediateFlush(false)
                .withFilePattern(historyErrorLogPath)
                .setFilter(ThresholdFilter.createFilter(Level.WARN, Filter.Result.ACCEPT, Filter.Result.DENY))
                .setLayout(LAYOUT)
                .withPolicy(TimeBasedTriggeringPolicy.newBuilder().withInterval(1).withModulate(true).build())
                .build();

        appenderList.add(CONSOLE);
        appenderList.add(ROLLING_FILE_INFO);
        appenderList.add(ROLLING_FILE_ERROR);


        LoggerConfig rootConfig = config.getRootLogger();
        // Drops any root appender already named Console, so the new console appender of the same
        // name is not attached twice.
        rootConfig.removeAppender(CONSOLE.getName());
        // Libraries without their own logger below are logged only at WARN and above.
        rootConfig.setLevel(Level.WARN);

        for (int i = 0; i < appenderList.size(); i++) {
            Appender currentAppender = appenderList.get(i);
            // Appenders are started before being registered so they can accept events as soon as
            // loggers point at them.
            currentAppender.start();
            appenderRefs[i] = AppenderRef.createAppenderRef(currentAppender.getName(), null, null);
            config.addAppender(currentAppender);
            rootConfig.addAppender(currentAppender, null, null);
        }

        // In PROD the application's own packages log INFO and above; in other profiles they also
        // log DEBUG.
        addLoggerConfig(config, "com.af", envTypeEnum == EnvType.PROD ? Level.INFO : Level.DEBUG);
        addLoggerConfig(config, "org.springframework", Level.ERROR);
        addLoggerConfig(config, "com.microsoft.sqlserver", Level.ERROR);
        addLoggerConfig(config, "com.clickhouse", Level.ERROR);
        addLoggerConfig(config, "org.hibernate", Level.ERROR);

        // Makes loggers that already exist pick up the new logger configs and appenders.
        context.updateLoggers();
    }

    @Override
    public Object postProcessBeforeInstantiation(@Nonnull Class<?> beanClass, String beanName) throws BeansException {
        // Only these two bean names trigger the setup; every other bean passes straight through.
        if (beanName.equals("tomcatServletWebServerFactory") || beanName.equals("nettyReactiveWebServerFactory")) {
            createConfiguration();
        }
        // Returns the default result so Spring goes on to instantiate the bean normally.
        return InstantiationAwareBeanPostProcessor.super.postProcessBeforeInstantiation(beanClass, beanName);
    }
}
