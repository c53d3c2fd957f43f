/*
 * When performance.logging.enabled is set to anything but false, switches on PerformanceLogger and
 * wraps calls to methods in the de.braretix.people package tree with it, using configurable info
 * and warning thresholds.
 */
package de.braretix.people.config;

import de.braretix.toolbox.performance.PerformanceLogger;

import java.util.concurrent.TimeUnit;

import javax.annotation.ParametersAreNonnullByDefault;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

@Aspect
@Configuration
@ParametersAreNonnullByDefault
@EnableAspectJAutoProxy
@ConditionalOnProperty(name = "performance.logging.enabled")
public class PerformanceLoggerConfiguration
{
	public PerformanceLoggerConfiguration(
		@Value("${performance.logging.infoMillis:50}")
        final int infoMillis,

		@Value("${performance.logging.warnMillis:100}")
        final int warnMillis
	)
	{
		// These are static calls on PerformanceLogger, not per-bean settings; the defaults are 50
		// ms and 100 ms, and 50 ms becomes 50,000,000 ns.
		PerformanceLogger.setPerformanceLoggerEnabled(true);
		PerformanceLogger.setThresholdTotalNanos(TimeUnit.MILLISECONDS.toNanos(infoMillis));
		PerformanceLogger.setThresholdWarnNanos(TimeUnit.MILLISECONDS.toNanos(warnMillis));
	}

	/**
	 * Spring AOP applies this only to calls that pass through bean proxies, so a bean calling its
	 * own methods is not timed.
	 */
	@Around("within(de.braretix.people..*)")
	public Object invokePerformanceLogger(final ProceedingJoinPoint joinPoint) throws Throwable
	{
		return PerformanceLogger.logJoinPoint(joinPoint);
	}
}
