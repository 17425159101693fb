-- Schema of the local database UserDatabaseAndroid.sql (version 41) that UserDatabaseHelper copies
-- from the assets on first start. The build makes the database file from this text with
-- src/main/sql/make_db.py (python3's sqlite3 module): see stubs/build-res.sh.
-- Tables and columns are those the app reads and writes, with the types and defaults of the
-- upgrade chain in UserDatabaseHelper.upgradeDatabase for the columns it adds.

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE users (
  user_name Varchar(100,0) NOT NULL PRIMARY KEY,
  enc_user_id text,
  enc_token text,
  display_name text DEFAULT NULL,
  firstname text,
  lastname text,
  gender integer DEFAULT 0,
  birthday text,
  email text,
  userType integer DEFAULT 0,
  mybooks_version integer DEFAULT 0,
  useRightHand integer DEFAULT 1,
  orientLock integer DEFAULT 0,
  colorMode text NOT NULL DEFAULT 'normal',
  doublePageMode integer DEFAULT 0,
  fontFamily text DEFAULT NULL,
  fontSize integer DEFAULT 0,
  rate_app_shown integer DEFAULT 0,
  sort_book_by text NOT NULL DEFAULT 'Recent',
  enc_book_filename text,
  enc_page_loaded text,
  enc_optkey text,
  sharp_mode integer DEFAULT 0,
  bundleType integer DEFAULT NULL,
  orientation integer DEFAULT 0,
  showFilter integer DEFAULT 0,
  show_as_list integer DEFAULT -1,
  device_token text DEFAULT NULL,
  mobile_network_ignored integer DEFAULT 0,
  time_stamp blob DEFAULT NULL,
  time_diff blob DEFAULT NULL,
  isFacebookMatched integer DEFAULT 0,
  isAllowFacebookToPost integer DEFAULT 1,
  allowFacebookShow integer DEFAULT 1,
  is_sync_reading_page integer DEFAULT 0,
  default_theme_id integer DEFAULT NULL,
  selected_theme_id integer DEFAULT NULL,
  is_sync_reading_page_enabled integer DEFAULT 1,
  language_mode integer DEFAULT 0,
  the_one_email text DEFAULT NULL,
  the_one_customer_mobile_id text DEFAULT NULL,
  allow_google_analytics integer DEFAULT 1,
  current_category text DEFAULT NULL,
  refresh_pdf_page integer DEFAULT 10,
  refresh_epub_page integer DEFAULT 20,
  epubAlignment integer DEFAULT 0,
  pdf_invert_background integer DEFAULT 0,
  show_hint_drawer_enable integer DEFAULT 1,
  is_line_match integer DEFAULT 0,
  public_ip_address text DEFAULT NULL,
  public_ip_capture_datetime text DEFAULT NULL
);

CREATE TABLE mybooks (
  user_name Varchar(100,0) NOT NULL,
  book_id integer NOT NULL,
  book_edition integer DEFAULT 0,
  book_name text,
  author text,
  publisher_id integer,
  publisher_name text,
  category_id integer,
  category_name text,
  thumbnail_id integer DEFAULT 0,
  is_sample integer DEFAULT 0,
  enc_book_filename text,
  book_filesize integer DEFAULT 0,
  sample_filesize integer DEFAULT 0,
  buy_date text,
  page_count integer DEFAULT 0,
  loaded_page_count integer DEFAULT 0,
  enc_page_loaded text,
  enc_optkey text,
  current_page integer DEFAULT 0,
  current_chapter integer DEFAULT 0,
  bookmark text DEFAULT '',
  is_active integer DEFAULT 1,
  has_new_edition integer DEFAULT 0,
  is_new integer DEFAULT 1,
  download_date text DEFAULT '',
  last_open_date text DEFAULT '1970-01-01 00:00:00',
  local_buy_date text,
  pack_size integer DEFAULT 0,
  has_struct integer DEFAULT 0,
  file_type text,
  collection_id integer DEFAULT 0,
  related_book text DEFAULT NULL,
  related_score text DEFAULT NULL,
  subs_id integer DEFAULT NULL,
  subs_name text DEFAULT NULL,
  book_id_offset integer DEFAULT 0,
  invert_read_direction integer DEFAULT 0,
  valid_through_date text DEFAULT NULL,
  valid_through_validation text DEFAULT NULL,
  book_thumbnail_path text DEFAULT NULL,
  alter_is_available integer DEFAULT 0,
  alter_file_type text DEFAULT NULL,
  alter_book_file_size integer DEFAULT -1,
  alter_sample_file_size integer DEFAULT -1,
  alter_book_edition integer DEFAULT -1,
  alter_pack_size integer DEFAULT -1,
  alter_page_count integer DEFAULT -1,
  is_use_alter integer DEFAULT -1,
  last_open_date_alter text DEFAULT '1970-01-01 00:00:00',
  toc_ver integer DEFAULT 0,
  series_id integer DEFAULT 0,
  series_name text DEFAULT NULL,
  series_issue_id integer DEFAULT 0,
  toc text DEFAULT NULL,
  alter_enc_optkey blob DEFAULT NULL,
  allow_capture_code text DEFAULT NULL,
  current_page_position text DEFAULT NULL,
  pdf_start integer DEFAULT 0,
  pdf_end integer DEFAULT 0,
  parent_package_book_id integer DEFAULT 0,
  expire_type text DEFAULT NULL,
  PRIMARY KEY (user_name, book_id)
);

CREATE TABLE collections (
  collection_id integer NOT NULL PRIMARY KEY AUTOINCREMENT,
  user_name text NOT NULL,
  collection_name text NOT NULL DEFAULT 'my new collection',
  CONSTRAINT fk_user_name FOREIGN KEY (user_name) REFERENCES users (user_name) ON DELETE CASCADE ON UPDATE CASCADE
);

CREATE TABLE wishlist (
  user_name Varchar(100,0) NOT NULL,
  book_id integer NOT NULL,
  naiin_id Varchar,
  book_name Varchar(255,0),
  author Varchar(255,0),
  publisher_id integer,
  publisher_name Varchar(255,0),
  category_id Smallint,
  category_name Varchar,
  has_struct Boolean,
  file_type Varchar,
  add_date Varchar,
  PRIMARY KEY (user_name, book_id)
);

CREATE TABLE checkupdate (
  patch Varchar(100,0) NOT NULL,
  PRIMARY KEY (patch)
);

CREATE TABLE themes (
  user_name Varchar(100,0) NOT NULL,
  theme_id integer NOT NULL,
  theme_edition integer NOT NULL,
  theme_info text,
  theme_modify text,
  PRIMARY KEY (user_name, theme_id)
);

CREATE TABLE keychain (
  name TEXT NOT NULL,
  value BLOB
);

CREATE TABLE reading_history (
  user_name text NOT NULL,
  book_id integer NOT NULL,
  reading_date text NOT NULL,
  PRIMARY KEY (user_name, book_id, reading_date)
);

-- Thumbnail records kept by path (Settings "Refresh Book Thumbnails" deletes the rows of one path).
CREATE TABLE items (
  path text NOT NULL,
  name text,
  PRIMARY KEY (path, name)
);

PRAGMA user_version = 41;
