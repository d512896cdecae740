-- DBCC query catalog. The build turns this file into the SQLite database
-- dbcc/vc/sql/vcdb/vcdb.sqlite on the class path.
--
-- DBCC_APP_QUERIES holds the statements of each report section: SUB_QUERY_VAL is its heading and
-- QUERIES its statements, one line each, separated by ';'. DBCC_APP_MAP names the sections of each
-- operation, by APP_NAME <operation>_<database type>_<VC version>, in QUERY_ORDER.
-- A %s in a statement takes the operation's argument: the event table for eventstats, a host id,
-- or a list of names or ids for findhost, findvm, removehost and removevm.

DROP TABLE IF EXISTS DBCC_APP_QUERIES;
CREATE TABLE DBCC_APP_QUERIES (
   QUERY_VAL     TEXT NOT NULL PRIMARY KEY,
   SUB_QUERY_VAL TEXT NOT NULL,
   QUERIES       TEXT NOT NULL
);

DROP TABLE IF EXISTS DBCC_APP_MAP;
CREATE TABLE DBCC_APP_MAP (
   APP_NAME    TEXT NOT NULL,
   QUERY_VAL   TEXT NOT NULL,
   QUERY_ORDER INTEGER NOT NULL
);

-- Tables whose ids come from a sequence, by VCDB (<database type>_<VC version>)
DROP TABLE IF EXISTS DBCC_VCDB_SEQ_TABLES;
CREATE TABLE DBCC_VCDB_SEQ_TABLES (
   TABLENAME TEXT NOT NULL,
   SEQNAME   TEXT NOT NULL,
   SEQCOL    TEXT NOT NULL
);

DROP TABLE IF EXISTS DBCC_VCDB_SEQ_MAP;
CREATE TABLE DBCC_VCDB_SEQ_MAP (
   TABLENAME TEXT NOT NULL,
   VCDB      TEXT NOT NULL
);

-- The primary and foreign keys that the VC schema must have
DROP TABLE IF EXISTS DBCC_PK_POSTGRESQL;
CREATE TABLE DBCC_PK_POSTGRESQL (
   PK_NAME    TEXT NOT NULL,
   PK_TABLE   TEXT NOT NULL,
   PK_COLUMN  TEXT NOT NULL,
   VC_VERSION TEXT NOT NULL
);

DROP TABLE IF EXISTS DBCC_FK_POSTGRESQL;
CREATE TABLE DBCC_FK_POSTGRESQL (
   FK_NAME     TEXT NOT NULL,
   FK_TABLE    TEXT NOT NULL,
   FK_COLUMN   TEXT NOT NULL,
   PK_NAME     TEXT NOT NULL,
   PK_TABLE    TEXT NOT NULL,
   PK_COLUMN   TEXT NOT NULL,
   DELETE_RULE TEXT NOT NULL,
   UPDATE_RULE TEXT NOT NULL,
   VC_VERSION  TEXT NOT NULL
);

