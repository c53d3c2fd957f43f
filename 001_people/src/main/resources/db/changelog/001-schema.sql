--liquibase formatted sql
-- Tables of the JPA entities in persistence/model; names are Spring Boot's snake_case of the
-- entity and property names. created_at/updated_at come from DbAuditModel. No foreign keys:
-- profiles, groups and memberships arrive from Kafka in any order.

--changeset people:1
CREATE TABLE profile (
    id bigint PRIMARY KEY,
    uid uuid,
    tenant_id uuid,
    first_name text NOT NULL,
    last_name text NOT NULL,
    title text NOT NULL,
    additional_title text NOT NULL,
    profile_hash text NOT NULL,
    image_url text NOT NULL,
    birthday date,
    birthday_visibility varchar(16) NOT NULL,
    blocked boolean NOT NULL,
    active boolean NOT NULL,
    deleted boolean NOT NULL,
    modified_at timestamp with time zone NOT NULL,
    created_at timestamp with time zone NOT NULL,
    updated_at timestamp with time zone NOT NULL
);
CREATE INDEX profile_tenant_id_idx ON profile (tenant_id);

CREATE TABLE profile_attribute (
    id uuid PRIMARY KEY,
    profile_id bigint NOT NULL,
    name text NOT NULL,
    value text NOT NULL,
    sort integer NOT NULL
);
CREATE INDEX profile_attribute_profile_id_idx ON profile_attribute (profile_id);

CREATE TABLE profile_tenant (
    profile_id bigint NOT NULL,
    tenant_id uuid NOT NULL,
    created_at timestamp with time zone NOT NULL,
    updated_at timestamp with time zone NOT NULL,
    PRIMARY KEY (profile_id, tenant_id)
);

CREATE TABLE absence (
    profile_id bigint PRIMARY KEY,
    is_absent boolean NOT NULL,
    absence_note text NOT NULL,
    created_at timestamp with time zone NOT NULL,
    updated_at timestamp with time zone NOT NULL
);

CREATE TABLE birthday_reminder (
    profile_id bigint NOT NULL,
    reminder_profile_id bigint NOT NULL,
    created_at timestamp with time zone NOT NULL,
    updated_at timestamp with time zone NOT NULL,
    PRIMARY KEY (profile_id, reminder_profile_id)
);
CREATE INDEX birthday_reminder_reminder_profile_id_idx ON birthday_reminder (reminder_profile_id);

CREATE TABLE birthday_reminder_subscription (
    profile_id bigint PRIMARY KEY,
    created_at timestamp with time zone NOT NULL,
    updated_at timestamp with time zone NOT NULL
);

CREATE TABLE config (
    tenant_id uuid PRIMARY KEY,
    is_birthday_list_enabled boolean NOT NULL,
    is_absence_status_enabled boolean NOT NULL,
    is_absence_note_enabled boolean NOT NULL,
    absence_polling_interval_in_ms integer NOT NULL,
    scim_override_just_groups boolean NOT NULL,
    created_at timestamp with time zone NOT NULL,
    updated_at timestamp with time zone NOT NULL
);

CREATE TABLE external_link (
    id uuid PRIMARY KEY,
    uri text NOT NULL,
    tenant_id uuid NOT NULL,
    creator_id bigint NOT NULL,
    description text NOT NULL,
    created_at timestamp with time zone NOT NULL,
    updated_at timestamp with time zone NOT NULL
);
CREATE INDEX external_link_tenant_id_idx ON external_link (tenant_id);

-- import_method: ordinal of ImportMethod (LDAP 0, SCIM 1, UNKNOWN 2), the field has no @Enumerated.
CREATE TABLE user_group (
    id uuid PRIMARY KEY,
    tenant_id uuid NOT NULL,
    name text NOT NULL,
    creator_id bigint,
    all_tenant_users boolean NOT NULL,
    imported boolean NOT NULL,
    import_method smallint,
    created_at timestamp with time zone NOT NULL,
    updated_at timestamp with time zone NOT NULL
);
CREATE INDEX user_group_tenant_id_idx ON user_group (tenant_id);

CREATE TABLE user_group_member (
    profile_id bigint NOT NULL,
    user_group_id uuid NOT NULL,
    created_at timestamp with time zone NOT NULL,
    updated_at timestamp with time zone NOT NULL,
    PRIMARY KEY (user_group_id, profile_id)
);
CREATE INDEX user_group_member_profile_id_idx ON user_group_member (profile_id);

CREATE TABLE user_group_roles (
    user_group_id uuid NOT NULL,
    role text NOT NULL,
    user_group_role varchar(16) NOT NULL,
    created_at timestamp with time zone NOT NULL,
    updated_at timestamp with time zone NOT NULL,
    PRIMARY KEY (user_group_id, role)
);
CREATE INDEX user_group_roles_role_idx ON user_group_roles (role);
