-- Bundled event database, data version 53 (built into assets/schedule_53.sqlite by the pom:
--   sqlite3 schedule_53.sqlite < schedule_53.sql).
-- A small sample festival: 3 days, 4 venues, 8 artists, 3 events, 16 shows, tags, one map,
-- the AppConfiguration keys the code reads and the texts it asks GOTextManager for.
-- Conventions: dates 'yyyy-MM-dd', times 'HH:mm' (SQLite strings).
-- Object types: 0 = event, 1 = show, 2 = artist, 4 = venue (also used as tag types).

BEGIN TRANSACTION;

-- Android's locale table (LOCALIZED collation); Android would create it on first open anyway.
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata (locale) VALUES ('en_US');

-- ---------------------------------------------------------------------------------------------
-- Schedule
-- ---------------------------------------------------------------------------------------------

CREATE TABLE Artists (
    _id          INTEGER PRIMARY KEY,
    title        TEXT NOT NULL,
    subtitle     TEXT,
    description  TEXT,
    photo_suffix TEXT,
    tags         TEXT,            -- comma-separated tag ids (tag type 2)
    sort_order   INTEGER,         -- NULL = not a headliner
    discoverable INTEGER NOT NULL DEFAULT 0,
    link1 TEXT, link2 TEXT, link3 TEXT, link4 TEXT, link5 TEXT, link6 TEXT
);

CREATE TABLE Events (
    _id          INTEGER PRIMARY KEY,
    title        TEXT NOT NULL,
    subtitle     TEXT,
    description  TEXT,
    photo_suffix TEXT,
    tags         TEXT,            -- comma-separated tag ids (tag type 0)
    sort_order   INTEGER,
    discoverable INTEGER NOT NULL DEFAULT 0,
    link1 TEXT, link2 TEXT, link3 TEXT, link4 TEXT, link5 TEXT, link6 TEXT
);

-- detail_type mirrors the DetailViewType that GoogleMapFragment computes in its SQL
-- (0 detail, 1 schedule, -1 none); the code itself does not read this column.
CREATE TABLE Venues (
    _id                 INTEGER PRIMARY KEY,
    title               TEXT NOT NULL,
    subtitle            TEXT,
    description         TEXT,
    photo_suffix        TEXT,
    gps_latitude        REAL,
    gps_longitude       REAL,
    tags                TEXT,     -- comma-separated tag ids (tag type 4)
    can_associate_shows INTEGER NOT NULL DEFAULT 0,
    sort_order          INTEGER,
    link1 TEXT, link2 TEXT,
    detail_type         INTEGER NOT NULL DEFAULT -1
);

CREATE TABLE Shows (
    _id         INTEGER PRIMARY KEY,
    object_type INTEGER NOT NULL, -- 0 event, 2 artist
    object_id   INTEGER NOT NULL,
    date_start  TEXT,
    time_start  TEXT,
    date_end    TEXT,             -- NULL with time_end NULL: the show lasts 75 minutes
    time_end    TEXT,
    venue_id    INTEGER
);

-- Tags by type (0 event, 1 show, 2 artist, 4 venue). Shows carry their object's tags, so the
-- genre/category ids also exist with type 1. image_suffix: venue tag icon; color: tag colour.
CREATE TABLE Tags (
    _id          INTEGER NOT NULL,
    type         INTEGER NOT NULL,
    text         TEXT NOT NULL,
    image_suffix TEXT,
    color        TEXT,
    PRIMARY KEY (_id, type)
);

-- ref_date = the festival day a show belongs to: a show starting before 06:00 belongs to the
-- previous day. tags = the artist's or event's tags.
CREATE VIEW ShowsExtended AS
SELECT Shows._id            AS _id,
       Shows.object_type    AS object_type,
       Shows.object_id      AS object_id,
       Artists.title        AS object_title,
       Artists.subtitle     AS object_subtitle,
       Artists.photo_suffix AS object_photo_suffix,
       Artists.link1 AS object_link1, Artists.link2 AS object_link2, Artists.link3 AS object_link3,
       Artists.link4 AS object_link4, Artists.link5 AS object_link5, Artists.link6 AS object_link6,
       Artists.discoverable AS object_discoverable,
       CASE WHEN Shows.time_start < '06:00' THEN date(Shows.date_start, '-1 day') ELSE Shows.date_start END AS ref_date,
       Shows.date_start AS date_start, Shows.time_start AS time_start,
       Shows.date_end   AS date_end,   Shows.time_end   AS time_end,
       Artists.tags     AS tags,
       Shows.venue_id   AS venue_id
