/*
 * Declares the non-null JDBC settings (URL, driver, user name and password) that the persistence
 * layer reads to open connections.
 */
package de.braretix.people.domain;

import de.braretix.toolbox.mybatis.SupportedJdbcDriver;

import javax.annotation.Nonnull;

/**
 * Configuration for JDBC connections.
 */
public interface JdbcConnectionConfiguration {

    @Nonnull
    String url();

    @Nonnull
    SupportedJdbcDriver driver();

    @Nonnull
    String username();

    @Nonnull
    String password();
}
