-- The case-management schema (PostgreSQL). Every statement may run again: the web application
-- runs this script at each start. The schema name is the metadata property DB.Schema.

CREATE SCHEMA IF NOT EXISTS casemgmt;

-- CASE: live rows (current version), version history, user-defined field values, user groups
CREATE SEQUENCE IF NOT EXISTS casemgmt.case_rk_seq;

CREATE TABLE IF NOT EXISTS casemgmt.CASE_LIVE (
	case_rk bigint not null primary key,
	case_id varchar(64),
	source_system_cd varchar(10),
	case_type_cd varchar(32),
	case_category_cd varchar(32),
	case_subcategory_cd varchar(32),
	case_status_cd varchar(32),
	case_desc varchar(100),
	priority_cd varchar(32),
	investigator_user_id varchar(60),
	ui_def_file_nm varchar(100),
	open_dttm timestamp,
	close_dttm timestamp,
	reopen_dttm timestamp,
	create_dttm timestamp,
	create_user_id varchar(60),
	version_no bigint not null default 1,
	valid_from_dttm timestamp not null default clock_timestamp(),
	valid_to_dttm timestamp
);

CREATE TABLE IF NOT EXISTS casemgmt.CASE_VERSION (LIKE casemgmt.CASE_LIVE, primary key (case_rk, version_no));

CREATE TABLE IF NOT EXISTS casemgmt.CASE_UDF_CHAR_VALUE (
	case_rk bigint not null,
	valid_from_dttm timestamp not null,
	udf_table_nm varchar(32) not null,
	udf_nm varchar(32) not null,
	row_no integer not null,
	udf_value varchar(4000),
	primary key (case_rk, valid_from_dttm, udf_table_nm, udf_nm, row_no)
);

CREATE TABLE IF NOT EXISTS casemgmt.CASE_UDF_NUM_VALUE (
	case_rk bigint not null,
	valid_from_dttm timestamp not null,
	udf_table_nm varchar(32) not null,
	udf_nm varchar(32) not null,
	row_no integer not null,
	udf_value numeric,
	primary key (case_rk, valid_from_dttm, udf_table_nm, udf_nm, row_no)
);

CREATE TABLE IF NOT EXISTS casemgmt.CASE_UDF_DATE_VALUE (
	case_rk bigint not null,
	valid_from_dttm timestamp not null,
	udf_table_nm varchar(32) not null,
	udf_nm varchar(32) not null,
	row_no integer not null,
	udf_value timestamp,
	primary key (case_rk, valid_from_dttm, udf_table_nm, udf_nm, row_no)
);

CREATE TABLE IF NOT EXISTS casemgmt.CASE_X_USER_GROUP (
	case_rk bigint not null,
	user_group_nm varchar(60) not null,
	primary key (case_rk, user_group_nm)
);

-- INCIDENT: live rows (current version), version history, user-defined field values, user groups
CREATE SEQUENCE IF NOT EXISTS casemgmt.incident_rk_seq;

CREATE TABLE IF NOT EXISTS casemgmt.INCIDENT_LIVE (
	incident_rk bigint not null primary key,
	incident_id varchar(64),
	source_system_cd varchar(10),
	incident_type_cd varchar(32),
	incident_category_cd varchar(32),
	incident_subcategory_cd varchar(32),
	incident_status_cd varchar(32),
	incident_desc varchar(100),
	investigator_user_id varchar(60),
	case_rk bigint,
	ui_def_file_nm varchar(100),
	incident_from_dt date,
	incident_to_dt date,
	create_dttm timestamp,
	create_user_id varchar(60),
	version_no bigint not null default 1,
	valid_from_dttm timestamp not null default clock_timestamp(),
	valid_to_dttm timestamp
);

CREATE TABLE IF NOT EXISTS casemgmt.INCIDENT_VERSION (LIKE casemgmt.INCIDENT_LIVE, primary key (incident_rk, version_no));

CREATE TABLE IF NOT EXISTS casemgmt.INCIDENT_UDF_CHAR_VALUE (
	incident_rk bigint not null,
	valid_from_dttm timestamp not null,
	udf_table_nm varchar(32) not null,
	udf_nm varchar(32) not null,
	row_no integer not null,
	udf_value varchar(4000),
	primary key (incident_rk, valid_from_dttm, udf_table_nm, udf_nm, row_no)
);

