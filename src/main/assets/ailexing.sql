-- Tables of ailexing.db that AilexingDatabase does not create itself,
-- and the settings read at start before the first download.
-- Run by Common.copyConfig on every start: nothing here replaces existing rows.

CREATE TABLE IF NOT EXISTS config (
	id integer primary key autoincrement,
	key text not null unique,
	value text
);

CREATE TABLE IF NOT EXISTS history (
	id integer primary key autoincrement,
	recordId text,
	searchImg text,
	leftpath text,
	rightpath text,
	similarity real,
	match_desc text,
	face_desc text,
	createtime text,
	itype integer
);

CREATE TABLE IF NOT EXISTS starinfo (
	_id integer primary key autoincrement,
	id text,
	name text,
	url text,
	similarity real,
	match_desc text,
	imgAddr text,
	imgId text,
	recordId text,
	sex integer,
	ranking_id integer,
	jointop_index integer
);

CREATE INDEX IF NOT EXISTS history_recordId ON history (recordId);
CREATE INDEX IF NOT EXISTS starinfo_recordId ON starinfo (recordId);

INSERT INTO config (key, value) SELECT 'version', '1.0.9'
	WHERE NOT EXISTS (SELECT 1 FROM config WHERE key = 'version');
INSERT INTO config (key, value) SELECT 'searchCh', '88889'
	WHERE NOT EXISTS (SELECT 1 FROM config WHERE key = 'searchCh');
INSERT INTO config (key, value) SELECT 'systemAddr', 'http://service.example:9010'
	WHERE NOT EXISTS (SELECT 1 FROM config WHERE key = 'systemAddr');
INSERT INTO config (key, value) SELECT 'imageAddr', 'http://service.example:9030'
	WHERE NOT EXISTS (SELECT 1 FROM config WHERE key = 'imageAddr');
INSERT INTO config (key, value) SELECT 'registerAddr', 'http://service.example:9010'
	WHERE NOT EXISTS (SELECT 1 FROM config WHERE key = 'registerAddr');
INSERT INTO config (key, value) SELECT 'updateAddr', 'http://service.example:9010/download/'
	WHERE NOT EXISTS (SELECT 1 FROM config WHERE key = 'updateAddr');
INSERT INTO config (key, value) SELECT 'updateNew', '发现新版本，是否立即更新？\n新版本识别更快更准确。'
	WHERE NOT EXISTS (SELECT 1 FROM config WHERE key = 'updateNew');