FROM Shows JOIN Artists ON Shows.object_type = 2 AND Artists._id = Shows.object_id
UNION ALL
SELECT Shows._id, Shows.object_type, Shows.object_id,
       Events.title, Events.subtitle, Events.photo_suffix,
       Events.link1, Events.link2, Events.link3, Events.link4, Events.link5, Events.link6,
       Events.discoverable,
       CASE WHEN Shows.time_start < '06:00' THEN date(Shows.date_start, '-1 day') ELSE Shows.date_start END,
       Shows.date_start, Shows.time_start, Shows.date_end, Shows.time_end,
       Events.tags, Shows.venue_id
FROM Shows JOIN Events ON Shows.object_type = 0 AND Events._id = Shows.object_id;

-- ---------------------------------------------------------------------------------------------
-- Maps (GOMapManager): one map of the site; MapVenues gives each venue's marker position on it.
-- ---------------------------------------------------------------------------------------------

CREATE TABLE Maps (
    _id                       INTEGER PRIMARY KEY,
    title                     TEXT,
    center_latitude           REAL NOT NULL,
    center_longitude          REAL NOT NULL,
    center_radius             REAL NOT NULL,   -- metres
    overlay_min_zoom          REAL,
    overlay_max_zoom          REAL,
    has_overlay               INTEGER NOT NULL DEFAULT 0,
    has_geolocated_background INTEGER NOT NULL DEFAULT 0,
    friend_finder_activated   INTEGER NOT NULL DEFAULT 0,
    sort_order                INTEGER
);

CREATE TABLE MapVenues (
    map_id             INTEGER NOT NULL,
    venue_id           INTEGER NOT NULL,
    latitude_override  REAL NOT NULL,
    longitude_override REAL NOT NULL,
    PRIMARY KEY (map_id, venue_id)
);

-- ---------------------------------------------------------------------------------------------
-- Configuration and texts
-- ---------------------------------------------------------------------------------------------

CREATE TABLE AppConfiguration (
    config_key TEXT PRIMARY KEY,
    value      TEXT
);

-- language: 1 = English (every id), 2 = French (a few ids). text_plural: form used by
-- getStringQuantity when quantity != 1.
CREATE TABLE Texts (
    _id         INTEGER NOT NULL,
    language    INTEGER NOT NULL,
    text        TEXT,
    text_plural TEXT,
    PRIMARY KEY (_id, language)
);

-- ---------------------------------------------------------------------------------------------
-- Sample data
-- ---------------------------------------------------------------------------------------------

INSERT INTO Tags (_id, type, text, image_suffix, color) VALUES
 (1, 2, 'Rock', NULL, '#E53935'), (2, 2, 'Electro', NULL, '#3949AB'),
 (3, 2, 'Pop', NULL, '#D81B60'),  (4, 2, 'Hip-hop', NULL, '#FB8C00'),
 (5, 0, 'Workshop', NULL, '#43A047'), (6, 0, 'Family', NULL, '#00ACC1'),
 (1, 1, 'Rock', NULL, '#E53935'), (2, 1, 'Electro', NULL, '#3949AB'),
 (3, 1, 'Pop', NULL, '#D81B60'),  (4, 1, 'Hip-hop', NULL, '#FB8C00'),
 (5, 1, 'Workshop', NULL, '#43A047'), (6, 1, 'Family', NULL, '#00ACC1'),
 (10, 4, 'Stages', 'tag_stage', '#8E24AA'),
 (11, 4, 'Food & drinks', 'tag_food', '#F4511E'),
 (12, 4, 'Services', 'tag_services', '#546E7A');