CREATE TABLE IF NOT EXISTS casemgmt.INCIDENT_UDF_NUM_VALUE (
	incident_rk bigint not null,
	valid_from_dttm timestamp not null,
	udf_table_nm varchar(32) not null,
	udf_nm varchar(32) not null,
	row_no integer not null,
	udf_value numeric,
	primary key (incident_rk, valid_from_dttm, udf_table_nm, udf_nm, row_no)
);

CREATE TABLE IF NOT EXISTS casemgmt.INCIDENT_UDF_DATE_VALUE (
	incident_rk bigint not null,
	valid_from_dttm timestamp not null,
	udf_table_nm varchar(32) not null,
	udf_nm varchar(32) not null,
	row_no integer not null,
	udf_value timestamp,
	primary key (incident_rk, valid_from_dttm, udf_table_nm, udf_nm, row_no)
);

CREATE TABLE IF NOT EXISTS casemgmt.INCIDENT_X_USER_GROUP (
	incident_rk bigint not null,
	user_group_nm varchar(60) not null,
	primary key (incident_rk, user_group_nm)
);

-- PARTY: live rows (current version), version history, user-defined field values, user groups
CREATE SEQUENCE IF NOT EXISTS casemgmt.party_rk_seq;

CREATE TABLE IF NOT EXISTS casemgmt.PARTY_LIVE (
	party_rk bigint not null primary key,
	party_id varchar(64),
	source_system_cd varchar(10),
	party_type_cd varchar(32),
	party_category_cd varchar(32),
	party_subcategory_cd varchar(32),
	party_full_nm varchar(100),
	individual_flg boolean,
	ui_def_file_nm varchar(100),
	create_dttm timestamp,
	create_user_id varchar(60),
	version_no bigint not null default 1,
	valid_from_dttm timestamp not null default clock_timestamp(),
	valid_to_dttm timestamp
);

CREATE TABLE IF NOT EXISTS casemgmt.PARTY_VERSION (LIKE casemgmt.PARTY_LIVE, primary key (party_rk, version_no));

CREATE TABLE IF NOT EXISTS casemgmt.PARTY_UDF_CHAR_VALUE (
	party_rk bigint not null,
	valid_from_dttm timestamp not null,
	udf_table_nm varchar(32) not null,
	udf_nm varchar(32) not null,
	row_no integer not null,
	udf_value varchar(4000),
	primary key (party_rk, valid_from_dttm, udf_table_nm, udf_nm, row_no)
);

CREATE TABLE IF NOT EXISTS casemgmt.PARTY_UDF_NUM_VALUE (
	party_rk bigint not null,
	valid_from_dttm timestamp not null,
	udf_table_nm varchar(32) not null,
	udf_nm varchar(32) not null,
	row_no integer not null,
	udf_value numeric,
	primary key (party_rk, valid_from_dttm, udf_table_nm, udf_nm, row_no)
);

CREATE TABLE IF NOT EXISTS casemgmt.PARTY_UDF_DATE_VALUE (
	party_rk bigint not null,
	valid_from_dttm timestamp not null,
	udf_table_nm varchar(32) not null,
	udf_nm varchar(32) not null,
	row_no integer not null,
	udf_value timestamp,
	primary key (party_rk, valid_from_dttm, udf_table_nm, udf_nm, row_no)
);

CREATE TABLE IF NOT EXISTS casemgmt.PARTY_X_USER_GROUP (
	party_rk bigint not null,
	user_group_nm varchar(60) not null,
	primary key (party_rk, user_group_nm)
);

-- RR: live rows (current version), version history, user-defined field values, user groups
CREATE SEQUENCE IF NOT EXISTS casemgmt.rr_rk_seq;

