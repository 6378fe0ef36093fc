-- Reference rows that the pages and searches show. Every statement may run again: rows that
-- are there already are kept.

INSERT INTO casemgmt.REF_TABLE_VALUE (ref_table_nm, value_cd, value_desc, display_order_no) VALUES
	('RT_SOURCE_SYSTEM', 'ECM', 'Case Management', 1),
	('RT_SOURCE_SYSTEM', 'FDS', 'Fraud Detection', 2),
	('RT_SOURCE_SYSTEM', 'AML', 'Anti-Money Laundering', 3)
ON CONFLICT DO NOTHING;

INSERT INTO casemgmt.REF_TABLE_VALUE (ref_table_nm, value_cd, value_desc, display_order_no) VALUES
	('RT_CASE_TYPE', 'FRAUD', 'Fraud', 1),
	('RT_CASE_TYPE', 'AML', 'Money Laundering', 2),
	('RT_CASE_TYPE', 'COMPL', 'Compliance', 3)
ON CONFLICT DO NOTHING;

INSERT INTO casemgmt.REF_TABLE_VALUE (ref_table_nm, value_cd, value_desc, display_order_no) VALUES
	('RT_CASE_CATEGORY', 'INT', 'Internal', 1),
	('RT_CASE_CATEGORY', 'EXT', 'External', 2)
ON CONFLICT DO NOTHING;

INSERT INTO casemgmt.REF_TABLE_VALUE (ref_table_nm, value_cd, value_desc, display_order_no) VALUES
	('RT_CASE_SUBCATEGORY', 'CARD', 'Card', 1),
	('RT_CASE_SUBCATEGORY', 'ACCT', 'Account', 2),
	('RT_CASE_SUBCATEGORY', 'LOAN', 'Loan', 3)
ON CONFLICT DO NOTHING;

INSERT INTO casemgmt.REF_TABLE_VALUE (ref_table_nm, value_cd, value_desc, display_order_no) VALUES
	('RT_CASE_STATUS', 'OPEN', 'Open', 1),
	('RT_CASE_STATUS', 'INVEST', 'Under Investigation', 2),
	('RT_CASE_STATUS', 'CLOSED', 'Closed', 3),
	('RT_CASE_STATUS', 'REOPEN', 'Reopened', 4)
ON CONFLICT DO NOTHING;

INSERT INTO casemgmt.REF_TABLE_VALUE (ref_table_nm, value_cd, value_desc, display_order_no) VALUES
	('RT_INCIDENT_TYPE', 'ALERT', 'Alert', 1),
	('RT_INCIDENT_TYPE', 'TIP', 'Tip', 2),
	('RT_INCIDENT_TYPE', 'REFERRAL', 'Referral', 3)
ON CONFLICT DO NOTHING;

INSERT INTO casemgmt.REF_TABLE_VALUE (ref_table_nm, value_cd, value_desc, display_order_no) VALUES
	('RT_INCIDENT_CATEGORY', 'INT', 'Internal', 1),
	('RT_INCIDENT_CATEGORY', 'EXT', 'External', 2)
ON CONFLICT DO NOTHING;

INSERT INTO casemgmt.REF_TABLE_VALUE (ref_table_nm, value_cd, value_desc, display_order_no) VALUES
	('RT_INCIDENT_SUBCATEGORY', 'CARD', 'Card', 1),
	('RT_INCIDENT_SUBCATEGORY', 'ACCT', 'Account', 2),
	('RT_INCIDENT_SUBCATEGORY', 'LOAN', 'Loan', 3)
ON CONFLICT DO NOTHING;

INSERT INTO casemgmt.REF_TABLE_VALUE (ref_table_nm, value_cd, value_desc, display_order_no) VALUES
	('RT_INCIDENT_STATUS', 'NEW', 'New', 1),
	('RT_INCIDENT_STATUS', 'ASSIGNED', 'Assigned', 2),
	('RT_INCIDENT_STATUS', 'CLOSED', 'Closed', 3)
ON CONFLICT DO NOTHING;

INSERT INTO casemgmt.REF_TABLE_VALUE (ref_table_nm, value_cd, value_desc, display_order_no) VALUES
	('RT_PARTY_TYPE', 'IND', 'Individual', 1),
	('RT_PARTY_TYPE', 'ORG', 'Organization', 2)
ON CONFLICT DO NOTHING;

INSERT INTO casemgmt.REF_TABLE_VALUE (ref_table_nm, value_cd, value_desc, display_order_no) VALUES
	('RT_PARTY_CATEGORY', 'CUST', 'Customer', 1),
	('RT_PARTY_CATEGORY', 'EMP', 'Employee', 2),
	('RT_PARTY_CATEGORY', 'OTHER', 'Other', 3)
ON CONFLICT DO NOTHING;

INSERT INTO casemgmt.REF_TABLE_VALUE (ref_table_nm, value_cd, value_desc, display_order_no) VALUES
	('RT_PARTY_SUBCATEGORY', 'RETAIL', 'Retail', 1),
	('RT_PARTY_SUBCATEGORY', 'CORP', 'Corporate', 2)
ON CONFLICT DO NOTHING;

INSERT INTO casemgmt.REF_TABLE_VALUE (ref_table_nm, value_cd, value_desc, display_order_no) VALUES
	('RT_PARTY_RELATIONSHIP', 'SUBJ', 'Subject', 1),
	('RT_PARTY_RELATIONSHIP', 'VICT', 'Victim', 2),
	('RT_PARTY_RELATIONSHIP', 'WITN', 'Witness', 3)
ON CONFLICT DO NOTHING;