INSERT INTO Venues (_id, title, subtitle, description, photo_suffix, gps_latitude, gps_longitude, tags, can_associate_shows, sort_order, link1, link2, detail_type) VALUES
 (1, 'Main Stage', 'The big one', 'The largest stage, by the lake.', 'venue_1', 47.21840, -1.55360, '10', 1, 1, NULL, NULL, 0),
 (2, 'Forest Stage', 'Under the trees', 'Workshops by day, concerts by night.', NULL, 47.21905, -1.55210, '10', 1, 2, 'https://festival.example/forest', NULL, 0),
 (3, 'Club Tent', 'Late sets', NULL, NULL, 47.21780, -1.55150, '10', 1, 3, NULL, NULL, 1),
 (4, 'Food Court', 'Eat and drink', NULL, NULL, 47.21870, -1.55450, '11,12', 0, NULL, NULL, NULL, -1);

INSERT INTO Artists (_id, title, subtitle, description, photo_suffix, tags, sort_order, discoverable, link1, link2, link3, link4, link5, link6) VALUES
 (1, 'The Paper Lanterns', 'Indie rock', 'A four-piece band with loud guitars and quiet songs.', 'artist_1', '1,3', 1, 1, 'https://www.deezer.com/playlist/1234', 'https://lanterns.example', NULL, NULL, NULL, NULL),
 (2, 'Nova Drift', 'Electro', 'Synthesisers and a light show.', 'artist_2', '2', 2, 1, 'https://soundcloud.com/nova-drift', NULL, NULL, NULL, NULL, NULL),
 (3, 'Mila Stone', 'Pop', 'Singer and songwriter.', 'artist_3', '3', NULL, 1, 'https://www.youtube.com/watch?v=abc123', NULL, NULL, NULL, NULL, NULL),
 (4, 'Low Tide Crew', 'Hip-hop', 'Five voices, one turntable.', 'artist_4', '4', NULL, 0, 'https://lowtide.example', NULL, NULL, NULL, NULL, NULL),
 (5, 'Amber Fields', 'Folk rock', NULL, 'artist_5', '1', NULL, 1, NULL, NULL, NULL, NULL, NULL, NULL),
 (6, 'Circuit Birds', 'Techno', NULL, 'artist_6', '2', 3, 1, NULL, NULL, NULL, NULL, NULL, NULL),
 (7, 'The Late Owls', 'Garage rock', NULL, 'artist_7', '1', NULL, 0, NULL, NULL, NULL, NULL, NULL, NULL),
 (8, 'Kai Rivers', 'Deep house', NULL, NULL, '2,3', NULL, 0, NULL, NULL, NULL, NULL, NULL, NULL);

INSERT INTO Events (_id, title, subtitle, description, photo_suffix, tags, sort_order, discoverable, link1, link2, link3, link4, link5, link6) VALUES
 (1, 'Drum Workshop', 'Learn a rhythm in one hour', 'Drums are provided.', 'event_1', '5', NULL, 1, NULL, NULL, NULL, NULL, NULL, NULL),
 (2, 'Kids Disco', 'For the little ones', NULL, 'event_2', '6', NULL, 0, NULL, NULL, NULL, NULL, NULL, NULL),
 (3, 'Sunday Brunch Session', 'Acoustic sets and coffee', NULL, NULL, '5,6', NULL, 0, 'https://festival.example/brunch', NULL, NULL, NULL, NULL, NULL);

INSERT INTO Shows (_id, object_type, object_id, date_start, time_start, date_end, time_end, venue_id) VALUES
 (1,  2, 1, '2016-07-08', '20:00', '2016-07-08', '21:15', 1),
 (2,  2, 2, '2016-07-08', '22:00', '2016-07-08', '23:30', 1),
 (3,  2, 3, '2016-07-08', '23:30', '2016-07-09', '01:00', 3),
 (4,  2, 4, '2016-07-09', '01:30', '2016-07-09', '03:00', 3),  -- after midnight: day 2016-07-08
 (5,  0, 1, '2016-07-08', '16:00', '2016-07-08', '18:00', 2),
 (6,  2, 5, '2016-07-09', '18:00', '2016-07-09', '19:00', 2),
 (7,  2, 6, '2016-07-09', '20:00', '2016-07-09', '21:30', 1),
 (8,  2, 7, '2016-07-09', '22:00', NULL, NULL, 1),              -- no end time: 75 minutes
 (9,  0, 2, '2016-07-09', '14:00', '2016-07-09', '15:00', 2),
 (10, 2, 8, '2016-07-09', '23:00', '2016-07-10', '00:30', 3),
 (11, 2, 1, '2016-07-10', '17:00', '2016-07-10', '18:00', 2),
 (12, 2, 2, '2016-07-10', '19:00', '2016-07-10', '20:00', 3),
 (13, 2, 3, '2016-07-10', '20:30', '2016-07-10', '22:00', 1),
 (14, 2, 5, '2016-07-10', '22:30', '2016-07-11', '00:00', 1),
 (15, 0, 3, '2016-07-10', '12:00', '2016-07-10', '13:00', 2),
 (16, 2, 6, '2016-07-11', '00:30', '2016-07-11', '02:00', 3);  -- after midnight: day 2016-07-10