CREATE TABLE IF NOT EXISTS casemgmt.RR_LIVE (
	rr_rk bigint not null primary key,
	rr_id varchar(64),
	source_system_cd varchar(10),
	rr_type_cd varchar(32),
	rr_category_cd varchar(32),
	rr_subcategory_cd varchar(32),
	rr_status_cd varchar(32),
	rr_ready_cd varchar(32),
	owner_user_id varchar(60),
	form_config_rk bigint,
	parent_object_rk bigint,
	parent_object_nm varchar(32),
	parent_create_dttm timestamp,
	efile_rk bigint,
	efile_report_seq_no integer,
	prev_rr_rk bigint,
	root_rr_rk bigint,
	correction_flg boolean not null default false,
	report_link_rk bigint,
	open_flg boolean not null default true,
	rr_agency_ref_id varchar(64),
	x_prepared_dt date,
	ui_def_file_nm varchar(100),
	create_dttm timestamp,
	create_user_id varchar(60),
	version_no bigint not null default 1,
	valid_from_dttm timestamp not null default clock_timestamp(),
	valid_to_dttm timestamp
);

CREATE TABLE IF NOT EXISTS casemgmt.RR_VERSION (LIKE casemgmt.RR_LIVE, primary key (rr_rk, version_no));

CREATE TABLE IF NOT EXISTS casemgmt.RR_UDF_CHAR_VALUE (
	rr_rk bigint not null,
	valid_from_dttm timestamp not null,
	udf_table_nm varchar(32) not null,
	udf_nm varchar(32) not null,
	row_no integer not null,
	udf_value varchar(4000),
	primary key (rr_rk, valid_from_dttm, udf_table_nm, udf_nm, row_no)
);

CREATE TABLE IF NOT EXISTS casemgmt.RR_UDF_NUM_VALUE (
	rr_rk bigint not null,
	valid_from_dttm timestamp not null,
	udf_table_nm varchar(32) not null,
	udf_nm varchar(32) not null,
	row_no integer not null,
	udf_value numeric,
	primary key (rr_rk, valid_from_dttm, udf_table_nm, udf_nm, row_no)
);

CREATE TABLE IF NOT EXISTS casemgmt.RR_UDF_DATE_VALUE (
	rr_rk bigint not null,
	valid_from_dttm timestamp not null,
	udf_table_nm varchar(32) not null,
	udf_nm varchar(32) not null,
	row_no integer not null,
	udf_value timestamp,
	primary key (rr_rk, valid_from_dttm, udf_table_nm, udf_nm, row_no)
);

CREATE TABLE IF NOT EXISTS casemgmt.RR_X_USER_GROUP (
	rr_rk bigint not null,
	user_group_nm varchar(60) not null,
	primary key (rr_rk, user_group_nm)
);

-- EFILE: live rows (current version), version history, user-defined field values, user groups
CREATE SEQUENCE IF NOT EXISTS casemgmt.efile_rk_seq;

CREATE TABLE IF NOT EXISTS casemgmt.EFILE_LIVE (
	efile_rk bigint not null primary key,
	efile_id varchar(64),
	source_system_cd varchar(10),
	efile_type_cd varchar(32),
	efile_category_cd varchar(32),
	efile_subcategory_cd varchar(32),
	efile_status_cd varchar(32),
	efile_desc varchar(100),
	owner_user_id varchar(60),
	form_config_rk bigint,
	ui_def_file_nm varchar(100),
	create_dttm timestamp,
	create_user_id varchar(60),
	version_no bigint not null default 1,
	valid_from_dttm timestamp not null default clock_timestamp(),
	valid_to_dttm timestamp
);

CREATE TABLE IF NOT EXISTS casemgmt.EFILE_VERSION (LIKE casemgmt.EFILE_LIVE, primary key (efile_rk, version_no));

CREATE TABLE IF NOT EXISTS casemgmt.EFILE_UDF_CHAR_VALUE (
	efile_rk bigint not null,
	valid_from_dttm timestamp not null,
	udf_table_nm varchar(32) not null,
	udf_nm varchar(32) not null,
	row_no integer not null,
	udf_value varchar(4000),
	primary key (efile_rk, valid_from_dttm, udf_table_nm, udf_nm, row_no)
);

CREATE TABLE IF NOT EXISTS casemgmt.EFILE_UDF_NUM_VALUE (
	efile_rk bigint not null,
	valid_from_dttm timestamp not null,
	udf_table_nm varchar(32) not null,
	udf_nm varchar(32) not null,
	row_no integer not null,
	udf_value numeric,
	primary key (efile_rk, valid_from_dttm, udf_table_nm, udf_nm, row_no)
);

