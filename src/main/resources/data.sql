-- The plainest seed a first start needs; rows already present are kept.
insert ignore into autocode_platform(id, project_name, token_timeout, system_user) values ('default', 'AutoCode', 30, 'admin');
insert ignore into sys_users(id, username, passwrd, status, fullname, init_password)
  values ('admin', 'admin', '$2a$10$9m4ULA7kVjTx5hlcPQqJTOSXXoz8rpDZXLnFvynH95xKi53Yu7jUC', 'Active', '系统管理员', 'N');
insert ignore into sys_organ(id, code, label, org_level, sort_no) values ('default', 'default', '公共', 0, 0), ('root', 'root', '总部', 1, 1);
insert ignore into sys_organ_users(id, org_code, username) values ('root_admin', 'root', 'admin');
insert ignore into ac_table_category(code, label) values ('default', '默认分类');
insert ignore into autocode_wf_audit_type(code, label, dept_role, active, sort_no) values
  ('none', '无需审批', 'N', 'Y', 1), ('assign', '指定人员', 'N', 'Y', 2), ('creater', '创建人', 'N', 'Y', 3),
  ('organ', '组织负责人', 'N', 'Y', 4), ('dept', '部门负责人', 'N', 'Y', 5), ('assignDept', '指定部门', 'N', 'Y', 6),
  ('roleUser', '角色人员', 'N', 'Y', 7), ('subFlow', '子流程', 'N', 'Y', 8), ('formDef', '表单指定', 'N', 'Y', 9),
  ('business', '业务指定', 'N', 'Y', 10);
insert ignore into sys_menus(id, parent_id, menu_type, sort_no, name, show_name, url, internal_or_external, is_system) values
  ('platform', '-1', '0', 1, '平台管理', '平台管理', null, '2', 'Y'),
  ('platformDict', 'platform', '1', 1, '数据字典', '数据字典', 'platformDict/index', '1', 'Y'),
  ('platformTable', 'platform', '1', 2, '数据表设计', '数据表设计', 'platformTable/index', '1', 'Y'),
  ('platformFunction', 'platform', '1', 3, '页面功能', '页面功能', 'platformFunction/index', '1', 'Y'),
  ('platformReleaseLog', 'platform', '1', 4, '发布日志', '发布日志', 'platformFunction/releaseLog', '1', 'Y'),
  ('platformSetting', 'platform', '1', 5, '平台设置', '平台设置', 'platformSetting/index', '1', 'Y'),
  ('platformOnline', 'platform', '1', 6, '在线用户', '在线用户', 'platformSetting/online', '1', 'Y'),
  ('platformEmail', 'platform', '1', 7, '邮件设置', '邮件设置', 'platformSetting/email', '1', 'Y'),
  ('platformMenus', 'platform', '1', 8, 'PC菜单', 'PC菜单', 'platformMenus/index', '1', 'Y'),
  ('platformAppMenus', 'platform', '1', 9, 'APP菜单', 'APP菜单', 'platformMenus/appIndex', '1', 'Y'),
  ('platformSysOrgan', 'platform', '1', 10, '组织菜单', '组织菜单', 'platformMenus/sysOrgan', '1', 'Y'),
  ('platformQbe', 'platform', '1', 11, '数据源', '数据源', 'platformQbe/index', '1', 'Y'),
  ('platformWorkflow', 'platform', '1', 12, '工作流', '工作流', 'platformWorkflow/index', '1', 'Y'),
  ('platformWfOrgan', 'platform', '1', 13, '组织工作流', '组织工作流', 'platformWorkflow/indexOrgan', '1', 'Y'),
  ('platformAuditType', 'platform', '1', 14, '审批类型', '审批类型', 'platformWorkflow/auditType', '1', 'Y'),
  ('platformWfField', 'platform', '1', 15, '流程字段', '流程字段', 'platformWorkflow/wfField', '1', 'Y'),
  ('platformSubFlow', 'platform', '1', 16, '子流程', '子流程', 'platformWorkflow/subFlow', '1', 'Y'),
  ('platformWfPerm', 'platform', '1', 17, '流程权限', '流程权限', 'platformWorkflow/wfPerm', '1', 'Y'),
  ('platformWfFzyQry', 'platform', '1', 18, '流程查询', '流程查询', 'platformWorkflow/wfFzyQry', '1', 'Y'),
  ('platformExcel', 'platform', '1', 19, 'Excel导入', 'Excel导入', 'platformExcel/index', '1', 'Y'),
  ('platformRestApi', 'platform', '1', 20, '接口授权', '接口授权', 'platformRestApi/index', '1', 'Y'),
  ('platformRestClient', 'platform', '1', 21, '接口客户端', '接口客户端', 'platformRestApi/client', '1', 'Y'),
  ('platformAssistant', 'platform', '1', 22, 'AI助手', 'AI助手', 'platformAssistant/assistant', '1', 'Y'),
  ('platformOrganMenus', 'platform', '1', 23, '组织授权', '组织授权', 'platformOrgan/organMenus', '1', 'Y'),
  ('platformPublicRole', 'platform', '1', 24, '公共角色', '公共角色', 'platformRole/publicRole', '1', 'Y'),
  ('platformRole', 'platform', '1', 25, '角色管理', '角色管理', 'platformRole/index', '1', 'Y'),
  ('platformUgroup', 'platform', '1', 26, '用户组', '用户组', 'platformRole/ugroup', '1', 'Y'),
  ('platformDingTalk', 'platform', '1', 27, '钉钉设置', '钉钉设置', 'platformDingTalk/config', '1', 'Y');
insert ignore into sys_excel_template(id, code, label, main_table, title_no, sort_no) values ('apiAuth', 'apiAuth', '接口授权信息', 'sys_rest_api_record', 1, 0);
insert ignore into sys_excel_template_field(id, template_code, code, label, table_name, column_name, sort_no, data_type, width) values
  ('apiAuth_appName', 'apiAuth', 'appName', '应用名称', 'sys_rest_api_record', 'app_name', 1, 'text', 20),
  ('apiAuth_apiCode', 'apiAuth', 'apiCode', '接口编码', 'sys_rest_api_record', 'api_code', 2, 'text', 20),
  ('apiAuth_appKey', 'apiAuth', 'appKey', 'AppKey', 'sys_rest_api_record', 'app_key', 3, 'text', 40),
  ('apiAuth_appSecret', 'apiAuth', 'appSecret', 'AppSecret', 'sys_rest_api_record', 'app_secret', 4, 'text', 60);
