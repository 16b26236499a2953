-- The platform's tables (MySQL 8 / MariaDB 11.6+ dialect), created when absent so a restart keeps the data.

-- Platform settings, users, organisations
create table if not exists autocode_platform (id varchar(36) primary key, project_name varchar(100), auth_type varchar(2),
  token_timeout int, default_view varchar(255), system_user varchar(64));
create table if not exists autocode_exclude_path (id varchar(36) primary key, uri varchar(255));
create table if not exists autocode_pwpolicy (id varchar(36) primary key, min_length int default 0, need_upper char(1) default 'N',
  need_lower char(1) default 'N', need_digit char(1) default 'N', need_special char(1) default 'N');
create table if not exists sys_users (id varchar(36), username varchar(64) primary key, passwrd varchar(100), status varchar(16) default 'Active',
  fullname varchar(100), email varchar(128), phone varchar(32), last_login_org varchar(64), dingtalk_user_id varchar(64),
  init_password char(1) default 'N');
create table if not exists sys_user_log (id bigint auto_increment primary key, username varchar(64), message varchar(200),
  log_name varchar(16), date_time datetime, client_ip varchar(128), org_code varchar(64));
create table if not exists sys_organ (id varchar(36), code varchar(64) primary key, label varchar(200), manager varchar(64),
  org_manager varchar(64), org_level int default 0, sort_no int default 0);
create table if not exists sys_organ_users (id varchar(36) primary key, org_code varchar(64), username varchar(64), unique(org_code, username));
create table if not exists sys_departments (id varchar(36) primary key, parent_id varchar(36), dept varchar(200), org_code varchar(64),
  sort_no int default 0, bmfzr varchar(64), bmfzr_name varchar(100));
create table if not exists sys_department_user (id varchar(36) primary key, dept_id varchar(36), username varchar(64));
create table if not exists sys_department_leader (id varchar(36) primary key, dept_id varchar(36), leader_type varchar(32), username varchar(64));
create table if not exists sys_email (id varchar(36) primary key, host varchar(128), port int, account varchar(128), password varchar(200),
  sender varchar(128));
create table if not exists dingtalk_config (id varchar(36) primary key, app_id varchar(128), agent_id varchar(128), client_id varchar(128),
  client_secret varchar(128), corp_id varchar(128), robot_code varchar(128), union_id varchar(128), blackboard_manager varchar(128),
  pc_root_url varchar(255), app_root_url varchar(255));

-- Menus, roles, groups
create table if not exists sys_menus (id varchar(36) primary key, parent_id varchar(36), menu_type char(1), sort_no int default 0,
  name varchar(100), show_name varchar(100), url varchar(500), internal_or_external char(1), menu_param text, has_calc char(1),
  calc_name varchar(100), icon varchar(100), is_public char(1) default 'N', is_system char(1) default 'N', is_manager char(1) default 'N');
create table if not exists app_menus (id varchar(36) primary key, parent_id varchar(36), menu_type char(1), sort_no int default 0,
  name varchar(100), show_name varchar(100), url varchar(500), menu_param text, has_calc char(1), calc_name varchar(100), icon varchar(100),
  is_public char(1) default 'N');
create table if not exists sys_organ_menu (id varchar(36) primary key, org_code varchar(64), menu_id varchar(36));
create table if not exists app_organ_menu (id varchar(36) primary key, org_code varchar(64), menu_id varchar(36));
create table if not exists sys_roles (id varchar(36) primary key, label varchar(100), org_code varchar(64), is_public char(1) default 'N',
  is_default char(1) default 'N', remark varchar(255));
create table if not exists sys_role_menus (id varchar(36) primary key, role_id varchar(36), menu_id varchar(36));
create table if not exists app_role_menus (id varchar(36) primary key, role_id varchar(36), menu_id varchar(36));
create table if not exists sys_role_users (id varchar(36) primary key, role_id varchar(36), username varchar(64), org_code varchar(64));
create table if not exists sys_ugroup (id varchar(36) primary key, org_code varchar(64), name varchar(100));
create table if not exists sys_ugroup_users (id varchar(36) primary key, ugroup_id varchar(36), username varchar(64));

-- Dictionaries, forms, REST API credentials, Excel templates, files
create table if not exists sys_dict (id varchar(36) primary key, dict_group varchar(64), code varchar(64), label varchar(255));
create table if not exists sys_dict_item (id varchar(36) primary key, dict_code varchar(64), code varchar(64), label varchar(255),
  enable char(1) default 'Y', sort_no int default 0, index(dict_code, sort_no));
create table if not exists sys_status (code varchar(64) primary key, font_color varchar(32), icon varchar(64), icon_color varchar(32));
create table if not exists sys_form (id varchar(36) primary key, code varchar(64) unique, main_table varchar(64), ref_column varchar(64));
create table if not exists sys_form_metadata (id varchar(36) primary key, form_id varchar(36), field_name varchar(64), column_name varchar(64),
  ref_table varchar(64));