CREATE TABLE IF NOT EXISTS casemgmt.EFILE_UDF_DATE_VALUE (
	efile_rk bigint not null,
	valid_from_dttm timestamp not null,
	udf_table_nm varchar(32) not null,
	udf_nm varchar(32) not null,
	row_no integer not null,
	udf_value timestamp,
	primary key (efile_rk, valid_from_dttm, udf_table_nm, udf_nm, row_no)
);

CREATE TABLE IF NOT EXISTS casemgmt.EFILE_X_USER_GROUP (
	efile_rk bigint not null,
	user_group_nm varchar(60) not null,
	primary key (efile_rk, user_group_nm)
);

-- the user groups that may use a type, category and subcategory of an entity; blank lower levels
-- grant every value below
CREATE TABLE IF NOT EXISTS casemgmt.TCS_X_USER_GROUP (
	entity_nm varchar(32) not null,
	type_cd varchar(32),
	category_cd varchar(32),
	subcategory_cd varchar(32),
	user_group_nm varchar(60) not null,
	unique nulls not distinct (entity_nm, type_cd, category_cd, subcategory_cd, user_group_nm)
);

CREATE UNIQUE INDEX IF NOT EXISTS case_live_natural_key ON casemgmt.CASE_LIVE (source_system_cd, case_id);
CREATE UNIQUE INDEX IF NOT EXISTS incident_live_natural_key ON casemgmt.INCIDENT_LIVE (source_system_cd, incident_id);
CREATE UNIQUE INDEX IF NOT EXISTS party_live_natural_key ON casemgmt.PARTY_LIVE (source_system_cd, party_id);
CREATE UNIQUE INDEX IF NOT EXISTS rr_live_natural_key ON casemgmt.RR_LIVE (source_system_cd, rr_id);
CREATE UNIQUE INDEX IF NOT EXISTS efile_live_natural_key ON casemgmt.EFILE_LIVE (source_system_cd, efile_id);
CREATE INDEX IF NOT EXISTS incident_live_case ON casemgmt.INCIDENT_LIVE (case_rk);
CREATE INDEX IF NOT EXISTS rr_live_parent ON casemgmt.RR_LIVE (parent_object_nm, parent_object_rk);
CREATE INDEX IF NOT EXISTS rr_live_efile ON casemgmt.RR_LIVE (efile_rk);
CREATE INDEX IF NOT EXISTS rr_live_root ON casemgmt.RR_LIVE (root_rr_rk);

-- the parties of cases, incidents and reports
CREATE TABLE IF NOT EXISTS casemgmt.CASE_X_PARTY (
	case_rk bigint not null,
	party_rk bigint not null,
	rel_type_cd varchar(32) not null default '',
	rel_desc varchar(100),
	primary key (case_rk, party_rk, rel_type_cd)
);

CREATE TABLE IF NOT EXISTS casemgmt.INCIDENT_X_PARTY (
	incident_rk bigint not null,
	party_rk bigint not null,
	rel_type_cd varchar(32) not null default '',
	rel_desc varchar(100),
	primary key (incident_rk, party_rk, rel_type_cd)
);

CREATE TABLE IF NOT EXISTS casemgmt.RR_X_PARTY (
	rr_rk bigint not null,
	party_rk bigint not null,
	rel_type_cd varchar(32) not null default '',
	rel_desc varchar(100),
	primary key (rr_rk, party_rk, rel_type_cd)
);

-- the user-defined fields of the entities (udf_type_nm is a FieldType name)
CREATE TABLE IF NOT EXISTS casemgmt.UDF_DEF (
	entity_nm varchar(32) not null,
	udf_table_nm varchar(32) not null,
	udf_nm varchar(32) not null,
	udf_type_nm varchar(16) not null,
	max_char_cnt integer,
	primary key (udf_table_nm, udf_nm)
);

-- who holds the lock on an entity
CREATE TABLE IF NOT EXISTS casemgmt.ECM_ENTITY_LOCK (
	entity_rk bigint not null,
	entity_nm varchar(32) not null,
	lock_user_id varchar(60) not null,
	lock_dttm timestamp not null default clock_timestamp(),
	primary key (entity_rk, entity_nm)
);

-- the reference tables (code lists), one row per code
CREATE TABLE IF NOT EXISTS casemgmt.REF_TABLE_VALUE (
	ref_table_nm varchar(32) not null,
	value_cd varchar(32) not null,
	value_desc varchar(100),
	display_order_no integer,
	active_flg boolean not null default true,
	primary key (ref_table_nm, value_cd)
);