INSERT INTO DBCC_APP_QUERIES VALUES
('PG650_SPACE_ROWS', 'TABLE ROW COUNTS',
 'SELECT table_name AS TABLE_NAME, (xpath(''/row/c/text()'', query_to_xml(format(''SELECT count(*) AS c FROM %I.%I'', table_schema, table_name), false, true, '''')))[1]::text::bigint AS ROW_COUNT FROM information_schema.tables WHERE table_schema = current_schema() AND table_type = ''BASE TABLE'' ORDER BY table_name'),
('PG650_SPACE_TABLES', 'TABLE SIZES',
 'SELECT c.relname AS TABLE_NAME, pg_total_relation_size(c.oid) AS TOTAL_BYTES, pg_size_pretty(pg_total_relation_size(c.oid)) AS TOTAL_SIZE, pg_size_pretty(pg_relation_size(c.oid)) AS TABLE_SIZE, pg_size_pretty(pg_indexes_size(c.oid)) AS INDEX_SIZE FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace WHERE n.nspname = current_schema() AND c.relkind = ''r'' ORDER BY pg_total_relation_size(c.oid) DESC, c.relname'),
('PG650_SPACE_DATABASE', 'DATABASE SIZE',
 'SELECT current_database() AS DATABASE_NAME, pg_database_size(current_database()) AS DATABASE_BYTES, pg_size_pretty(pg_database_size(current_database())) AS DATABASE_SIZE'),
('PG650_EVENT_TYPES', 'EVENTS BY TYPE',
 'SELECT event_type AS EVENT_TYPE, COUNT(*) AS TOTAL FROM %s GROUP BY event_type ORDER BY COUNT(*) DESC, event_type'),
('PG650_EVENT_DAYS', 'EVENTS BY DAY',
 'SELECT to_char(create_time, ''YYYY-MM-DD'') AS EVENT_DAY, COUNT(*) AS TOTAL FROM %s GROUP BY to_char(create_time, ''YYYY-MM-DD'') ORDER BY 1'),
('PG650_EVENT_RANGE', 'EVENT TABLE',
 'SELECT COUNT(*) AS TOTAL_EVENTS, MIN(create_time) AS OLDEST_EVENT, MAX(create_time) AS NEWEST_EVENT FROM %s'),
('PG650_INVENTORY_COUNTS', 'INVENTORY COUNTS',
 'SELECT ''Hosts'' AS OBJECT_TYPE, COUNT(*) AS TOTAL FROM vpx_host;SELECT ''Virtual machines'' AS OBJECT_TYPE, COUNT(*) AS TOTAL FROM vpx_vm;SELECT ''Datastores'' AS OBJECT_TYPE, COUNT(*) AS TOTAL FROM vpx_datastore;SELECT ''Networks'' AS OBJECT_TYPE, COUNT(*) AS TOTAL FROM vpx_network;SELECT ''Compute resources'' AS OBJECT_TYPE, COUNT(*) AS TOTAL FROM vpx_compute_resource'),
('PG650_INVENTORY_HOSTS', 'HOSTS',
 'SELECT h.dns_name AS HOST_NAME, h.ip_address AS IP_ADDRESS, h.product_version AS VERSION, (SELECT COUNT(*) FROM vpx_vm v WHERE v.host_id = h.id) AS VMS FROM vpx_host h ORDER BY h.dns_name'),
('PG650_INVENTORY_VMS', 'VIRTUAL MACHINES BY POWER STATE',
 'SELECT CASE power_state WHEN 1 THEN ''poweredOn'' WHEN 2 THEN ''suspended'' ELSE ''poweredOff'' END AS POWER_STATE, COUNT(*) AS TOTAL FROM vpx_vm GROUP BY 1 ORDER BY 1'),
('PG650_FIND_HOST', 'FIND HOST',
 'SELECT id AS ID, dns_name AS HOST_NAME, ip_address AS IP_ADDRESS, product_version AS VERSION FROM vpx_host WHERE dns_name IN (%s)'),
('PG650_HOST_VMS', 'GET VMS FROM HOST',
 'SELECT id AS ID, name AS VM_NAME, power_state AS POWER_STATE FROM vpx_vm WHERE host_id = %s'),
('PG650_HOST_DATASTORES', 'GET DATASTORE (used by this host alone)',
 'SELECT DISTINCT a.ds_id AS ID, d.name AS DATASTORE FROM vpx_ds_assignment a LEFT JOIN vpx_datastore d ON d.id = a.ds_id WHERE a.entity_id = %s AND NOT EXISTS (SELECT 1 FROM vpx_ds_assignment b WHERE b.ds_id = a.ds_id AND b.entity_id <> a.entity_id)'),
('PG650_HOST_NETWORKS', 'GET NETWORK (used by this host alone)',
 'SELECT DISTINCT a.nw_id AS ID, n.name AS NETWORK FROM vpx_nw_assignment a LEFT JOIN vpx_network n ON n.id = a.nw_id WHERE a.entity_id = %s AND NOT EXISTS (SELECT 1 FROM vpx_nw_assignment b WHERE b.nw_id = a.nw_id AND b.entity_id <> a.entity_id)'),
('PG650_HOST_CR', 'GET COMPUTERESOURCE (used by this host alone)',
 'SELECT c.id AS ID, c.name AS COMPUTE_RESOURCE FROM vpx_compute_resource c JOIN vpx_host h ON h.host_cr_id = c.id WHERE h.id = %s AND NOT EXISTS (SELECT 1 FROM vpx_host o WHERE o.host_cr_id = c.id AND o.id <> h.id)'),
('PG650_FIND_VM', 'FIND VM',
 'SELECT id AS ID, name AS VM_NAME FROM vpx_vm WHERE name IN (%s)'),
('PG650_VM_INFO', 'VM INFO',
 'SELECT v.id AS ID, v.name AS VM_NAME, h.dns_name AS HOST_NAME, v.guest_os AS GUEST_OS, v.power_state AS POWER_STATE, v.num_cpu AS NUM_CPU, v.memory_mb AS MEMORY_MB FROM vpx_vm v LEFT JOIN vpx_host h ON h.id = v.host_id WHERE CAST(v.id AS varchar) IN (%s)'),
('PG650_REMOVE_HOST', 'REMOVE HOST',
 'DELETE FROM vpx_ds_assignment WHERE entity_id = %s;DELETE FROM vpx_nw_assignment WHERE entity_id = %s;DELETE FROM vpx_host WHERE id = %s'),
('PG650_REMOVE_DATASTORE', 'REMOVE DATASTORE',
 'DELETE FROM vpx_ds_assignment WHERE ds_id = ANY (''{%s}''::bigint[]);DELETE FROM vpx_datastore WHERE id = ANY (''{%s}''::bigint[])'),
('PG650_REMOVE_NETWORK', 'REMOVE NETWORK',
 'DELETE FROM vpx_nw_assignment WHERE nw_id = ANY (''{%s}''::bigint[]);DELETE FROM vpx_network WHERE id = ANY (''{%s}''::bigint[])'),
('PG650_REMOVE_CR', 'REMOVE COMPUTERESOURCE',
 'DELETE FROM vpx_compute_resource WHERE id = ANY (''{%s}''::bigint[])'),
('PG650_REMOVE_VM', 'REMOVE VM',
 'DELETE FROM vpx_vm WHERE id = ANY (''{%s}''::bigint[])');

INSERT INTO DBCC_APP_MAP VALUES
('space_postgresql_650', 'PG650_SPACE_DATABASE', 1),
('space_postgresql_650', 'PG650_SPACE_TABLES', 2),
('space_postgresql_650', 'PG650_SPACE_ROWS', 3),
('eventstats_postgresql_650', 'PG650_EVENT_RANGE', 1),
('eventstats_postgresql_650', 'PG650_EVENT_TYPES', 2),
('eventstats_postgresql_650', 'PG650_EVENT_DAYS', 3),
('inventory_postgresql_650', 'PG650_INVENTORY_COUNTS', 1),
('inventory_postgresql_650', 'PG650_INVENTORY_HOSTS', 2),
('inventory_postgresql_650', 'PG650_INVENTORY_VMS', 3),
('findhost_postgresql_650', 'PG650_FIND_HOST', 1),
('findhost_postgresql_650', 'PG650_HOST_VMS', 2),
('findhost_postgresql_650', 'PG650_HOST_DATASTORES', 3),
('findhost_postgresql_650', 'PG650_HOST_NETWORKS', 4),
('findhost_postgresql_650', 'PG650_HOST_CR', 5),
('findvm_postgresql_650', 'PG650_FIND_VM', 1),
('findvm_postgresql_650', 'PG650_VM_INFO', 2),
('removehost_postgresql_650', 'PG650_REMOVE_HOST', 1),
('removehost_postgresql_650', 'PG650_REMOVE_DATASTORE', 2),
('removehost_postgresql_650', 'PG650_REMOVE_NETWORK', 3),
('removehost_postgresql_650', 'PG650_REMOVE_CR', 4),
('removevm_postgresql_650', 'PG650_REMOVE_VM', 1);

INSERT INTO DBCC_VCDB_SEQ_TABLES VALUES
('vpx_host', 'vpx_host_seq', 'id'),
('vpx_event', 'vpx_event_seq', 'event_id');

INSERT INTO DBCC_VCDB_SEQ_MAP VALUES
('vpx_host', 'postgresql_650'),
('vpx_event', 'postgresql_650');

INSERT INTO DBCC_PK_POSTGRESQL VALUES
('pk_vpx_version', 'vpx_version', 'ver_id', '650'),
('pk_vpx_compute_resource', 'vpx_compute_resource', 'id', '650'),
('pk_vpx_host', 'vpx_host', 'id', '650'),
('pk_vpx_vm', 'vpx_vm', 'id', '650'),
('pk_vpx_datastore', 'vpx_datastore', 'id', '650'),
('pk_vpx_ds_assignment', 'vpx_ds_assignment', 'ds_id', '650'),
('pk_vpx_ds_assignment', 'vpx_ds_assignment', 'entity_id', '650'),
('pk_vpx_network', 'vpx_network', 'id', '650'),
('pk_vpx_nw_assignment', 'vpx_nw_assignment', 'nw_id', '650'),
('pk_vpx_nw_assignment', 'vpx_nw_assignment', 'entity_id', '650'),
('pk_vpx_event', 'vpx_event', 'event_id', '650'),
('pk_vpx_event_arg', 'vpx_event_arg', 'arg_id', '650');

INSERT INTO DBCC_FK_POSTGRESQL VALUES
('fk_vpx_host_ref_cr', 'vpx_host', 'host_cr_id', 'pk_vpx_compute_resource', 'vpx_compute_resource', 'id', 'NO ACTION', 'NO ACTION', '650'),
('fk_vpx_vm_ref_host', 'vpx_vm', 'host_id', 'pk_vpx_host', 'vpx_host', 'id', 'NO ACTION', 'NO ACTION', '650'),
('fk_vpx_ds_assign_ref_ds', 'vpx_ds_assignment', 'ds_id', 'pk_vpx_datastore', 'vpx_datastore', 'id', 'NO ACTION', 'NO ACTION', '650'),
('fk_vpx_ds_assign_ref_host', 'vpx_ds_assignment', 'entity_id', 'pk_vpx_host', 'vpx_host', 'id', 'NO ACTION', 'NO ACTION', '650'),
('fk_vpx_nw_assign_ref_nw', 'vpx_nw_assignment', 'nw_id', 'pk_vpx_network', 'vpx_network', 'id', 'NO ACTION', 'NO ACTION', '650'),
('fk_vpx_nw_assign_ref_host', 'vpx_nw_assignment', 'entity_id', 'pk_vpx_host', 'vpx_host', 'id', 'NO ACTION', 'NO ACTION', '650'),
('fk_vpx_event_arg_ref_event', 'vpx_event_arg', 'event_id', 'pk_vpx_event', 'vpx_event', 'event_id', 'NO ACTION', 'NO ACTION', '650');