create table if not exists sys_rest_api (code varchar(64) primary key, label varchar(100), encryption varchar(8));
create table if not exists sys_rest_api_record (id varchar(36) primary key, app_name varchar(100), api_code varchar(64), app_key varchar(64),
  app_secret text, private_key text, status varchar(16), create_time datetime);
create table if not exists sys_excel_template (id varchar(36) primary key, code varchar(64) unique, label varchar(255), main_table varchar(64),
  title_no int default 1, sort_no int default 0);
create table if not exists sys_excel_template_field (id varchar(36) primary key, template_code varchar(64), code varchar(64), label varchar(255),
  table_name varchar(64), column_name varchar(64), column_alias varchar(64), sort_no int default 0, is_required char(1) default 'N',
  data_type varchar(16), format varchar(64), dict_code varchar(64), width int, remark varchar(500), index(template_code));
create table if not exists autocode_file (id varchar(36) primary key, busi_id varchar(36), table_name varchar(64), table_column varchar(64),
  file_name varchar(255), file_type varchar(128), file_path varchar(500), storage varchar(16), storage_id varchar(36),
  attachment_type varchar(64), upload_user varchar(64), upload_time datetime, create_time datetime, index(table_name, busi_id));
create table if not exists autocode_file_store (id varchar(36) primary key, content longblob);