-- the forms that reports and e-files are filed on
CREATE SEQUENCE IF NOT EXISTS casemgmt.form_config_rk_seq;

CREATE TABLE IF NOT EXISTS casemgmt.FORM_CONFIG (
	form_config_rk bigint not null primary key,
	form_agency_cd varchar(32),
	form_type_cd varchar(32),
	form_country_cd varchar(3),
	rr_type_cd varchar(32),
	rr_category_cd varchar(32),
	rr_subcategory_cd varchar(32),
	max_report_cnt integer,
	ui_def_file_nm varchar(100)
);

-- the events recorded on the entities
CREATE SEQUENCE IF NOT EXISTS casemgmt.event_rk_seq;

CREATE TABLE IF NOT EXISTS casemgmt.ECM_EVENT (
	event_rk bigint not null default nextval('casemgmt.event_rk_seq') primary key,
	entity_nm varchar(32) not null,
	entity_rk bigint not null,
	event_type_cd varchar(32) not null,
	event_desc varchar(4000),
	create_user_id varchar(60),
	create_dttm timestamp not null default clock_timestamp()
);
CREATE INDEX IF NOT EXISTS ecm_event_entity ON casemgmt.ECM_EVENT (entity_nm, entity_rk);

-- the keys of linked report groups
CREATE SEQUENCE IF NOT EXISTS casemgmt.report_link_rk_seq;

-- the financial items of the incidents (case_rk once copied to a case) and the institutions they name
CREATE SEQUENCE IF NOT EXISTS casemgmt.financial_item_rk_seq;

CREATE TABLE IF NOT EXISTS casemgmt.FINANCIAL_ITEM_LIVE (
	financial_item_rk bigint not null primary key,
	financial_item_id varchar(64),
	source_system_cd varchar(10),
	financial_item_type_cd varchar(32),
	incident_rk bigint,
	case_rk bigint,
	institution_rk bigint,
	transaction_dttm timestamp,
	transaction_amt numeric,
	currency_cd varchar(3)
);
CREATE INDEX IF NOT EXISTS financial_item_live_incident ON casemgmt.FINANCIAL_ITEM_LIVE (incident_rk);
CREATE INDEX IF NOT EXISTS financial_item_live_case ON casemgmt.FINANCIAL_ITEM_LIVE (case_rk);

CREATE TABLE IF NOT EXISTS casemgmt.INSTITUTION (
	institution_rk bigint not null primary key,
	institution_id varchar(64),
	institution_nm varchar(100),
	institution_tin varchar(32),
	country_cd varchar(3)
);

-- the entities with their derived fields, read when a search sorts on one of those

CREATE OR REPLACE VIEW casemgmt.CASE_VIEW AS SELECT e.*, (select count(*) from casemgmt.INCIDENT_LIVE i where i.case_rk = e.case_rk) as incident_cnt FROM casemgmt.CASE_LIVE e;

CREATE OR REPLACE VIEW casemgmt.INCIDENT_VIEW AS SELECT e.*, (select count(*) from casemgmt.INCIDENT_X_PARTY x where x.incident_rk = e.incident_rk) as party_cnt FROM casemgmt.INCIDENT_LIVE e;

CREATE OR REPLACE VIEW casemgmt.PARTY_VIEW AS SELECT e.*, (select count(*) from casemgmt.CASE_X_PARTY x where x.party_rk = e.party_rk) as case_cnt FROM casemgmt.PARTY_LIVE e;

CREATE OR REPLACE VIEW casemgmt.RR_VIEW AS SELECT e.*, (select count(*) from casemgmt.RR_LIVE c where c.prev_rr_rk = e.rr_rk) as correction_cnt FROM casemgmt.RR_LIVE e;

CREATE OR REPLACE VIEW casemgmt.EFILE_VIEW AS SELECT e.*, (select count(*) from casemgmt.RR_LIVE r where r.efile_rk = e.efile_rk) as report_cnt FROM casemgmt.EFILE_LIVE e;


-- The temporary key table that list queries join on is a temporary table of each connection,
-- made on first use by TemporaryTableDao (ecm_temp_key).
