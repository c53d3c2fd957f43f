/*
 * How much of a birthday is shown.
 */
package de.braretix.people.business.profile.model

enum class BirthdayVisibility {
	NONE,
	JUST_DAY,
	FULL
}
