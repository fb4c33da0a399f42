-- 初始化数据（每次启动执行，MERGE 按 id 幂等）：资源类型、根域、预置组、admin（密码 admin123）与 guest（密码 guest）。
-- 预置组：1 系统根，3 菜单，4 操作，6 组织机构，7 数据字典，13 软件服务，16 工作区（应用程序），18 工作流程，20 总部，21 AppWorkshop。
MERGE INTO ime_resource_type (id, name) KEY(id) VALUES (1, 'module');
MERGE INTO ime_resource_type (id, name) KEY(id) VALUES (2, 'menu');
MERGE INTO ime_resource_type (id, name) KEY(id) VALUES (3, 'operation');
MERGE INTO ime_resource_type (id, name) KEY(id) VALUES (4, 'permission');
MERGE INTO ime_domain (id, name, storageName) KEY(id) VALUES (1, 'root', 'rootdm');
MERGE INTO ime_group (id, name, note, memberType, parent_id) KEY(id) VALUES (1, '系统', '系统根', 0, NULL);
MERGE INTO ime_group (id, name, note, memberType, parent_id) KEY(id) VALUES (3, '菜单', '系统菜单', 3, 1);
MERGE INTO ime_group (id, name, note, memberType, parent_id) KEY(id) VALUES (4, '操作', '系统操作', 4, 1);
MERGE INTO ime_group (id, name, note, memberType, parent_id) KEY(id) VALUES (6, '组织机构', '部门根', 0, 1);
MERGE INTO ime_group (id, name, note, memberType, parent_id) KEY(id) VALUES (7, '数据字典', '字典根', 5, 1);
MERGE INTO ime_group (id, name, note, memberType, parent_id) KEY(id) VALUES (13, '软件服务', '软件服务根', 8, 1);
MERGE INTO ime_group (id, name, note, memberType, parent_id) KEY(id) VALUES (16, '工作区', '应用程序根', 0, 1);
MERGE INTO ime_group (id, name, note, memberType, parent_id) KEY(id) VALUES (18, '工作流程', '工作流程根', 0, 1);
MERGE INTO ime_group (id, name, note, memberType, parent_id) KEY(id) VALUES (20, '总部', '默认部门', 0, 6);
MERGE INTO ime_group (id, name, note, memberType, parent_id) KEY(id) VALUES (21, 'AppWorkshop', '应用工场', 4, 4);
MERGE INTO ime_resource (id, name, note, resourceType_id, group_id) KEY(id) VALUES (1, 'edit', '编辑应用程序', 3, 21);
MERGE INTO ime_principal (id, loginId, name, password, note, email, createTime, updateTime, group_id, domain_id) KEY(id) VALUES (1, 'admin', '系统管理员', '0192023A7BBD73250516F069DF18B500', NULL, NULL, TIMESTAMP '2024-01-01 00:00:00', TIMESTAMP '2024-01-01 00:00:00', 20, 1);
MERGE INTO ime_principal (id, loginId, name, password, note, email, createTime, updateTime, group_id, domain_id) KEY(id) VALUES (2, 'guest', '访客', '084E0343A0486FF05530DF6C705C8BB4', '公共单点登录用户', NULL, TIMESTAMP '2024-01-01 00:00:00', TIMESTAMP '2024-01-01 00:00:00', 20, 1);
MERGE INTO ime_principal_resource (principal_id, resource_id) KEY(principal_id, resource_id) VALUES (1, 1);
-- 显式编号不推进自增列，故将其重置到最大编号之后。
ALTER TABLE ime_resource_type ALTER COLUMN id RESTART WITH (SELECT COALESCE(MAX(id),0)+1 FROM ime_resource_type);
ALTER TABLE ime_domain ALTER COLUMN id RESTART WITH (SELECT COALESCE(MAX(id),0)+1 FROM ime_domain);
ALTER TABLE ime_group ALTER COLUMN id RESTART WITH (SELECT COALESCE(MAX(id),0)+1 FROM ime_group);
ALTER TABLE ime_resource ALTER COLUMN id RESTART WITH (SELECT COALESCE(MAX(id),0)+1 FROM ime_resource);
ALTER TABLE ime_principal ALTER COLUMN id RESTART WITH (SELECT COALESCE(MAX(id),0)+1 FROM ime_principal);
