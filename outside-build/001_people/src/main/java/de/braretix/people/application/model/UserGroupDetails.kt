/*
 * Pairs a user group with the actions and roles allowed on it.
 */
package de.braretix.people.application.model

import de.braretix.people.model.UserGroupRole

data class UserGroupDetails(val userGroup: UserGroupDto, val allowedActions: Set<Action>, val allowedRoles: Set<UserGroupRole>)