INSERT INTO Maps (_id, title, center_latitude, center_longitude, center_radius, overlay_min_zoom, overlay_max_zoom, has_overlay, has_geolocated_background, friend_finder_activated, sort_order) VALUES
 (1, 'Festival site', 47.21850, -1.55300, 250, 15, 19, 0, 0, 1, 1);

INSERT INTO MapVenues (map_id, venue_id, latitude_override, longitude_override) VALUES
 (1, 1, 47.21840, -1.55360),
 (1, 2, 47.21905, -1.55210),
 (1, 3, 47.21780, -1.55150),
 (1, 4, 47.21870, -1.55450);

INSERT INTO AppConfiguration (config_key, value) VALUES
 ('general_date_start', '2016-07-08'),
 ('general_date_end', '2016-07-10'),
 ('schedule_mode', 'daily_listing'),
 ('feature_fav_sync', 'true'),
 ('radio_url', 'https://radio.example/live.mp3'),
 ('discover_use_wide_images', 'false'),
 ('discover_during_mode', 'true'),
 ('discover_sortorder', '1'),
 ('web_deployed', 'true'),
 ('map_is_advanced', 'true'),
 ('left_menu_open', 'false');

-- ---------------------------------------------------------------------------------------------
-- Texts, English (language 1)
-- ---------------------------------------------------------------------------------------------

