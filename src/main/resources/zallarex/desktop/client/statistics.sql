-- Statistics database of UpdateStatistics (PostgreSQL; reached through the jConnect stand-in).
-- Loading it again keeps the data.
SET client_min_messages = warning;

CREATE TABLE IF NOT EXISTS dti_SecURL (
    URL      varchar(255) NOT NULL,
    Location varchar(64)  NOT NULL,
    WLS      varchar(32)  NOT NULL
);

CREATE TABLE IF NOT EXISTS dti_AuthenticationStats (
    URL          varchar(255) NOT NULL,
    UserId       varchar(64)  NOT NULL,
    SuccessCount int          NOT NULL,
    FailCount    int          NOT NULL,
    StatsType    varchar(32),
    Recorded     timestamp    NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS dti_AuthorizationStats (
    URL          varchar(255) NOT NULL,
    ResourceId   varchar(255) NOT NULL,
    UserId       varchar(64)  NOT NULL,
    SuccessCount int          NOT NULL,
    FailCount    int          NOT NULL,
    StatsType    varchar(32),
    Recorded     timestamp    NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS dti_MsgStats (
    URL         varchar(255) NOT NULL,
    MsgDate     date         NOT NULL,
    SenderAppId varchar(64)  NOT NULL,
    DestAppId   varchar(64)  NOT NULL,
    MsgCount    int          NOT NULL
);

CREATE OR REPLACE PROCEDURE dti_AuthenticationStats_prc(p_url varchar, p_user varchar,
        p_success int, p_fail int, p_type varchar)
LANGUAGE sql AS $$
    INSERT INTO dti_AuthenticationStats (URL, UserId, SuccessCount, FailCount, StatsType)
    VALUES (p_url, p_user, p_success, p_fail, p_type);
$$;

CREATE OR REPLACE PROCEDURE dti_AuthorizationStats_prc(p_url varchar, p_resource varchar,
        p_user varchar, p_success int, p_fail int, p_type varchar)
LANGUAGE sql AS $$
    INSERT INTO dti_AuthorizationStats (URL, ResourceId, UserId, SuccessCount, FailCount, StatsType)
    VALUES (p_url, p_resource, p_user, p_success, p_fail, p_type);
$$;

CREATE OR REPLACE PROCEDURE dti_MsgStats_prc(p_url varchar, p_date date, p_sender varchar,
        p_dest varchar, p_count int)
LANGUAGE sql AS $$
    INSERT INTO dti_MsgStats (URL, MsgDate, SenderAppId, DestAppId, MsgCount)
    VALUES (p_url, p_date, p_sender, p_dest, p_count);
$$;
