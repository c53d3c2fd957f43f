// Stand-in for the maker's permission client library: registers the REST connector and the
// offset checker (base URL from "just-permission.api.url").
package de.braretix.permission.client.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Import(PermissionRequestConnectorConfiguration.class)
public @interface EnablePermissionRequestConnector {
}