INSERT INTO Texts (_id, language, text, text_plural) VALUES
-- generic
 (1, 1, 'Sample Festival', NULL),
 (5, 1, 'Have a look at %s: %s', NULL),
 (100, 1, 'OK', NULL),
 (110, 1, 'Loading…', NULL),
 (112, 1, 'Error', NULL),
 (114, 1, 'Share', NULL),
 (123, 1, 'Listen on a streaming service', NULL),
 (132, 1, 'Facebook connection failed', NULL),
 (136, 1, 'Deezer connection failed', NULL),
 (20021, 1, '%d perfect match', '%d perfect matches'),
 (20022, 1, '%d other recommendation', '%d other recommendations'),
 (50300, 1, 'See full player', NULL),
 (50700, 1, 'Nothing to show yet', NULL),
 (50701, 1, 'Something went wrong', NULL),
 (50702, 1, 'Please check your network connection and try again.', NULL),
 (50704, 1, 'No results', NULL),
 (50707, 1, 'Error: %s', NULL),
 (51300, 1, 'All shows', NULL),
 (51301, 1, 'All', NULL),
 (51302, 1, 'Choose a category', NULL),
 (51305, 1, 'Venues with shows', NULL),
 (51541, 1, 'My favourites at %s', NULL),
 (51602, 1, 'No app available to share', NULL),
 (51605, 1, 'My favourites: %s', NULL),
 (51607, 1, 'My favourites at %s:
%s
Get the app: %s', NULL),
-- main screen and favourites
 (100100, 1, 'Menu', NULL),
 (100101, 1, 'Back', NULL),
 (100102, 1, 'What''s on now', NULL),
 (100103, 1, 'Favourites', NULL),
 (100104, 1, 'Audio player', NULL),
 (100515, 1, 'Tap the star on an artist or a show to add it here.', NULL),
 (100519, 1, 'Sync my favourites', NULL),
 (100527, 1, 'Share my favourites with friends', NULL),
 (100602, 1, 'Directions', NULL),
-- audio player
 (101101, 1, 'Share track', NULL),
 (101102, 1, 'Share radio', NULL),
 (101105, 1, 'This track cannot be played', NULL),
 (101107, 1, 'I''m listening to the %s radio!', NULL),
 (101108, 1, 'This album is not available', NULL),
 (101700, 1, 'Listen', NULL),
-- map, QR code, videos
 (102716, 1, 'Your location is not available', NULL),
 (103700, 1, 'Scan a QR code', NULL),
 (103701, 1, '<p>Point your camera at a <b>QR code</b> on the festival site to open its page.</p>', NULL),
 (103702, 1, 'This code cannot be opened', NULL),
-- music recommender
 (104400, 1, 'Find your festival artists', NULL),
 (104401, 1, 'We compare your music with the line-up and suggest the artists you should not miss.', NULL),
 (104402, 1, 'Go!', NULL),
 (104403, 1, 'Choose your sources', NULL),
 (104404, 1, 'My favourites', NULL),
 (104405, 1, 'My Facebook likes', NULL),
 (104406, 1, 'Select sources', NULL),
 (104500, 1, 'Analysing', NULL),
 (104601, 1, 'Because you like ', NULL),
 (104602, 1, 'Recommendations could not be loaded.', NULL),
 (104603, 1, 'Restart', NULL),
 (105800, 1, 'No videos yet', NULL),
 (106105, 1, 'The camera is not available', NULL),
 (106303, 1, 'Session expired', NULL),
 (106304, 1, 'Please log in to your streaming service again.', NULL),
-- friends finder
 (106501, 1, 'Friends finder', NULL),
 (106502, 1, 'Turn on location', NULL),
 (106503, 1, 'Connect with Facebook', NULL),
 (106504, 1, 'Allow location access', NULL),
 (106507, 1, 'Not now', NULL),
 (106509, 1, 'Open location settings', NULL),
 (106513, 1, 'See where your friends are on the festival site.', NULL),
 (106516, 1, 'We only show you friends who use the app and share their position.', NULL),
 (106523, 1, 'You are here', NULL),
 (106525, 1, 'Share my position', NULL),
 (106526, 1, 'Share your position to see your friends', NULL),
 (106527, 1, 'None of your friends shares a position', NULL),
 (106529, 1, 'No friends found yet', NULL),
 (106530, 1, '%d minute walk', '%d minutes walk'),
 (106537, 1, 'Show friends on the map', NULL),
-- onboarding
 (106901, 1, 'Share your favourites', NULL),
 (106902, 1, 'Connect with Facebook to share your favourites with your friends.', NULL),
 (106903, 1, 'Yes, connect me with Facebook', NULL),
 (106904, 1, 'Skip', NULL),
 (106905, 1, 'Connect with Facebook', NULL),
 (106906, 1, 'Share your favourites with friends', NULL),
 (106907, 1, 'See your friends'' favourites', NULL),
 (106908, 1, 'Find your friends on the map', NULL),
 (106909, 1, 'Get your favourites on the website', NULL),
 (106925, 1, 'Continue', NULL),
 (106931, 1, 'Turn on location', NULL),
 (106932, 1, 'Location is off', NULL),
 (106934, 1, 'We use your position to show you where you are on the map.', NULL),
 (106935, 1, 'Without your position the map cannot show where you are. You can turn it on in the settings.', NULL),
 (106937, 1, 'Use my location', NULL),
 (106938, 1, 'Use my location after all', NULL),
 (106940, 1, 'Not now', NULL),
-- streaming partner (flags, numbers, image names, content ids)
 (502100, 1, 'true', NULL),
 (502103, 1, 'true', NULL),
 (502105, 1, 'true', NULL),
 (502200, 1, 'deezer_logo', NULL),
 (502201, 1, 'deezer_logo', NULL),
 (502202, 1, 'deezer_logo', NULL),
 (502203, 1, '200010', NULL),
 (502204, 1, '200011', NULL),
 (502205, 1, '200012', NULL),
 (502210, 1, '3600', NULL),
 (502211, 1, '20', NULL),
 (502300, 1, 'Nothing playing', NULL),
 (502301, 1, 'More of %s on Deezer', NULL),
 (502307, 1, 'Log in with Deezer to hear full tracks', NULL),
 (502308, 1, 'Listen to the festival line-up on Deezer', NULL),
 (502309, 1, 'Deezer app', NULL),
 (502310, 1, 'Install the Deezer app to keep listening.', NULL),
 (502311, 1, 'Close', NULL),
 (502312, 1, 'Get the app', NULL),
 (502315, 1, 'market://details?id=deezer.android.app&referrer=utm_source%3Dfestivalname', NULL),
 (502316, 1, 'Your festival playlist with Deezer', NULL),
 (502317, 1, 'My Deezer music', NULL),
 (502318, 1, 'Your recommendations', NULL),
 (502319, 1, 'Listen with Deezer', NULL),
 (502320, 1, 'Add on Deezer', NULL),
 (502321, 1, 'No match this time, but we have a playlist for you.', NULL),
 (502322, 1, 'The festival playlist', NULL),
 (502323, 1, 'All the artists of the line-up in one playlist.', NULL),
 (502324, 1, 'Building your playlist…', NULL),
 (502325, 1, 'My %s playlist', NULL),
 (502326, 1, 'Share playlist', NULL),
 (502328, 1, 'Open in Deezer', NULL),
 (502329, 1, 'Add to my favourites', NULL),
 (502330, 1, 'The mix could not be added.', NULL),
 (502331, 1, 'Mix added to your favourites', NULL),
 (502333, 1, 'Battery low', NULL),
 (502334, 1, 'Your battery is low. Download your playlist on Deezer to listen offline.', NULL),
 (502335, 1, 'No thanks', NULL),
 (502336, 1, 'Show me', NULL),
-- HTML contents (internal://html/N). 200001 is the text shown by the "infos" feature.
 (200001, 1, '<h1>Practical information</h1><p>The site opens at 12:00 each day. Water points are next to every stage.</p>', NULL),
 (200002, 1, '<h1>Getting there</h1><p>Shuttle buses run from the train station every 15 minutes.</p>', NULL),
-- HTML contents named by 502203 / 502204 / 502205 (Deezer pages)
 (200010, 1, '<h1>Deezer</h1><p>Listen to the whole line-up with Deezer.</p>', NULL),
 (200011, 1, '<h1>Deezer</h1><p>Complete your Deezer profile to get your offer.</p>', NULL),
 (200012, 1, '<h1>Deezer</h1><p>Thank you! Your offer is active.</p>', NULL);

-- ---------------------------------------------------------------------------------------------
-- Texts, French (language 2): a few ids only
-- ---------------------------------------------------------------------------------------------

INSERT INTO Texts (_id, language, text, text_plural) VALUES
 (1, 2, 'Sample Festival', NULL),
 (100, 2, 'OK', NULL),
 (110, 2, 'Chargement…', NULL),
 (112, 2, 'Erreur', NULL),
 (114, 2, 'Partager', NULL),
 (50700, 2, 'Rien à afficher pour le moment', NULL),
 (50701, 2, 'Une erreur est survenue', NULL),
 (50702, 2, 'Vérifiez votre connexion et réessayez.', NULL),
 (51301, 2, 'Tout', NULL),
 (200001, 2, '<h1>Infos pratiques</h1><p>Le site ouvre à 12h00 chaque jour.</p>', NULL);

-- detail screen
INSERT INTO Texts (_id, language, text, text_plural) VALUES
 (100700, 1, 'Add to my favourites', NULL),
 (100701, 1, 'Remove from my favourites', NULL);

COMMIT;

-- map: the sample map shows its venues on the real (geolocated) base map.
UPDATE Maps SET has_geolocated_background = 1 WHERE _id = 1;

-- audio player: the Deezer playlist of the "playlist" feature (the "radio" feature plays radio_url).
INSERT INTO AppConfiguration (config_key, value) VALUES ('playlist_url', 'https://www.deezer.com/playlist/1234');

-- main screen: the left menu's feature titles, what's on
INSERT INTO Texts (_id, language, text, text_plural) VALUES
 (100110, 1, 'Discover', NULL),
 (100111, 1, 'Schedule', NULL),
 (100112, 1, 'Map', NULL),
 (100113, 1, 'Radio', NULL),
 (100114, 1, 'Festival playlist', NULL),
 (100115, 1, 'Information', NULL),
 (100116, 1, 'Videos', NULL),
 (100117, 1, 'QR code', NULL),
 (100118, 1, 'Music recommender', NULL),
 (100120, 1, 'On stage now', NULL),
 (100121, 1, 'Coming up', NULL),
 (100122, 1, 'No more shows today', NULL),
 (100123, 1, 'Full schedule', NULL);
