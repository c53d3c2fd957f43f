// Stand-in for the maker's permission client library: the beans behind @EnablePermissionRequestConnector.
package de.braretix.permission.client.rest;

import de.braretix.permission.client.PermissionOffsetChecker;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ParametersAreNonnullByDefault
public class PermissionRequestConnectorConfiguration {
  @Bean
  public JustPermissionRequestConnector justPermissionRequestConnector(
      @Value("${just-permission.api.url:http://127.0.0.1:8091}") String apiUrl) {
    return new JustPermissionRequestConnector(apiUrl);
  }

  @Bean
  public PermissionOffsetChecker permissionOffsetChecker(JustPermissionRequestConnector connector) {
    return new PermissionOffsetChecker(connector);
  }
}
