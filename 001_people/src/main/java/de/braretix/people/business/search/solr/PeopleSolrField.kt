/*
 * Defines the Solr field names as compile-time string constants, so other code can refer to one
 * shared spelling of each field instead of repeating literals.
 */
package de.braretix.people.business.search.solr

object PeopleSolrField {
    const val FIRST_NAME = "firstName"
    const val LAST_NAME = "lastName"
    const val TITLE = "title"
    const val ADDITIONAL_TITLE = "additionalTitle"
    const val ID = "id"
    const val PROFILE_HASH = "profileHash"
    const val IMAGE_URL = "imageUrl"
    const val BIRTH_DAY = "birthDay"
    const val BIRTH_MONTH = "birthMonth"
    const val BLOCKED = "blocked"
    const val ACTIVE = "active"
    const val TYPE = "type"

    const val NAME = "name"
    const val NAME_PHONETIC = "namePhonetic"
    /**
     * The mixed snake_case and camelCase values must match the index schema exactly as written, so
     * the spellings here must not be normalised.
     */
    const val NAME_SORT = "name_sort"
    const val USER_GROUP_IDS = "userGroupIds"
    const val TENANT_IDS = "tenantIds"
    const val VISIBLE_FOR_ROLES = "visible_for_roles"
    const val SEARCHABLE_DYNAMICS = "searchableDynamics"
    const val SEARCHABLE_PHONE_NUMBERS = "searchablePhoneNumbers"
    const val USER_GROUP_NAME = "userGroupName"
    const val USER_GROUP_ALL_TENANT_USERS = "userGroupAllTenantUsers"
    const val USER_GROUP_IMPORTED = "userGroupImported"
    const val PROFILE_DYNAMIC_PREFIX = "profile_dynamic_"
    const val PROFILE_FACET_DYNAMIC_PREFIX = "profile_facet_dynamic_"
    const val PROFILE_PHONE_NUMBER_DYNAMIC_PREFIX = "profile_phone_number_dynamic_"
    const val TIMESTAMP = "timestamp"
    /**
     * In Solr, score is the pseudo-field that holds a document's relevance score.
     */
    const val SCORE = "score"
}
