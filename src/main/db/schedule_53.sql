CREATE TABLE IF NOT EXISTS AppConfiguration(config_key TEXT PRIMARY KEY, value TEXT);
