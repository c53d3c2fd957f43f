/*
 * Serves REST endpoints under /api/config. One endpoint assembles the web client's config from the
 * caller's permissions, the feature toggles and whether the tenant has external links. The other
 * three create, list and delete external links. Every operation takes the tenant from the
 * authorization context and passes that context on to ConfigApplicationService, so no request
 * parameter or body picks the tenant.
 */
package de.braretix.people.controller;

import de.braretix.people.application.ConfigApplicationService;
import de.braretix.people.application.model.CreateLinkDto;
import de.braretix.people.authorization.AuthorizationContext;
import de.braretix.people.business.externallink.model.ExternalLinkConfig;
import de.braretix.people.config.FeatureToggleService;
import de.braretix.people.controller.model.Config;
import de.braretix.people.domain.model.externallink.ExternalLinkId;
import de.braretix.permission.client.model.CoreApp;
import de.braretix.permission.client.model.Role;

import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/config")
@ParametersAreNonnullByDefault
public class ConfigController {
  private final ConfigApplicationService _applicationService;
  private final FeatureToggleService _featureToggleService;
  
  @Autowired
  public ConfigController(final ConfigApplicationService applicationService, FeatureToggleService featureToggleService) {
    _applicationService = applicationService;
    _featureToggleService = featureToggleService;
  }
  
  @Nonnull
  @GetMapping()
  @ApiOperation("Get the config object for the people webclient.")
  public Config config(final AuthorizationContext authCtx) {
    // Loads the whole link list just to test whether it is empty. An empty list gives false.
    final boolean hasConfiguredLinks = !_applicationService.getExternalLinks(authCtx.getTenantId(), authCtx).isEmpty();
    // Arguments are positional and must match the Config constructor: profile id, group creation
    // right, search URL, search field id, link flag, tenant management right, export right.
    return new Config(authCtx.getProfileId(), mayCreateUserGroups(authCtx), _featureToggleService.getExternalSearchUrl(),
        _featureToggleService.getExternalSearchProfileFieldId(), hasConfiguredLinks, mayManageTenant(authCtx),
        mayExportUsers(authCtx));
  }
  
  private boolean mayCreateUserGroups(final AuthorizationContext authCtx) {
    // Creating user groups requires write access to the PEOPLE app for the tenant's id.
    return authCtx.may(Role.writeApp(CoreApp.PEOPLE, authCtx.getTenantId().getId()));
  }
  
  private boolean mayManageTenant(final AuthorizationContext authCtx) {
    // Builds the manage role from the tenant id's toString, not from getId as the two app-level
    // checks do.
    return authCtx.may(Role.manage(authCtx.getTenantId().toString()));
  }
  
  private boolean mayExportUsers(final AuthorizationContext authCtx) {
    // Exporting requires the export role on the PEOPLE app for the tenant's id.
    return authCtx.may(Role.exportApp(CoreApp.PEOPLE, authCtx.getTenantId().getId()));
  }
  
  @Nonnull
  @PostMapping(path = "/link")
  @ApiOperation("Creates a link pointing to an external resource")
  public ExternalLinkId createExternalLink(final AuthorizationContext authCtx, @RequestBody final CreateLinkDto createLinkDto) {
    // Returns the new link's id. The tenant comes from the context, whatever the dto holds.
    return _applicationService.createExternalLink(authCtx.getTenantId(), createLinkDto, authCtx);
  }
  
  @Nonnull
  @GetMapping(path = "/links")
  @ApiOperation("List all configured external links on a tenant")
  public List<ExternalLinkConfig> getExternalLinks(final AuthorizationContext authCtx) {
    return _applicationService.getExternalLinks(authCtx.getTenantId(), authCtx);
  }
  
  @DeleteMapping(path = "/links")
  @ApiOperation("Delete all the given external links on the given tenant")
  public void deleteExternalLinks(final AuthorizationContext authCtx, @RequestBody final List<ExternalLinkId> linkIds) {
    // The ids arrive in the body of the DELETE request. The list is passed through unchanged,
    // including when it is empty.
    _applicationService.deleteExternalLinks(authCtx.getTenantId(), linkIds, authCtx);
  }
  
}
