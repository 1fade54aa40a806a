-- Source of res/raw/vendors.sqlite (camera vendors and URL templates for VendorsOpenHelper).
-- Build: rm -f src/main/res/raw/vendors.sqlite && sqlite3 src/main/res/raw/vendors.sqlite < src/main/sql/vendors.sql
-- url placeholders: [USERNAME] [PASSWORD] [CHANNEL] [code] [AUTH] [WIDTH] [HEIGHT]
PRAGMA user_version = 3;
CREATE TABLE vendors (name TEXT, model TEXT, prefix TEXT, Source TEXT, url TEXT, AudioModel TEXT, port INTEGER, flags TEXT, cookies TEXT);
INSERT INTO vendors VALUES ('Generic RTSP', 'Main stream', 'rtsp://', 'FFMPEG', '/stream1', '', 554, '', '');
INSERT INTO vendors VALUES ('Generic RTSP', 'Channel', 'rtsp://', 'FFMPEG', '/live/ch[CHANNEL]', '', 554, '', '');
INSERT INTO vendors VALUES ('Generic RTSP', 'Login in URL', 'rtsp://', 'FFMPEG', '/live?user=[USERNAME]&password=[PASSWORD]', '', 554, '', '');
INSERT INTO vendors VALUES ('Generic HTTP', 'MJPEG', 'http://', 'FFMPEG', 'video.mjpg?resolution=[WIDTH]x[HEIGHT]', '', 80, '', '');
INSERT INTO vendors VALUES ('Generic HTTP', 'Stream code', 'http://', 'FFMPEG', '/cgi-bin/stream?code=[code]', '', 8080, '', '');
INSERT INTO vendors VALUES ('Generic RTMP', 'Live', 'rtmp://', 'FFMPEG', '/live/[AUTH]', 'AAC', 1935, '', '');
