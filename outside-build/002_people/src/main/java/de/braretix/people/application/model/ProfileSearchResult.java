/*
 * Pairs a Profile with a flag, set by whoever builds it, that records whether the profile is a
 * member of the context group. Both values are fixed at construction.
 */
package de.braretix.people.application.model;

import de.braretix.people.business.profile.model.Profile;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ProfileSearchResult {
	private final Profile _profile;
	private final boolean _memberOfContextGroup;

	public ProfileSearchResult(final Profile profile, final boolean memberOfContextGroup) {
		_profile = profile;
		_memberOfContextGroup = memberOfContextGroup;
	}

	@Nonnull
	public Profile getProfile() {
		return _profile;
	}

	public boolean isMemberOfContextGroup() {
		return _memberOfContextGroup;
	}

}
