-- The FESA database, one per release environment (DEV, PRO). The plug-in creates the tables that are missing.

-- The exported classes
CREATE TABLE IF NOT EXISTS fesa_class (
    name         VARCHAR(64) NOT NULL,
    version      VARCHAR(32) NOT NULL,
    state        VARCHAR(32) NOT NULL,
    fesa_version VARCHAR(32) NOT NULL,
    cpu          VARCHAR(32),
    document     TEXT        NOT NULL,
    exported     TIMESTAMP   NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (name, version)
);

-- The exported deploy-units
CREATE TABLE IF NOT EXISTS deploy_unit (
    name         VARCHAR(64) NOT NULL,
    version      VARCHAR(32) NOT NULL,
    state        VARCHAR(32) NOT NULL,
    fesa_version VARCHAR(32) NOT NULL,
    cpu          VARCHAR(32),
    document     TEXT        NOT NULL,
    exported     TIMESTAMP   NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (name, version)
);

-- The exported instances, one per deploy-unit and FEC
CREATE TABLE IF NOT EXISTS instance (
    deploy_unit         VARCHAR(64)  NOT NULL,
    fec                 VARCHAR(64)  NOT NULL,
    server              VARCHAR(128) NOT NULL,
    deploy_unit_version VARCHAR(32)  NOT NULL,
    document            TEXT         NOT NULL,
    exported            TIMESTAMP    NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (deploy_unit, fec)
);

-- The devices of the exported instances, with their timing configuration
CREATE TABLE IF NOT EXISTS device (
    name             VARCHAR(128) PRIMARY KEY,
    class_name       VARCHAR(64)  NOT NULL,
    deploy_unit      VARCHAR(64)  NOT NULL,
    fec              VARCHAR(64)  NOT NULL,
    accelerator      VARCHAR(64),
    accelerator_zone VARCHAR(64),
    timing_domain    VARCHAR(64),
    FOREIGN KEY (deploy_unit, fec) REFERENCES instance ON DELETE CASCADE
);

-- The condition files of the classes
CREATE TABLE IF NOT EXISTS condition_set (
    class_name    VARCHAR(64) NOT NULL,
    class_version VARCHAR(32) NOT NULL,
    document      TEXT        NOT NULL,
    updated       TIMESTAMP   NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (class_name, class_version)
);

-- The timing conditions of the classes, numbered by the database
CREATE TABLE IF NOT EXISTS timing_condition (
    id            SERIAL       PRIMARY KEY,
    class_name    VARCHAR(64)  NOT NULL,
    class_version VARCHAR(32)  NOT NULL,
    name          VARCHAR(100) NOT NULL,
    UNIQUE (class_name, class_version, name),
    FOREIGN KEY (class_name, class_version) REFERENCES condition_set ON DELETE CASCADE
);