INSERT INTO casemgmt.REF_TABLE_VALUE (ref_table_nm, value_cd, value_desc, display_order_no) VALUES
	('RT_RR_TYPE', 'SAR', 'Suspicious Activity Report', 1),
	('RT_RR_TYPE', 'CTR', 'Currency Transaction Report', 2)
ON CONFLICT DO NOTHING;

INSERT INTO casemgmt.REF_TABLE_VALUE (ref_table_nm, value_cd, value_desc, display_order_no) VALUES
	('RT_RR_CATEGORY', 'REG', 'Regulatory', 1),
	('RT_RR_CATEGORY', 'INT', 'Internal', 2)
ON CONFLICT DO NOTHING;

INSERT INTO casemgmt.REF_TABLE_VALUE (ref_table_nm, value_cd, value_desc, display_order_no) VALUES
	('RT_RR_SUBCATEGORY', 'INIT', 'Initial', 1),
	('RT_RR_SUBCATEGORY', 'CONT', 'Continuing', 2)
ON CONFLICT DO NOTHING;

INSERT INTO casemgmt.REF_TABLE_VALUE (ref_table_nm, value_cd, value_desc, display_order_no) VALUES
	('RT_RR_STATUS', 'DRAFT', 'Draft', 1),
	('RT_RR_STATUS', 'REVIEW', 'In Review', 2),
	('RT_RR_STATUS', 'APPROVED', 'Approved', 3),
	('RT_RR_STATUS', 'FILED', 'Filed', 4)
ON CONFLICT DO NOTHING;

INSERT INTO casemgmt.REF_TABLE_VALUE (ref_table_nm, value_cd, value_desc, display_order_no) VALUES
	('RT_RR_READY', 'DRAFT', 'Draft', 1),
	('RT_RR_READY', 'READY', 'Ready to File', 2)
ON CONFLICT DO NOTHING;

INSERT INTO casemgmt.REF_TABLE_VALUE (ref_table_nm, value_cd, value_desc, display_order_no) VALUES
	('RT_EFILE_TYPE', 'BATCH', 'Batch Filing', 1)
ON CONFLICT DO NOTHING;

INSERT INTO casemgmt.REF_TABLE_VALUE (ref_table_nm, value_cd, value_desc, display_order_no) VALUES
	('RT_EFILE_CATEGORY', 'REG', 'Regulatory', 1)
ON CONFLICT DO NOTHING;

INSERT INTO casemgmt.REF_TABLE_VALUE (ref_table_nm, value_cd, value_desc, display_order_no) VALUES
	('RT_EFILE_SUBCATEGORY', 'INIT', 'Initial', 1)
ON CONFLICT DO NOTHING;

INSERT INTO casemgmt.REF_TABLE_VALUE (ref_table_nm, value_cd, value_desc, display_order_no) VALUES
	('RT_EFILE_STATUS', 'NEW', 'New', 1),
	('RT_EFILE_STATUS', 'GENERATED', 'Generated', 2),
	('RT_EFILE_STATUS', 'SUBMITTED', 'Submitted', 3)
ON CONFLICT DO NOTHING;

INSERT INTO casemgmt.REF_TABLE_VALUE (ref_table_nm, value_cd, value_desc, display_order_no) VALUES
	('RT_FORM_AGENCY', 'FINCEN', 'Financial Crimes Enforcement Network', 1)
ON CONFLICT DO NOTHING;

INSERT INTO casemgmt.REF_TABLE_VALUE (ref_table_nm, value_cd, value_desc, display_order_no) VALUES
	('RT_COUNTRY', 'USA', 'United States', 1),
	('RT_COUNTRY', 'GBR', 'United Kingdom', 2),
	('RT_COUNTRY', 'DEU', 'Germany', 3)
ON CONFLICT DO NOTHING;

INSERT INTO casemgmt.REF_TABLE_VALUE (ref_table_nm, value_cd, value_desc, display_order_no) VALUES
	('RT_PRIORITY', 'HIGH', 'High', 1),
	('RT_PRIORITY', 'MEDIUM', 'Medium', 2),
	('RT_PRIORITY', 'LOW', 'Low', 3)
ON CONFLICT DO NOTHING;

INSERT INTO casemgmt.TCS_X_USER_GROUP (entity_nm, user_group_nm) VALUES
	('CASE', 'Ent Case Mgmt Users'),
	('INCIDENT', 'Ent Case Mgmt Users'),
	('PARTY', 'Ent Case Mgmt Users'),
	('RR', 'Ent Case Mgmt Users'),
	('EFILE', 'Ent Case Mgmt Users')
ON CONFLICT DO NOTHING;

INSERT INTO casemgmt.FORM_CONFIG (form_config_rk, form_agency_cd, form_type_cd, form_country_cd, rr_type_cd, rr_category_cd, rr_subcategory_cd, max_report_cnt, ui_def_file_nm) VALUES
	(1, 'FINCEN', 'SAR', 'USA', 'SAR', 'REG', 'INIT', 100, 'SAR.xml'),
	(2, 'FINCEN', 'CTR', 'USA', 'CTR', 'REG', NULL, 100, 'CTR.xml')
ON CONFLICT DO NOTHING;
SELECT setval('casemgmt.form_config_rk_seq', greatest(2, (SELECT last_value FROM casemgmt.form_config_rk_seq)));

-- The suspect chosen on a report's screen (SARSuspect), kept in its user-defined table X_SUSPECT.
INSERT INTO casemgmt.UDF_DEF (entity_nm, udf_table_nm, udf_nm, udf_type_nm) VALUES
	('RR', 'X_SUSPECT', 'X_SUSPECT_RK', 'BIGINT')
ON CONFLICT DO NOTHING;
