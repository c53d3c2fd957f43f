/*
 * Contract for checking attribute names, either one at a time or as a whole list in a single call.
 */
package de.braretix.people.business.profile;

import com.google.common.collect.ImmutableList;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface AttributeNameValidator {

    boolean attributeNamesAreValid(ImmutableList<String> attributeNames);

    boolean attributeNameIsValid(String attributeName);
}
