/*
 * Registers an AuthorizationContextResolver with Spring MVC, so controller methods that declare an
 * AuthorizationContext parameter receive one built from the current JWT authentication through the
 * injected provider.
 */
package de.braretix.people.config;

import de.braretix.people.authorization.AuthorizationContextProvider;

import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@ParametersAreNonnullByDefault
public class PeopleWebConfig implements WebMvcConfigurer {

  private final AuthorizationContextProvider _authorizationContextProvider;

  @Autowired
  public PeopleWebConfig(final AuthorizationContextProvider authorizationContextProvider) {
    _authorizationContextProvider = authorizationContextProvider;
  }

  @Override
  public void addArgumentResolvers(final List<HandlerMethodArgumentResolver> argumentResolvers) {
    // A new resolver is created on each call, and every resolver shares the one injected provider.
    argumentResolvers.add(new AuthorizationContextResolver(_authorizationContextProvider));
  }
}
