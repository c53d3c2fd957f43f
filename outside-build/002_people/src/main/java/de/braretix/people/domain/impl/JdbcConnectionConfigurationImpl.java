/*
 * Holds a JDBC URL, user and password fixed at construction and exposes them through
 * JdbcConnectionConfiguration. It derives the driver from the URL instead of storing it.
 */
package de.braretix.people.domain.impl;

import de.braretix.people.domain.JdbcConnectionConfiguration;
import de.braretix.toolbox.mybatis.SupportedJdbcDriver;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Configuration for JDBC connections.
 */
@ParametersAreNonnullByDefault
public class JdbcConnectionConfigurationImpl implements JdbcConnectionConfiguration {

    private final String _jdbcUrl;
    private final String _jdbcUser;
    private final String _jdbcPassword;

    public JdbcConnectionConfigurationImpl(
        final String jdbcUrl, final String jdbcUser, final String jdbcPassword) {
        super();

        _jdbcUrl = jdbcUrl;
        _jdbcUser = jdbcUser;
        _jdbcPassword = jdbcPassword;
    }

    @Override
    public String url() {
        return _jdbcUrl;
    }

    @Override
    public SupportedJdbcDriver driver() {
        // The driver is recomputed from the URL on every call, so it always follows url() and
        // there is no separate driver setting to keep in step.
        return SupportedJdbcDriver.driverFromUrl(_jdbcUrl);
    }

    @Override
    public String username() {
        return _jdbcUser;
    }

    @Override
    public String password() {
        return _jdbcPassword;
    }
}
