-- Creates and fills the tables of a configuration database, for the oracle.jdbc.OracleDriver
-- stand-in (see README, "Stand-ins (stubs/)"). Run it with H2's RunScript.

-- The central store read by acfg_getdoxconfigparam and ConfigurationProvider.
CREATE TABLE DOX_CONFIG (
  ENVIRONMENT_ID     VARCHAR2(64)  NOT NULL,
  COMPONENT_ID       VARCHAR2(64)  NOT NULL,
  CONFIGURATION_NAME VARCHAR2(128) NOT NULL,
  INSTANCE_ID        VARCHAR2(64)  NOT NULL,
  ROOT_CONFIGURATION VARCHAR2(128) NOT NULL,
  SYS_CREATION_DATE  DATE DEFAULT SYSDATE NOT NULL,
  CONFIGURATION_TYPE VARCHAR2(3)   NOT NULL,  -- ASC (tree), PRP (properties) or TXT (text)
  DATA               BLOB,
  IS_ENCRYPTED       CHAR(1) DEFAULT 'N'
);

-- The table of db:jdbc: locations (default names; others can be named in the location).
CREATE TABLE ASC_CONFIG (
  NAME        VARCHAR2(256) PRIMARY KEY,
  VALUE       CLOB,
  CONFIG_DATE TIMESTAMP
);

-- A tree configuration: the root row root.conf includes the row app.conf of the same component.
INSERT INTO DOX_CONFIG (ENVIRONMENT_ID, COMPONENT_ID, CONFIGURATION_NAME, INSTANCE_ID, ROOT_CONFIGURATION, CONFIGURATION_TYPE, DATA)
VALUES ('prod', 'billing', 'root.conf', 'node1', 'root.conf', 'ASC',
'<?xml version="1.0" encoding="UTF-8"?>
<MellanoConfig xmlns:md="mellano.com" version="1.1">
  <md:effectiveroot>core</md:effectiveroot>
  <core ID="id-core">
    <app ID="id-app">
      <md:include>app.conf</md:include>
    </app>
  </core>
</MellanoConfig>');

INSERT INTO DOX_CONFIG (ENVIRONMENT_ID, COMPONENT_ID, CONFIGURATION_NAME, INSTANCE_ID, ROOT_CONFIGURATION, CONFIGURATION_TYPE, DATA)
VALUES ('prod', 'billing', 'app.conf', 'node1', 'root.conf', 'ASC',
'<?xml version="1.0" encoding="UTF-8"?>
<MellanoConfig xmlns:md="mellano.com" version="1.1">
  <app ID="id-app">
    <name ID="id-name">
      <md:type>string</md:type>
      billing
    </name>
    <port ID="id-port">
      <md:type>integer</md:type>
      8080
    </port>
  </app>
</MellanoConfig>');

-- A properties configuration and a text configuration.
INSERT INTO DOX_CONFIG (ENVIRONMENT_ID, COMPONENT_ID, CONFIGURATION_NAME, INSTANCE_ID, ROOT_CONFIGURATION, CONFIGURATION_TYPE, DATA)
VALUES ('prod', 'billing', 'limits.properties', 'node1', 'limits.properties', 'PRP',
'max.sessions=25
timeout.seconds=90
');

INSERT INTO DOX_CONFIG (ENVIRONMENT_ID, COMPONENT_ID, CONFIGURATION_NAME, INSTANCE_ID, ROOT_CONFIGURATION, CONFIGURATION_TYPE, DATA)
VALUES ('prod', 'billing', 'motd.txt', 'node1', 'motd.txt', 'TXT', 'Maintenance on Sunday');
