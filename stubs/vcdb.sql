-- Stand-in for the VC database (VCDB): not the real schema, a small one with data, loaded into
-- the machine's PostgreSQL by stubs/start-vcdb.sh (as role vc, database "VCDB", schema vc).
-- It carries on purpose the faults that the checks look for:
--   * vpx_nw_assignment lacks its primary key pk_vpx_nw_assignment and repeats a whole row;
--   * vpx_ds_assignment lacks its foreign key fk_vpx_ds_assign_ref_ds and names datastore 999,
--     which does not exist;
--   * the primary key of vpx_event is vpx_event_pkey, against the pk_/fk_ naming rule.
-- Loading it again drops and re-creates schema vc.
DROP SCHEMA IF EXISTS vc CASCADE;
CREATE SCHEMA vc;

CREATE TABLE vc.vpx_version (
   ver_id        integer NOT NULL,
   version_value varchar(255),
   CONSTRAINT pk_vpx_version PRIMARY KEY (ver_id)
);
INSERT INTO vc.vpx_version VALUES (650, 'VirtualCenter Database 6.5');

CREATE TABLE vc.vpx_compute_resource (
   id   bigint NOT NULL,
   name varchar(255) NOT NULL,
   CONSTRAINT pk_vpx_compute_resource PRIMARY KEY (id)
);

CREATE SEQUENCE vc.vpx_host_seq START 104;
CREATE TABLE vc.vpx_host (
   id              bigint NOT NULL,
   dns_name        varchar(255) NOT NULL,
   ip_address      varchar(50),
   product_version varchar(50),
   host_cr_id      bigint NOT NULL,
   CONSTRAINT pk_vpx_host PRIMARY KEY (id),
   CONSTRAINT fk_vpx_host_ref_cr FOREIGN KEY (host_cr_id) REFERENCES vc.vpx_compute_resource (id)
);

CREATE TABLE vc.vpx_vm (
   id          bigint NOT NULL,
   name        varchar(255) NOT NULL,
   host_id     bigint NOT NULL,
   guest_os    varchar(255),
   power_state integer,
   num_cpu     integer,
   memory_mb   integer,
   CONSTRAINT pk_vpx_vm PRIMARY KEY (id),
   CONSTRAINT fk_vpx_vm_ref_host FOREIGN KEY (host_id) REFERENCES vc.vpx_host (id)
);

CREATE TABLE vc.vpx_datastore (
   id         bigint NOT NULL,
   name       varchar(255) NOT NULL,
   capacity   bigint,
   free_space bigint,
   CONSTRAINT pk_vpx_datastore PRIMARY KEY (id)
);

CREATE TABLE vc.vpx_ds_assignment (
   ds_id      bigint NOT NULL,
   entity_id  bigint NOT NULL,
   accessible integer,
   CONSTRAINT pk_vpx_ds_assignment PRIMARY KEY (ds_id, entity_id),
   CONSTRAINT fk_vpx_ds_assign_ref_host FOREIGN KEY (entity_id) REFERENCES vc.vpx_host (id)
);

CREATE TABLE vc.vpx_network (
   id   bigint NOT NULL,
   name varchar(255) NOT NULL,
   CONSTRAINT pk_vpx_network PRIMARY KEY (id)
);

CREATE TABLE vc.vpx_nw_assignment (
   nw_id     bigint NOT NULL,
   entity_id bigint NOT NULL,
   CONSTRAINT fk_vpx_nw_assign_ref_nw FOREIGN KEY (nw_id) REFERENCES vc.vpx_network (id),
   CONSTRAINT fk_vpx_nw_assign_ref_host FOREIGN KEY (entity_id) REFERENCES vc.vpx_host (id)
);

CREATE SEQUENCE vc.vpx_event_seq START 7;
CREATE TABLE vc.vpx_event (
   event_id    bigint NOT NULL PRIMARY KEY,
   event_type  varchar(200) NOT NULL,
   create_time timestamp NOT NULL,
   username    varchar(255),
   host_id     bigint,
   vm_id       bigint
);

CREATE SEQUENCE vc.vpx_event_arg_surr_key_seq;
CREATE TABLE vc.vpx_event_arg (
   arg_id   bigint NOT NULL DEFAULT nextval('vc.vpx_event_arg_surr_key_seq'),
   event_id bigint NOT NULL,
   arg_type varchar(255),
   arg_data varchar(255),
   CONSTRAINT pk_vpx_event_arg PRIMARY KEY (arg_id),
   CONSTRAINT fk_vpx_event_arg_ref_event FOREIGN KEY (event_id) REFERENCES vc.vpx_event (event_id)
);

