package de.braretix.people.domain.impl.search;

/**
 * constant collection for solr field names
 */
class PeopleSolrField
{

  /**
   * configurable prefix for indexed dynamics
   */
  static final String PROFILE_DYNAMIC_PREFIX = "profile_dynamic_";

  /**
   * configurable prefix for indexed dynamics that are used as a facet
   */
  static final String PROFILE_FACET_DYNAMIC_PREFIX = "profile_facet_dynamic_";

  /**
   * Prefix for phone numbers of profiles
   */
  static final String PROFILE_PHONE_NUMBER_DYNAMIC_PREFIX =
      "profile_phone_number_dynamic_";

  /**
   * Field for ID of profile
   */
  static final String ID = "id";

  /**
   * Field for first name
   */
  static final String FIRST_NAME = "firstName";

  /**
   * Field for last name
   */
  static final String LAST_NAME = "lastName";

  /**
   * Field for title
   */
  static final String TITLE = "title";

  /**
   * Field for additional title
   */
  static final String ADDITIONAL_TITLE = "additionalTitle";

  /**
   * Field for the profile hash
   */
  static final String PROFILE_HASH = "profileHash";

  /**
   * Field for image url
   */
  static final String IMAGE_URL = "imageUrl";

  /**
   * Field for blocked
   */
  static final String BLOCKED = "blocked";

  /**
   * Field for active
   */
  static final String ACTIVE = "active";

  /**
   * Field for profile type
   */
  static final String TYPE = "type";

  /**
   * Field for all names of a profile
   */
  static final String NAME = "name";

  /**
   * Fieldfor the phonetic version of all names of a profile
   */
  static final String NAME_PHONETIC = "namePhonetic";

  /**
   * Field for the sorted name
   */
  static final String NAME_SORT = "name_sort";

  /**
   * Field for ids of groups
   */
  static final String USER_GROUP_IDS = "userGroupIds";

  /**
   * Field for the tenants of the user group
   */
  static final String TENANT_IDS = "tenantIds";

  /**
   * Field for groups visibility
   */
  static final String VISIBLE_FOR_ROLES = "visible_for_roles";

  /**
   * Field for all values of a dynamic attribute
   */
  static final String SEARCHABLE_DYNAMICS = "searchableDynamics";

  /**
   * Field for all values of phone numbers
   */
  static final String SEARCHABLE_PHONE_NUMBERS = "searchablePhoneNumbers";

  /**
   * Field for name of groups
   */
  static final String USER_GROUP_NAME = "userGroupName";

  /**
   * Field for flag that indicates if user group will use all tenant users
   */
  static final String USER_GROUP_ALL_TENANT_USERS = "userGroupAllTenantUsers";

  /**
   * Field for flag that indicates if user group is imported
   */
  static final String USER_GROUP_IMPORTED = "userGroupImported";

  /**
   * Field for the time stamp of the indexation
   */
  static final String TIMESTAMP = "timestamp";

  /**
   * Pseudo field for search scores in result documents
   */
  static final String SCORE = "score";

}
