package de.braretix.people.config;

import java.time.Clock;

import javax.annotation.Nonnull;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Contains spring beans for providing {@link Clock} instances.
 */
@Configuration
public class ClockConfiguration {

  /**
   * Provides a clock that uses the system default zone.
   *
   * @return A clock instance
   */
  @Bean
  @Nonnull
  public Clock clock() {
    // Times depend on the host's default zone. Tests can replace this bean with a fixed clock.
    return Clock.systemDefaultZone();
  }
}