CREATE VIEW vc.vpxv_event_all AS
   SELECT e.event_id, e.event_type, e.create_time, e.username, h.dns_name AS host_name, v.name AS vm_name
   FROM vc.vpx_event e
   LEFT JOIN vc.vpx_host h ON h.id = e.host_id
   LEFT JOIN vc.vpx_vm v ON v.id = e.vm_id;

INSERT INTO vc.vpx_compute_resource VALUES
   (201, 'esx-01.example.com'), (202, 'esx-02.example.com'), (203, 'esx-03.example.com');
INSERT INTO vc.vpx_host VALUES
   (101, 'esx-01.example.com', '127.0.0.11', '6.5.0', 201),
   (102, 'esx-02.example.com', '127.0.0.12', '6.5.0', 202),
   (103, 'esx-03.example.com', '127.0.0.13', '6.0.0', 203);
INSERT INTO vc.vpx_vm VALUES
   (1001, 'web-01', 101, 'ubuntu64Guest', 1, 2, 4096),
   (1002, 'web-02', 101, 'ubuntu64Guest', 1, 2, 4096),
   (1003, 'db-01', 102, 'rhel7_64Guest', 1, 4, 16384),
   (1004, 'build-01', 102, 'windows9_64Guest', 0, 8, 8192),
   (1005, 'test-01', 103, 'centos7_64Guest', 0, 1, 2048);
INSERT INTO vc.vpx_datastore VALUES
   (301, 'datastore-local-01', 500000000000, 120000000000),
   (302, 'datastore-local-02', 500000000000, 300000000000),
   (303, 'datastore-shared', 2000000000000, 900000000000);
INSERT INTO vc.vpx_ds_assignment VALUES
   (301, 101, 1), (303, 101, 1), (302, 102, 1), (303, 102, 1), (303, 103, 1), (999, 103, 0);
INSERT INTO vc.vpx_network VALUES
   (401, 'VM Network'), (402, 'vMotion-esx-01'), (403, 'Backup');
INSERT INTO vc.vpx_nw_assignment VALUES
   (401, 101), (402, 101), (401, 102), (401, 103), (403, 102), (403, 102);
INSERT INTO vc.vpx_event VALUES
   (1, 'vim.event.VmPoweredOnEvent', '2026-12-01 08:00:00', 'vc-admin', 101, 1001),
   (2, 'vim.event.VmPoweredOnEvent', '2026-12-01 08:05:00', 'vc-admin', 101, 1002),
   (3, 'vim.event.UserLoginSessionEvent', '2026-12-02 09:00:00', 'vc-admin', NULL, NULL),
   (4, 'vim.event.HostConnectedEvent', '2026-12-02 09:30:00', 'vpxd', 103, NULL),
   (5, 'vim.event.VmPoweredOffEvent', '2026-12-03 18:00:00', 'vc-admin', 102, 1004),
   (6, 'vim.event.AlarmStatusChangedEvent', '2026-12-03 18:10:00', 'vpxd', 102, NULL);
INSERT INTO vc.vpx_event_arg (event_id, arg_type, arg_data) VALUES
   (1, 'vm', 'web-01'), (2, 'vm', 'web-02'), (5, 'vm', 'build-01'), (6, 'alarm', 'Host CPU usage');

-- Stored functions, which -vsp and FunctionalTests run
CREATE FUNCTION vc.vpx_event_count_since(p_since timestamp) RETURNS bigint AS
   $$ SELECT count(*) FROM vc.vpx_event WHERE create_time >= p_since $$ LANGUAGE sql STABLE;
CREATE FUNCTION vc.vpx_host_id_by_name(p_name character varying) RETURNS bigint AS
   $$ SELECT id FROM vc.vpx_host WHERE dns_name = p_name $$ LANGUAGE sql STABLE;
CREATE FUNCTION vc.vpx_vm_count_between(p_from numeric, p_to numeric) RETURNS bigint AS
   $$ SELECT count(*) FROM vc.vpx_vm WHERE id BETWEEN p_from AND p_to $$ LANGUAGE sql STABLE;
