-- Stand-in for the media management platform's database, on PostgreSQL: the tables the indexer
-- reads and writes and its stored procedures, as functions in schemas pkg_ot_indexer and
-- indexer_monitor_pkg. INDEX_PRI_ASSETS_TMP is not here: otConnect.open() creates it per connection.

-- The assets the platform knows.
CREATE TABLE uois (
    uoi_id          VARCHAR(40) PRIMARY KEY,
    logical_uoi_id  VARCHAR(40),
    model_id        NUMERIC(10) NOT NULL
);

CREATE TABLE index_workqueue (
    seq       BIGSERIAL PRIMARY KEY,
    asset_id  VARCHAR(40) NOT NULL,
    action    VARCHAR(20),
    model_id  NUMERIC(10),
    status    VARCHAR(255) DEFAULT 'NONE'
);

CREATE TABLE index_fli_updates (
    asset_id  VARCHAR(40) NOT NULL,
    action    VARCHAR(20),
    model_id  NUMERIC(10),
    status    VARCHAR(255) DEFAULT 'NONE'
);

CREATE TABLE otmm_index_folder (
    asset_id          VARCHAR(40) NOT NULL,
    inheritance_type  VARCHAR(10),
    status            VARCHAR(255) DEFAULT 'NONE'
);

-- Changed metadata models; status TAKEN marks the rows init_reindex_fields took.
CREATE TABLE index_pri_metadata (
    model_id  NUMERIC(10) NOT NULL,
    status    VARCHAR(20) DEFAULT 'NONE'
);

CREATE TABLE otmm_index_restore_log (
    asset_id     VARCHAR(40) PRIMARY KEY,
    action       VARCHAR(20),
    model_id     NUMERIC(10),
    action_date  TIMESTAMP
);

CREATE TABLE solr_monitor_table (
    svr_id     VARCHAR(40) PRIMARY KEY,
    url        VARCHAR(255) NOT NULL,
    solr_type  CHAR(1)
);

-- High availability: one row per indexer host, and the check-in timeout in minutes.
CREATE TABLE indexer_monitor (
    hostname      VARCHAR(255) PRIMARY KEY,
    last_checkin  TIMESTAMP NOT NULL,
    is_active     CHAR(1) DEFAULT 'N'
);

CREATE TABLE indexer_monitor_config (
    timeout_minutes  NUMERIC NOT NULL
);
INSERT INTO indexer_monitor_config (timeout_minutes) VALUES (5);

CREATE SCHEMA pkg_ot_indexer;

-- Queues every asset that matches the model filter (a fragment of SQL) for re-indexing.
CREATE FUNCTION pkg_ot_indexer.init_full_refresh(p_filter VARCHAR, p_flag VARCHAR) RETURNS void
LANGUAGE plpgsql AS $$
BEGIN
    EXECUTE 'INSERT INTO index_workqueue (asset_id, action, model_id) '
         || 'SELECT uoi_id, ''reindex'', model_id FROM uois WHERE ' || p_filter || ' ORDER BY uoi_id';
END $$;

-- Takes the changed models and fills this session's INDEX_PRI_ASSETS_TMP with their assets.
CREATE FUNCTION pkg_ot_indexer.init_reindex_fields(p_filter VARCHAR) RETURNS void
LANGUAGE plpgsql AS $$
BEGIN
    UPDATE index_pri_metadata SET status = 'TAKEN';
    EXECUTE 'INSERT INTO index_pri_assets_tmp (asset_id, model_id) SELECT uoi_id, model_id FROM uois '
         || 'WHERE model_id IN (SELECT model_id FROM index_pri_metadata WHERE status = ''TAKEN'') AND ' || p_filter;
END $$;

-- Removes the models that init_reindex_fields took.
CREATE FUNCTION pkg_ot_indexer.free_reindex_fields() RETURNS void
LANGUAGE plpgsql AS $$
BEGIN
    DELETE FROM index_pri_metadata WHERE status = 'TAKEN';
END $$;

-- Queues the logged assets again: resync those still known, delete the others.
CREATE FUNCTION pkg_ot_indexer.chk_log_start() RETURNS void
LANGUAGE plpgsql AS $$
BEGIN
    INSERT INTO index_workqueue (asset_id, action, model_id)
    SELECT l.asset_id, CASE WHEN u.uoi_id IS NULL THEN 'delete' ELSE 'resync' END, COALESCE(u.model_id, l.model_id, 0)
      FROM otmm_index_restore_log l LEFT JOIN uois u ON u.uoi_id = l.asset_id
     ORDER BY l.asset_id;
END $$;

CREATE SCHEMA indexer_monitor_pkg;

CREATE FUNCTION indexer_monitor_pkg.get_indexer_timeout() RETURNS NUMERIC
LANGUAGE sql AS $$ SELECT timeout_minutes FROM indexer_monitor_config $$;

-- Records the host's check-in and answers Y when it is the active indexer: it stays or becomes
-- active unless another host is active and has checked in within the timeout.
CREATE FUNCTION indexer_monitor_pkg.checkin_indexer(p_host VARCHAR, OUT p_active VARCHAR)
LANGUAGE plpgsql AS $$
BEGIN
    INSERT INTO indexer_monitor (hostname, last_checkin) VALUES (p_host, now())
        ON CONFLICT (hostname) DO UPDATE SET last_checkin = now();
    IF EXISTS (SELECT 1 FROM indexer_monitor WHERE is_active = 'Y' AND hostname <> p_host
                  AND last_checkin > now() - indexer_monitor_pkg.get_indexer_timeout() * interval '1 minute') THEN
        UPDATE indexer_monitor SET is_active = 'N' WHERE hostname = p_host;
        p_active := 'N';
    ELSE
        UPDATE indexer_monitor SET is_active = CASE WHEN hostname = p_host THEN 'Y' ELSE 'N' END;
        p_active := 'Y';
    END IF;
END $$;

-- The assets of the sample repository (stubs/teams_home/servers/repository.json).
INSERT INTO uois (uoi_id, logical_uoi_id, model_id) VALUES
    ('F1', 'F1', 2), ('F2', 'F2', 2), ('A1', 'A1', 1), ('A2', 'A2', 1), ('A3', 'A3', 1), ('S1', 'S1', 13);