-- Metadata (the dictDao's tables)
create table if not exists ac_setting (appid varchar(64));
create table if not exists ac_category (code varchar(64), type varchar(16), label varchar(128), parent_code varchar(64), primary key(code, type));
create table if not exists ac_page (id varchar(160) primary key, code varchar(64), label varchar(128), category_code varchar(64),
  app_type varchar(32), version int, max_version int);
create table if not exists ac_page_versions (page_id varchar(160), version int, release_time datetime, release_user varchar(64),
  update_time datetime, update_user varchar(64), html longtext, primary key(page_id, version));
create table if not exists ac_table_category (code varchar(64) primary key, label varchar(128), id varchar(64), type varchar(16));
create table if not exists ac_table (id varchar(36) primary key, table_name varchar(64) unique, code varchar(64), remarks varchar(255),
  category_code varchar(64), order_column varchar(255), select_column varchar(1000), is_sync char(1), sync_time bigint, type varchar(16));
create table if not exists ac_table_fields (id varchar(36) primary key, table_id varchar(36), name varchar(64), type varchar(32), length int,
  scale int, defaultvalue varchar(255), isnullable char(1), primary_key char(1), remarks varchar(255), sort_no int, dict_code varchar(64),
  prohibit_update char(1), asc_desc varchar(8), query_criteria varchar(16), unique(table_id, name));
create table if not exists ac_table_ref (id varchar(36) primary key, table_id varchar(36), pk_field varchar(64), fk_table varchar(64),
  fk_field varchar(64), delete_rule varchar(16), index(table_id, fk_table), index(fk_table, fk_field));
create table if not exists ac_table_rules (id varchar(36) primary key, table_id varchar(36), field_name varchar(64), ref_column text,
  rule_group varchar(64), rule_type int, match_ul varchar(255), default_value varchar(255), result_type varchar(64), sort_no int,
  remark varchar(255), index(table_id));
create table if not exists ac_table_del (id bigint auto_increment primary key, table_name varchar(64), del_time datetime, license text,
  del_user varchar(64));
create table if not exists ac_data_source (id varchar(36) primary key, code varchar(64), low_code varchar(64), label varchar(255),
  category_code varchar(64), select_table text, select_column text, order_by varchar(255), index(code), unique(category_code, low_code));
create table if not exists ac_data_source_param (id varchar(36) primary key, datasource_id varchar(36), parameter varchar(255),
  column_name varchar(1000), oper_type varchar(16), is_where char(1), default_value varchar(255), sort_no int, index(datasource_id));
create table if not exists ac_data_source_dc (id varchar(36) primary key, datasource_id varchar(36), field_name varchar(64),
  result_type varchar(16), index(datasource_id));
create table if not exists ac_datasource_category (code varchar(64), type varchar(16), label varchar(255), parent_code varchar(64),
  primary key(code, type));

-- Workflow
create table if not exists autocode_wf (id varchar(36) primary key, wf_code varchar(64) unique, label varchar(128), busi_table varchar(64),
  status_field varchar(64), reject_field varchar(64), pre_auth char(1) not null default 'N', wf_organ_id varchar(36));
create table if not exists autocode_wf_organ (id varchar(36) primary key, wf_code varchar(64), wf_organ varchar(64), version int,
  status varchar(10), approve_view varchar(255), detail_view varchar(255), add_view varchar(255), release_time datetime);
create table if not exists autocode_wf_step (id varchar(36) primary key, wf_organ_id varchar(36), step_code varchar(64), step_name varchar(128),
  sort_no int, audit_type varchar(32), audit_organ varchar(64), allow_skip char(1), end_step char(1), multiaudit char(1),
  form_field varchar(64), esig_password char(1), sub_flow_id varchar(36), index(wf_organ_id, step_code));
create table if not exists autocode_wf_step_actions (id varchar(36) primary key, wf_organ_id varchar(36), wf_step_id varchar(36),
  step_code varchar(64), action_code varchar(32), action_name varchar(64), require_comment char(1), isreject char(1),
  to_stepcode varchar(64), sort_no int);
create table if not exists autocode_wf_step_action_rule (id varchar(36) primary key, action_id varchar(36), to_stepcode varchar(64), sort_no int);
create table if not exists autocode_wf_rule_detail (id varchar(36) primary key, rule_id varchar(36), field_name varchar(64), operator varchar(8),
  limit_value varchar(1000), sort_no int);
create table if not exists autocode_wf_step_users (id varchar(36) primary key, wf_step_id varchar(36), company_code varchar(64),
  audit_type varchar(16), username varchar(64), role_id varchar(36), fullname varchar(128));
create table if not exists autocode_wf_step_dept (id varchar(36) primary key, wf_step_id varchar(36), company_code varchar(64),
  dept_id varchar(36), dept varchar(128), organ_name varchar(128), audit_type varchar(32));
create table if not exists autocode_wf_step_notify (id varchar(36) primary key, wf_step_id varchar(36), company_code varchar(64),
  username varchar(64));
create table if not exists autocode_wf_permission (id varchar(36) primary key, wf_id varchar(36), company_code varchar(64), username varchar(64));
create table if not exists autocode_wf_fields (id varchar(36) primary key, wf_code varchar(64), wf_organ varchar(64), name varchar(64),
  label varchar(128), field_type varchar(32), format varchar(32), dict_code varchar(64), sort_no int, sub_table varchar(64));
create table if not exists autocode_wf_field_sub (id varchar(36) primary key, field_id varchar(36), name varchar(64), label varchar(128),
  field_type varchar(32), format varchar(32), sort_no int);
create table if not exists autocode_wf_audit_type (code varchar(32) primary key, label varchar(64), dept_role char(1) default 'N',
  active char(1) default 'Y', sort_no int);
create table if not exists autocode_sub_flow (id varchar(36) primary key, label varchar(128), sub_table varchar(64), ref_field varchar(64));
create table if not exists autocode_sub_flow_step (id varchar(36) primary key, sub_flow_id varchar(36), label varchar(128),
  audit_type varchar(32), ref_field varchar(64), sort_no int);
create table if not exists autocode_wf_record (id varchar(36) primary key, wf_code varchar(64), wf_organ_id varchar(36), busi_id varchar(36),
  busi_table varchar(64), creator varchar(64), create_fullname varchar(128), org_code varchar(64), create_time datetime, status varchar(10),
  wf_name varchar(128), wf_record_title varchar(255), wf_record_code varchar(64), cur_step varchar(64), reject char(1), editable char(1),
  finish_time datetime, dept_id varchar(36), index(wf_code, busi_id));
create table if not exists autocode_wf_record_step (id varchar(36) primary key, wf_record_id varchar(36), wf_step_id varchar(36),
  step_code varchar(64), step_name varchar(128), status varchar(10), is_step char(1), from_time datetime, to_time datetime,
  audit_time datetime, audit_username varchar(64), audit_fullname varchar(1000), audit_organ varchar(64), audit_comment varchar(2000),
  audit_result varchar(16), audit_result_label varchar(64), action_code varchar(32), action_name varchar(64), to_stepcode varchar(64),
  to_stepname varchar(128), to_sub_step_id varchar(36), from_stepcode varchar(64), from_sub_step_id varchar(36), wf_sub_id varchar(36),
  wf_sub_step_id varchar(36), multiaudit char(1), wf_code varchar(64), index(wf_record_id));
create table if not exists autocode_wf_record_step_user (id varchar(36) primary key, wf_record_step_id varchar(36), username varchar(64),
  status varchar(10), audit_organ varchar(64));
create table if not exists autocode_wf_record_notify (id varchar(36) primary key, wf_record_step_id varchar(36), wf_record_id varchar(36),
  username varchar(64), is_read char(1), create_time datetime, wf_code varchar(64), step_code varchar(64), step_name varchar(128),
  busi_id varchar(36), flag varchar(10));
create table if not exists autocode_wf_sub (id varchar(36) primary key, wf_code varchar(64), stepcode varchar(64), busi_table varchar(64),
  wf_record_id varchar(36));
create table if not exists autocode_wf_sub_step (id varchar(36) primary key, wf_sub_id varchar(36), dept_type varchar(32), step_name varchar(128),
  audit_type varchar(32), ref_field varchar(64), ref_field_value varchar(255), busi_sub_id varchar(36), dept_id varchar(36), dept varchar(128),
  sort_no int, md5 char(32));
