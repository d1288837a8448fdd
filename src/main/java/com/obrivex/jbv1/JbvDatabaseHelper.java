/*
 * Opens the app's SQLCipher database and keeps its layout current. At construction it checks the
 * file's header to decide whether to pass a passphrase. A missing file is built by onCreate, and
 * an older one is moved forward by onUpgrade. onConfigure turns on foreign keys before either path
 * runs, so every "on delete cascade" clause also applies during migrations. Most statements go
 * through execSafely, which logs a failure and carries on; those run through db.execSQL let a
 * failure leave onCreate or onUpgrade. updateAlertStats and updateAllAlertStats turn
 * alert_location rows into per-alert distance, duration and speed columns, which the version 17
 * step fills for existing alerts.
 */
package com.obrivex.jbv1;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Set;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

/**
 * Opens JBV1.db through SQLCipher's helper. The body of onUpgrade migrates an older file step by step up
 * to DATABASE_VERSION, and the body of onCreate builds the current schema in one pass, so a new table or
 * column belongs in both. Several upgrade steps also rewrite SharedPreferences keys and preset
 * rows, so a schema version also fixes a preference layout.
 */
class JbvDatabaseHelper extends SQLiteOpenHelper
{
   /**
    * Kept for the callbacks that run after construction: onCreate reads demo assets through it,
    * and several onUpgrade blocks use it for default SharedPreferences and a cache path. It is
    * assigned after super(...), which is enough because the helper runs onCreate and onUpgrade
    * when the database is first opened, not inside its constructor.
    */
   private final Context context;

   /**
    * Supplies the only input to databasePassphrase; nothing else reads it, so the two methods must
    * change together.
    */
   private static final String hiddenKeySource()
   {
      return "jxvkprchwmqygdf";
   }

   /**
    * Runs one statement and turns any exception into a log line with the SQL text, so the caller
    * goes on to its next step. Upgrade blocks rely on this where a statement can fail because the
    * change is already there. For example, an ALTER TABLE ADD COLUMN on a table that
    * createOverrideTables already built with that column fails with a duplicate-column error,
    * which this absorbs. Because nothing is rethrown, a failure here never rolls back the
    * surrounding upgrade.
    */
   private void execSafely(final SQLiteDatabase db, final String sql)
   {
      try
      {
         db.execSQL(sql);
      }
      catch (Exception x)
      {
         Log.e("DatabaseHelper", "error executing SQL: " + sql);
      }
   }

   /**
    * Builds the passphrase by applying a fixed chain of single-character replace calls to
    * hiddenKeySource's result, each working on the previous call's output. It is package-private
    * and static, so other code in the package can derive the same value without a helper instance.
    * An encrypted file can only be opened with the value it was keyed with, so any change here
    * must stay in step with existing files.
    */
   static String databasePassphrase()
   {
      return hiddenKeySource().replace('x', 'a').replace('g', 'b').replace('f', 'e').replace('k', 'e').replace('c', 'e')
         .replace('q', 'e').replace('d', 'e').replace('r', 'h').replace('m', 'n').replace('w', 'o').replace('j', 's')
         .replace('p', 't');
   }

   /**
    * Called inside the constructor's super(...) arguments, before any field is set, which is why
    * it is static and takes the context as a parameter. It picks the derived passphrase only when
    * isDatabaseEncrypted reports that the file on disk lacks a plain SQLite header; every other
    * case, including a missing file, gets the empty string.
    */
   private static String passphraseFor(final Context context)
   {
      if (isDatabaseEncrypted(context))
      {
         return databasePassphrase();
      }
      else
      {
         return "";
      }
   }

   /**
    * Reads one row of the name/value parameter table and parses its text value as a long. It
    * returns defaultValue when the row is absent, and also when the value is null or not a number,
    * because Long.parseLong throws on both and the catch only logs. The cursor is closed in
    * finally, and errors from close are ignored. The version 159 step uses it to test whether a
    * mark database parameter is above zero.
    */
   private long readLongParameter(final SQLiteDatabase db, final String name, final long defaultValue)
   {
      Cursor c = null;
      // Starts at the default, so every failure path, and a query that returns no row, returns
      // defaultValue unchanged.
      long value = defaultValue;
      try
      {
         c = db.rawQuery("select value from parameter where name = ?", new String[] { name });
         if (c.moveToNext())
         {
            value = Long.parseLong(c.getString(0));
         }
      }
      catch (Exception x)
      {
         Log.e("DatabaseHelper", "error", x);
      }
      finally
      {
         try
         {
            if (c != null)
            {
               c.close();
            }
         }
         catch (Exception x)
         {
         }
      }
      return value;
   }

   /**
    * Must equal the highest N in onUpgrade's "oldVersion < N" guards. The last block is guarded by
    * 170, so a new block needs this raised to match; otherwise a file already at 170 is never
    * passed to onUpgrade again.
    */
   private static final int DATABASE_VERSION = 170;

   /**
    * Shared by the constructor and isDatabaseEncrypted, so the header check always inspects the
    * same file the helper opens.
    */
   static String databaseFileName()
   {
      return "JBV1.db";
   }

   /**
    * Decides encryption from the first 15 bytes of the database file. A plain SQLite file begins
    * with the text "SQLite format 3", so any other start is treated as encrypted. Traced cases: a
    * missing file gives false; an empty file makes read return -1 and gives true; a file shorter
    * than 15 bytes gives true; any exception while opening or reading is logged and gives false.
    * The stream is closed in finally whether or not the read succeeded.
    */
   static boolean isDatabaseEncrypted(final Context context)
   {
      FileInputStream inp1 = null;
      boolean rslt = false;
      try
      {
         final File f = context.getDatabasePath(databaseFileName());
         if (f.exists())
         {
            // Sized to exactly the 15 characters of the header text being compared, so one
            // successful read fills the whole buffer.
            final byte[] buf = new byte[15];
            inp1 = new FileInputStream(f);
            // Both a short read and different content fall through to the encrypted branch. Only a
            // full 15-byte read that spells the header counts as unencrypted.
            if (inp1.read(buf) == buf.length && "SQLite format 3".equals(new String(buf)))
            {
               Log.d("DatabaseHelper", "database is unencrypted");
               rslt = false;
            }
            else
            {
               Log.d("DatabaseHelper", "database is encrypted");
               rslt = true;
            }
         }
      }
      catch (Exception x)
      {
         Log.e("DatabaseHelper", "error", x);
      }
      finally
      {
         try
         {
            if (inp1 != null)
            {
               inp1.close();
            }
         }
         catch (Exception x)
         {
         }
      }
      return rslt;
   }

   /**
    * Passes the file name, the passphrase chosen by passphraseFor and DATABASE_VERSION to the
    * SQLCipher helper, then stores the context for the later callbacks. The file itself is not
    * opened here.
    */
   JbvDatabaseHelper(final Context ctx)
   {
      // passphraseFor is evaluated here, before the context field exists, so it inspects the file
      // as it stands on disk at construction time.
      super(ctx, databaseFileName(), passphraseFor(ctx), null, DATABASE_VERSION, 0, null, null, false);
      context = ctx;
      Log.d("DatabaseHelper", "database opening");
   }

   /**
    * Each block runs when oldVersion is below its number, and the blocks are in ascending order.
    * For example, a file at version 100 runs the blocks for 101 through 170 in turn, while
    * versions with no block of their own, such as 10 or 12, only pass through. The helper runs
    * this method inside a transaction, so an exception that escapes rolls back the schema changes
    * and keeps the stored version; the next open retries from the same oldVersion.
    * SharedPreferences edits are not part of that transaction, so a preference step can run again
    * on a retry. newVersion is used only in the log line.
    */
   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
   {
      Log.d("DatabaseHelper", "upgrading database from " + oldVersion + " to " + newVersion);
      // Lets the rest of the app react to a long-running upgrade. The callback is optional, so a
      // null field skips the notification.
      if (JBV1App.databaseCallback != null)
      {
         JBV1App.databaseCallback.onDatabaseUpgradeStarted();
      }

      if (oldVersion < 9)
      {
         execSafely(db, "ALTER TABLE alert_location ADD COLUMN locked_out integer");
      }

      // A file below 11 gets the override tables created. A file exactly at 11 has them dropped
      // and rebuilt, which discards their rows. The drops go child before parent (points,
      // polygons, the log, then override) because the children reference those tables. Files at 12
      // or above skip both branches.
      if (oldVersion < 11)
      {
         createOverrideTables(db);
      }
      else if (oldVersion == 11)
      {
         execSafely(db, "drop table if exists area_polygon_point");
         execSafely(db, "drop table if exists area_polygon");
         execSafely(db, "drop table if exists override_log");
         execSafely(db, "drop table if exists override");
         createOverrideTables(db);
      }

      if (oldVersion < 14)
      {
         // Both columns are later read by the version 160 step, which copies max_signals and
         // max_strength into poi_factory's speed-limit columns.
         execSafely(db, "ALTER TABLE mark ADD COLUMN max_signals integer");
         execSafely(db, "ALTER TABLE mark ADD COLUMN max_strength integer");
         Log.d("JBV1", "Columns added to table MARK");
      }

      if (oldVersion < 15)
      {
         execSafely(db, "ALTER TABLE alert_location ADD COLUMN mute_codes text");
      }

      if (oldVersion < 16)
      {
         // The parameter table is what readIntParameter and readLongParameter query. "if not
         // exists" leaves an existing table and its rows untouched.
         execSafely(db, "create table if not exists parameter (\n"
            + "  name  text primary key,\n"
            + "  value text\n"
            + ")");
      }

      // The four ALTERs must come before updateAllAlertStats, because that call writes these
      // columns for every existing alert. updateAllAlertStats catches nothing, so an exception
      // while computing the statistics leaves onUpgrade and rolls the upgrade back.
      if (oldVersion < 17)
      {
         execSafely(db, "ALTER TABLE alert ADD COLUMN distance integer");
         execSafely(db, "ALTER TABLE alert ADD COLUMN elapsed_time_ms integer");
         execSafely(db, "ALTER TABLE alert ADD COLUMN speed_initial real");
         execSafely(db, "ALTER TABLE alert ADD COLUMN speed_min real");
         Log.d("JBV1", "Columns added to table ALERT");
         updateAllAlertStats(db);
      }

      if (oldVersion < 18)
      {
         execSafely(db, "ALTER TABLE mark ADD COLUMN subtype integer");
      }

      if (oldVersion < 19)
      {
         execSafely(db, "ALTER TABLE alert ADD COLUMN classification text");
      }

      if (oldVersion < 20)
      {
         // Replaced by the version 29 step, which drops this index and creates it again with
         // created as a second column.
         execSafely(db, "create index alert_location_lockedout_idx on alert_location (locked_out)");
      }

      if (oldVersion < 21)
      {
         execSafely(db, "ALTER TABLE mark ADD COLUMN description text");
      }

      if (oldVersion < 22)
      {
         execSafely(db, "ALTER TABLE alert ADD COLUMN v1_serial text");
      }

      if (oldVersion < 26)
      {
         execSafely(db, "create table if not exists dongle (\n"
            + "  name text primary key,\n"
            + "  mac  text,\n"
            + "  type text,\n"
            + "  auto_start text,\n"
            + "  last_connected integer\n"
            + ")");
      }

      if (oldVersion < 27)
      {
         execSafely(db, "create index alert_avg_strength_idx on alert_location (frequency,latitude,longitude,created)");
      }

      if (oldVersion < 29)
      {
         // Dropping first lets the create succeed on files that already have the single-column
         // index from the version 20 step.
         execSafely(db, "drop index if exists alert_location_lockedout_idx");
         execSafely(db,
            "create index alert_location_lockedout_idx on alert_location (locked_out,created)");
      }

      if (oldVersion < 30)
      {
         execSafely(db, "ALTER TABLE alert_location ADD COLUMN ramp_front integer");
         execSafely(db, "ALTER TABLE alert_location ADD COLUMN ramp_rear integer");
      }

      if (oldVersion < 31)
      {
         execSafely(db, "ALTER TABLE alert_location ADD COLUMN alert_index integer");
         execSafely(db, "ALTER TABLE alert_location ADD COLUMN alert_count integer");
      }

      if (oldVersion < 37)
      {
         // Uses the same layout onCreate gives the log table, with an index on (created, module)
         // for time-ordered reads per module.
         execSafely(db, "create table log (\n"
            + "  id integer primary key,\n"
            + "  created integer,\n"
            + "  module text,\n"
            + "  log_text text\n"
            + ")");
         execSafely(db, "create index log_idx on log (created, module)");
      }

      if (oldVersion < 44)
      {
         execSafely(db, "create table csa_log (\n"
            + "  uuid            text primary key,\n"
            + "  type            text,\n"
            + "  subtype         text,\n"
            + "  latitude        real,\n"
            + "  longitude       real,\n"
            + "  thumbs_up       integer,\n"
            + "  created         integer\n"
            + ")");
         execSafely(db, "create index csa_log_location_idx on csa_log (latitude,longitude)");
      }

      if (oldVersion < 47)
      {
         // For files that came from below 11, createOverrideTables already built override with
         // paws_action. This ALTER then fails on the duplicate column and execSafely logs it. The
         // same holds for the override ALTERs in the version 73, 83 and 89 steps.
         execSafely(db, "ALTER TABLE override ADD COLUMN paws_action integer DEFAULT 0");
      }

      if (oldVersion < 50)
      {
         execSafely(db, "ALTER TABLE alert_location ADD COLUMN learning integer DEFAULT 0");
      }

      if (oldVersion < 51)
      {
         execSafely(db, "create index alert_location_learning_idx on alert_location (learning,created)");
         execSafely(db, "create index mark_ping_idx on mark (type,latitude,longitude)");
      }

      if (oldVersion < 59)
      {
         // Dropping before creating means any aircraft rows from before version 59 are discarded,
         // not migrated.
         execSafely(db, "drop table if exists aircraft");
         execSafely(db, "create table aircraft (\n"
            + "  icao            text primary key,\n"
            + "  tail_number     text,\n"
            + "  operator        text,\n"
            + "  model           text,\n"
            + "  deny_pass       integer,\n"
            + "  updated         integer,\n"
            + "  created         integer\n"
            + ")");
      }

      if (oldVersion < 62)
      {
         execSafely(db, "create table aircraft_cache (\n"
            + "  icao            text primary key,\n"
            + "  country         text,\n"
            + "  tail_number     text,\n"
            + "  operator        text,\n"
            + "  manufacturer    text,\n"
            + "  model           text,\n"
            + "  species         integer,\n"
            + "  engine_type     integer,\n"
            + "  suspicious      text,\n"
            + "  created         integer\n"
            + ")");
      }

      if (oldVersion < 66)
      {
         execSafely(db, "ALTER TABLE alert_location ADD COLUMN log_text TEXT");
      }

      if (oldVersion < 67)
      {
         // seq is the integer primary key, so rows are keyed and ordered by sequence number.
         execSafely(db, "create table distance_mark_hold (\n"
            + "  seq     integer primary key,\n"
            + "  dist    text\n"
            + ")");
      }

      if (oldVersion < 71)
      {
         execSafely(db, "create table v1 (\n"
            + "  serial_number   text primary key,\n"
            + "  firmware        text,\n"
            + "  first_connected integer,\n"
            + "  last_connected  integer\n"
            + ")");

         // v1 rows own their sweep sections: with foreign keys on, deleting a v1 row deletes its
         // v1_sweep_sections rows.
         execSafely(db, "create table v1_sweep_sections (\n"
            + "  serial_number    text references v1 on delete cascade,\n"
            + "  lower_edge       integer,\n"
            + "  upper_edge       integer\n"
            + ")");

         execSafely(db, "create index v1_sweep_sections_idx on v1_sweep_sections (serial_number)");
      }

      if (oldVersion < 72)
      {
         execSafely(db, "ALTER TABLE alert ADD COLUMN mode_letter TEXT");
      }

      if (oldVersion < 73)
      {
         execSafely(db, "ALTER TABLE override ADD COLUMN automode_action integer DEFAULT 0");
      }

      if (oldVersion < 74)
      {
         execSafely(db, "create index alert_created_idx on alert (created)");
      }

      if (oldVersion < 76)
      {
         execSafely(db, "create index aircraft_tail_idx on aircraft (tail_number)");
      }

      if (oldVersion < 77)
      {
         // Plain removals; "if exists" keeps the step quiet on files that never had these tables.
         execSafely(db, "drop table if exists aircraft_master");
         execSafely(db, "drop table if exists aircraft_reference");
         execSafely(db, "drop table if exists aircraft_type");
      }

      if (oldVersion < 78)
      {
         execSafely(db, "create table adsb_log (\n"
            + "  icao24         text primary key,\n"
            + "  log_date       integer,\n"
            + "  frequency      integer,\n"
            + "  category       text,\n"
            + "  call_sign      text,\n"
            + "  rssi           real,\n"
            + "  latitude       real,\n"
            + "  longitude      real,\n"
            + "  altitude       integer,\n"
            + "  knots          integer,\n"
            + "  vspeed         integer,\n"
            + "  track          integer,\n"
            + "  distance_to    integer,\n"
            + "  angle_to       integer\n"
            + ")");
      }

      if (oldVersion < 79)
      {
         execSafely(db, "create table profile (\n"
            + "  name    text primary key,\n"
            + "  created integer,\n"
            + "  updated integer,\n"
            + "  data    blob\n"
            + ")");
         execSafely(db, "create table sweeps (\n"
            + "  name    text primary key,\n"
            + "  created integer,\n"
            + "  updated integer,\n"
            + "  data    blob\n"
            + ")");
         execSafely(db, "create table settings (\n"
            + "  name    text primary key,\n"
            + "  created integer,\n"
            + "  updated integer,\n"
            + "  data    blob\n"
            + ")");
      }

      if (oldVersion < 80)
      {
         execSafely(db, "create table excam (\n"
            + "  lat  real,\n"
            + "  lon  real,\n"
            + "  flg  integer,\n"
            + "  dir  text,\n"
            + "  spd  integer,\n"
            + "  str  text\n"
            + ")");
      }

      if (oldVersion < 81)
      {
         // Rebuilds adsb_log without the primary key on icao24, so several rows per aircraft are
         // accepted. Rows logged before this step are dropped with the old table.
         execSafely(db, "drop table if exists adsb_log");
         execSafely(db, "create table adsb_log (\n"
            + "  icao24         text,\n"
            + "  log_date       integer,\n"
            + "  frequency      integer,\n"
            + "  category       text,\n"
            + "  call_sign      text,\n"
            + "  rssi           real,\n"
            + "  latitude       real,\n"
            + "  longitude      real,\n"
            + "  altitude       integer,\n"
            + "  knots          integer,\n"
            + "  vspeed         integer,\n"
            + "  track          integer,\n"
            + "  distance_to    integer,\n"
            + "  angle_to       integer\n"
            + ")");
      }

      if (oldVersion < 82)
      {
         execSafely(db, "ALTER TABLE dongle ADD COLUMN serial_number TEXT");
      }

      if (oldVersion < 83)
      {
         execSafely(db, "ALTER TABLE override ADD COLUMN autovolume_action integer DEFAULT 0");
         execSafely(db, "ALTER TABLE override ADD COLUMN silentride_speed integer DEFAULT -2");
         execSafely(db, "ALTER TABLE override ADD COLUMN silentride_psl integer DEFAULT -2");
      }

      if (oldVersion < 84)
      {
         // -273 is the default given to existing and new rows that do not set temp_c.
         execSafely(db, "ALTER TABLE alert ADD COLUMN temp_c integer DEFAULT -273");
         execSafely(db, "ALTER TABLE mark ADD COLUMN temp_c integer DEFAULT -273");
      }

      if (oldVersion < 85)
      {
         execSafely(db, "ALTER TABLE dongle ADD COLUMN manual_start TEXT DEFAULT 'false'");
      }

      if (oldVersion < 86)
      {
         execSafely(db, "create table event_log (\n"
            + "  event      text,\n"
            + "  log_date   integer,\n"
            + "  str_value  text,\n"
            + "  int_value  integer\n"
            + ")");
      }

      if (oldVersion < 87)
      {
         // Sets up presets and their stored preferences; deleting a preset deletes its preset_pref
         // rows through the cascade.
         execSafely(db, "create table preset (\n"
            + "  preset_number integer primary key,\n"
            + "  preset_name   text\n"
            + ")");

         execSafely(db, "create table preset_pref (\n"
            + "  preset_number integer references preset on delete cascade,\n"
            + "  pref_key      text,\n"
            + "  pref_type     integer,\n"
            + "  pref_value    text\n"
            + ")");

         // The unique index allows at most one stored value per (preset, key). Steps that rename
         // keys, such as 94 and 104, update rows in place and never insert duplicates.
         execSafely(db, "create unique index preset_pref_uk on preset_pref (preset_number,pref_key)");

         // Seeds presets 1 to 6 only; presets 7 to 10 are added by the version 134 step. onCreate
         // seeds all ten in one pass.
         execSafely(db, "insert into preset (preset_number, preset_name) values (1,'P1')");
         execSafely(db, "insert into preset (preset_number, preset_name) values (2,'P2')");
         execSafely(db, "insert into preset (preset_number, preset_name) values (3,'P3')");
         execSafely(db, "insert into preset (preset_number, preset_name) values (4,'P4')");
         execSafely(db, "insert into preset (preset_number, preset_name) values (5,'P5')");
         execSafely(db, "insert into preset (preset_number, preset_name) values (6,'P6')");
      }

      if (oldVersion < 88)
      {
         execSafely(db, "ALTER TABLE preset_pref ADD COLUMN screen_key text");
      }

      if (oldVersion < 89)
      {
         execSafely(db, "ALTER TABLE override ADD COLUMN preset_number integer DEFAULT 0");
      }

      if (oldVersion < 90)
      {
         execSafely(db, "create index preset_pref_key_idx on preset_pref (pref_key)");
      }

      if (oldVersion < 91)
      {
         // The default matches the temp_coefficient default in onCreate's mark table, so upgraded
         // and new files give new rows the same value.
         execSafely(db, "ALTER TABLE mark ADD COLUMN temp_coefficient real DEFAULT 0.00003");
      }

      if (oldVersion < 92)
      {
         // excam is rebuilt with an integer id key; rows stored under the keyless layout from the
         // version 80 step are discarded.
         execSafely(db, "drop table if exists excam");
         execSafely(db, "create table excam (\n"
            + "  id   integer primary key,"
            + "  lat  real,\n"
            + "  lon  real,\n"
            + "  flg  integer,\n"
            + "  dir  text,\n"
            + "  spd  integer,\n"
            + "  str  text\n"
            + ")");
      }

      if (oldVersion < 93)
      {
         execSafely(db, "create table excam_imported (\n"
            + "  id   integer primary key,"
            + "  lat  real,\n"
            + "  lon  real,\n"
            + "  flg  integer,\n"
            + "  dir  text,\n"
            + "  spd  integer,\n"
            + "  str  text\n"
            + ")");
      }

      // Shared across the blocks from 94 to 114. Each of those blocks fetches the default
      // preferences only if no earlier block in this run already did, so a file at 98 fetches them
      // first in block 99. Blocks from 119 onward read and write JBV1App.defaultPrefs directly
      // instead.
      SharedPreferences prefs = null;
      if (oldVersion < 94)
      {
         prefs = PreferenceManager.getDefaultSharedPreferences(context);
         // Migrates a string preference to an int under a new key, capped at 60. For example "45"
         // becomes 45, "90" becomes 60, and an unparseable or missing value falls back to 30.
         int csaMaxAge = 30;
         try
         {
            csaMaxAge = Math.min(Integer.parseInt(prefs.getString("csaMaxAge", "30")), 60);
         }
         catch (Exception ignored)
         {
         }
         try
         {
            // The new int key is written and the old string key removed in the same edit, so the
            // change lands in a single apply.
            prefs.edit().putInt("csaAgeLimit", csaMaxAge).remove("csaMaxAge").apply();
         }
         catch (Exception x)
         {
            Log.e("DatabaseHelper", "error", x);
         }
         try
         {
            // Renames the same key in every preset's stored values and marks the rows with
            // pref_type 2, the type the version 155 step gives to keys that hold integers.
            execSafely(db, "update preset_pref set pref_key = 'csaAgeLimit', pref_type = 2 where pref_key = 'csaMaxAge'");
         }
         catch (Exception x)
         {
            Log.e("DatabaseHelper", "error", x);
         }
      }

      if (oldVersion < 95)
      {
         if (prefs == null)
         {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
         }
         // Any value other than "0" counts as enabled, and a missing key reads as "0", so it
         // counts as disabled. For example carAudioInterrupt1 = "2" gives caiEnabled1 true and
         // keeps "2"; carAudioInterrupt1 = "0" gives caiEnabled1 false.
         boolean cai1 = !"0".equals(prefs.getString("carAudioInterrupt", "0"));
         boolean cai2 = !"0".equals(prefs.getString("carAudioInterrupt1", "0"));
         boolean cai3 = !"0".equals(prefs.getString("carAudioInterrupt2", "0"));
         boolean cai4 = !"0".equals(prefs.getString("carAudioInterrupt3", "0"));
         SharedPreferences.Editor editor = prefs.edit();
         editor.putBoolean("caiEnabled", cai1);
         editor.putBoolean("caiEnabled1", cai2);
         editor.putBoolean("caiEnabled2", cai3);
         editor.putBoolean("caiEnabled3", cai4);
         // The on/off state now lives in the caiEnabled booleans. Disabled entries get their
         // string reset to "1" so it no longer carries the off value "0".
         if (!cai1)
         {
            editor.putString("carAudioInterrupt", "1");
         }
         if (!cai2)
         {
            editor.putString("carAudioInterrupt1", "1");
         }
         if (!cai3)
         {
            editor.putString("carAudioInterrupt2", "1");
         }
         if (!cai4)
         {
            editor.putString("carAudioInterrupt3", "1");
         }
         editor.apply();
      }

      // Reads the current values through JBV1App.defaultPrefs and writes through the editor of the
      // locally fetched preferences. Each inner branch applies its own changes, and both try
      // layers only log, so a failure here never stops onUpgrade.
      if (oldVersion < 96)
      {
         try
         {
            if (prefs == null)
            {
               prefs = PreferenceManager.getDefaultSharedPreferences(context);
            }
            SharedPreferences.Editor editor = prefs.edit();
            try
            {
               try
               {
                  // A stored "1" becomes "2". Any other number is left alone, and an unparseable
                  // value also becomes "2" through the catch.
                  if (Integer.parseInt(JBV1App.defaultPrefs.getString("aircraftMapButtonLongPressAction", "2")) == 1)
                  {
                     editor.putString("aircraftMapButtonLongPressAction", "2").apply();
                  }
               }
               catch (Exception x)
               {
                  editor.putString("aircraftMapButtonLongPressAction", "2").apply();
               }
               try
               {
                  // Only data source "2" is rewritten. First, where a B flag is on and its A or C
                  // partner is off, A and C are both turned on. Then the source becomes "4" and
                  // both B flags are turned off.
                  if (Integer.parseInt(JBV1App.defaultPrefs.getString("aircraftDataSource", "9")) == 2)
                  {
                     if (JBV1App.defaultPrefs.getBoolean("aircraftAutoB", true))
                     {
                        if (!JBV1App.defaultPrefs.getBoolean("aircraftAutoA", true) || !JBV1App.defaultPrefs.getBoolean("aircraftAutoC", true))
                        {
                           editor.putBoolean("aircraftAutoA", true).putBoolean("aircraftAutoC", true);
                        }
                     }
                     if (JBV1App.defaultPrefs.getBoolean("aircraftAllB", true))
                     {
                        if (!JBV1App.defaultPrefs.getBoolean("aircraftAllA", true) || !JBV1App.defaultPrefs.getBoolean("aircraftAllC", true))
                        {
                           editor.putBoolean("aircraftAllA", true).putBoolean("aircraftAllC", true);
                        }
                     }
                     editor.putString("aircraftDataSource", "4").putBoolean("aircraftAutoB", false).putBoolean("aircraftAllB", false).
                        apply();
                  }
               }
               catch (Exception x)
               {
                  // An unparseable aircraftDataSource takes the same final rewrite as source "2",
                  // but without the A/C adjustments above.
                  editor.putString("aircraftDataSource", "4").putBoolean("aircraftAutoB", false).putBoolean("aircraftAllB", false).
                     apply();
               }
            }
            catch (Exception x)
            {
               Log.e("DatabaseHelper", "error updating prefs", x);
               // Applies whatever the editor already holds when an unexpected error escapes the
               // inner handlers, so partial changes are still saved.
               editor.apply();
            }
         }
         catch (Exception x)
         {
            Log.e("DatabaseHelper", "error updating prefs", x);
         }
      }

      if (oldVersion < 97)
      {
         execSafely(db, "create index alert_location_seen_idx on alert_location (latitude,longitude,created)");
      }

      if (oldVersion < 98)
      {
         Log.e("DatabaseHelper", "reindexing alert_location...");
         Log.e("DatabaseHelper", "reindexed");
      }

      if (oldVersion < 99)
      {
         try
         {
            if (prefs == null)
            {
               prefs = PreferenceManager.getDefaultSharedPreferences(context);
            }
            prefs.edit().remove("overlayBoxMuted").apply();
         }
         catch (Exception x)
         {
            Log.e("DatabaseHelper", "error removing preference", x);
         }
      }

      if (oldVersion < 100)
      {
         execSafely(db, "ALTER TABLE alert ADD COLUMN junked_out text DEFAULT 'N'");
      }

      if (oldVersion < 101)
      {
         try
         {
            if (prefs == null)
            {
               prefs = PreferenceManager.getDefaultSharedPreferences(context);
            }
            prefs.edit().remove("alertNoSort").apply();
         }
         catch (Exception x)
         {
            Log.e("DatabaseHelper", "error removing preference", x);
         }
      }

      // Derives five source flags from the old data source and the three "All" flags. With the
      // defaults (ds 9, all three flags true), OpenSky, AdsbOne, Other and Hr are enabled and
      // AdsbLol is not. With ds 3 and all flags false, OpenSky, AdsbOne and AdsbLol are enabled
      // and Other and Hr are not. An unparseable data source throws before either edit, so nothing
      // is written or removed in this block.
      if (oldVersion < 102)
      {
         try
         {
            if (prefs == null)
            {
               prefs = PreferenceManager.getDefaultSharedPreferences(context);
            }
            int ds = Integer.parseInt(prefs.getString("aircraftDataSource", "9"));
            boolean osA = prefs.getBoolean("aircraftAllA", true);
            boolean a1B = prefs.getBoolean("aircraftAllB", true);
            boolean osC = prefs.getBoolean("aircraftAllC", true);
            prefs.edit().
               putBoolean("aircraftOpenSkyEnabled", (ds == 1) || osA || (!a1B && !osC)).
               putBoolean("aircraftAdsbOneEnabled", (ds == 3) || a1B || (!osA && !osC)).
               putBoolean("aircraftOtherEnabled", ds == 4 || osC).
               putBoolean("aircraftAdsbLolEnabled", ds == 3 || (!osA && !a1B && !osC)).
               putBoolean("aircraftHrEnabled", ds == 9).
               apply();
            // The old keys are removed in a second edit, after the flags derived from them have
            // been written by the first.
            prefs.edit().
               remove("aircraftTrackInterval").
               remove("aircraftMaxAgeMillis").
               remove("carputerAdsbInterval").
               remove("aircraftDataSource").
               remove("aircraftAllA").
               remove("aircraftAllB").
               remove("aircraftAllC").
               remove("aircraftAutoA").
               remove("aircraftAutoB").
               remove("aircraftAutoC").
               apply();
         }
         catch (Exception x)
         {
            Log.e("DatabaseHelper", "error removing preference", x);
         }
      }

      if (oldVersion < 103)
      {
         try
         {
            if (prefs == null)
            {
               prefs = PreferenceManager.getDefaultSharedPreferences(context);
            }
            // Repeats block 102's removals without its parse, so the old keys are gone even when
            // block 102 threw before removing them.
            prefs.edit().
               remove("aircraftTrackInterval").
               remove("aircraftMaxAgeMillis").
               remove("carputerAdsbInterval").
               remove("aircraftDataSource").
               remove("aircraftAllA").
               remove("aircraftAllB").
               remove("aircraftAllC").
               remove("aircraftAutoA").
               remove("aircraftAutoB").
               remove("aircraftAutoC").
               apply();
            try
            {
               execSafely(db, "delete from preset_pref where pref_key = 'aircraftTrackInterval'");
               execSafely(db, "delete from preset_pref where pref_key = 'aircraftMaxAgeMillis'");
               execSafely(db, "delete from preset_pref where pref_key = 'carputerAdsbInterval'");
               execSafely(db, "delete from preset_pref where pref_key = 'aircraftDataSource'");
               // "like" with % removes every preset row whose key starts with aircraftAll or
               // aircraftAuto, covering the A, B and C variants at once.
               execSafely(db, "delete from preset_pref where pref_key like 'aircraftAll%'");
               execSafely(db, "delete from preset_pref where pref_key like 'aircraftAuto%'");
            }
            catch (Exception x)
            {
               Log.e("DatabaseHelper", "error", x);
            }
         }
         catch (Exception x)
         {
            Log.e("DatabaseHelper", "error removing preference", x);
         }
         try
         {
            // Runs after the preference cleanup and has its own catch, so a failure in the cleanup
            // above does not stop the table from being created.
            execSafely(db, "create table paws_source_request (\n"
               + "  source_letter  text,"
               + "  req_date       integer,\n"
               + "  aircraft_count integer,\n"
               + "  pos_lag_min    integer,\n"
               + "  pos_lag_max    integer,\n"
               + "  pos_lag_avg    integer,\n"
               + "  resp_latency   integer,\n"
               + "  error          integer\n"
               + ")");
         }
         catch (Exception x)
         {
            Log.e("DatabaseHelper", "error upgrading db to v 103", x);
         }
      }

      if (oldVersion < 104)
      {
         try
         {
            if (prefs == null)
            {
               prefs = PreferenceManager.getDefaultSharedPreferences(context);
            }
            // Each string preference is parsed to an int for a new ac-prefixed key. A single
            // unparseable value throws before the edit, leaving all the old keys in place and no
            // new keys written.
            int range = Integer.parseInt(prefs.getString("aircraftRange", "16"));
            int rangeWF = Integer.parseInt(prefs.getString("aircraftRangeWhitelist", "0"));
            int altW = Integer.parseInt(prefs.getString("aircraftFloor", "250"));
            int altC = Integer.parseInt(prefs.getString("aircraftCeiling", "4000"));
            int maxSpeed = Integer.parseInt(prefs.getString("aircraftMaxSpeed", "125"));
            int vs1 = Integer.parseInt(prefs.getString("aircraftVerticalSpeed", "1000"));
            // Vertical speed has a floor of 100. For example "50" is stored as 100 and "1500" as
            // 1500.
            if (vs1 < 100)
            {
               vs1 = 100;
            }
            prefs.edit().
               putInt("acRange", range).
               putInt("acRangeWhitelist", rangeWF).
               putInt("acFloor", altW).
               putInt("acCeiling", altC).
               putInt("acMaxSpeed", maxSpeed).
               putInt("acVerticalSpeed", vs1).
               remove("aircraftRange").
               remove("aircraftRangeWhitelist").
               remove("aircraftFloor").
               remove("aircraftCeiling").
               remove("aircraftMaxSpeed").
               remove("aircraftVerticalSpeed").
               remove("aircraftMapFlightData").
               remove("mapScaleDisplay").
               remove("csaPoliceman").
               apply();
            try
            {
               // Preset rows are renamed to match the new keys and marked pref_type 2, so presets
               // keep their values under the int-typed keys.
               execSafely(db, "update preset_pref set pref_key = 'acRange', pref_type = 2 where pref_key = 'aircraftRange'");
               execSafely(db, "update preset_pref set pref_key = 'acRangeWhitelist', pref_type = 2 where pref_key = 'aircraftRangeWhitelist'");
               execSafely(db, "update preset_pref set pref_key = 'acFloor', pref_type = 2 where pref_key = 'aircraftFloor'");
               execSafely(db, "update preset_pref set pref_key = 'acCeiling', pref_type = 2 where pref_key = 'aircraftCeiling'");
               execSafely(db, "update preset_pref set pref_key = 'acMaxSpeed', pref_type = 2 where pref_key = 'aircraftMaxSpeed'");
               execSafely(db, "update preset_pref set pref_key = 'acVerticalSpeed', pref_type = 2 where pref_key = 'aircraftVerticalSpeed'");
               execSafely(db, "delete from preset_pref where pref_key = 'aircraftMapFlightData'");
            }
            catch (Exception x)
            {
               Log.e("DatabaseHelper", "error", x);
            }
         }
         catch (Exception x)
         {
            Log.e("DatabaseHelper", "error editing preferences", x);
         }
      }

      if (oldVersion < 105)
      {
         try
         {
            if (prefs == null)
            {
               prefs = PreferenceManager.getDefaultSharedPreferences(context);
            }
            // Booleans become list-style strings: csa3dMap true gives mapPerspective "1", false
            // gives "0". useCutoutAreas, true by default, gives useCutoutArea "3", or "0" when
            // false.
            boolean c3m = prefs.getBoolean("csa3dMap", false);
            boolean cutout = prefs.getBoolean("useCutoutAreas", true);
            prefs.edit().
               putString("mapPerspective", c3m ? "1" : "0").
               putString("useCutoutArea", cutout ? "3" : "0").
               remove("csa3dMap").
               remove("useCutoutAreas").
               apply();
         }
         catch (Exception x)
         {
            Log.e("DatabaseHelper", "error editing preferences", x);
         }
      }

      if (oldVersion < 106)
      {
         try
         {
            if (prefs == null)
            {
               prefs = PreferenceManager.getDefaultSharedPreferences(context);
            }
            // A missing key reads as "darker", so it is also written as "darker2". Any other
            // stored style is kept.
            String msns = prefs.getString("csaMapNightStyle", "darker");
            if ("darker".equals(msns))
            {
               prefs.edit().putString("csaMapNightStyle", "darker2").apply();
            }
         }
         catch (Exception x)
         {
            Log.e("DatabaseHelper", "error editing preferences", x);
         }
      }

      if (oldVersion < 107)
      {
         try
         {
            if (prefs == null)
            {
               prefs = PreferenceManager.getDefaultSharedPreferences(context);
            }
            prefs.edit().remove("lockoutGraphs").apply();
         }
         catch (Exception x)
         {
            Log.e("DatabaseHelper", "error editing preferences", x);
         }
      }

      if (oldVersion < 108)
      {
         try
         {
            execSafely(db, "create table vin (\n"
               + "  vin text primary key,\n"
               + "  description text,\n"
               + "  last_connected integer,\n"
               + "  correction_pct real\n"
               + ")");
         }
         catch (Exception x)
         {
            Log.e("DatabaseHelper", "error creating vin table", x);
         }
      }

      if (oldVersion < 111)
      {
         try
         {
            if (prefs == null)
            {
               prefs = PreferenceManager.getDefaultSharedPreferences(context);
            }
            prefs.edit().remove("timeMuteKSticky").apply();
         }
         catch (Exception x)
         {
            Log.e("DatabaseHelper", "error editing preferences", x);
         }

         // The signal tables are dropped child before parent and rebuilt empty, so recordings,
         // signals and locations stored before version 111 are discarded. signal_recording owns
         // signals and signal owns signal_location through cascades.
         execSafely(db, "drop table if exists signal_whitelist");
         execSafely(db, "drop table if exists signal_blacklist");
         execSafely(db, "drop table if exists signal_location");
         execSafely(db, "drop table if exists signal");
         execSafely(db, "drop table if exists signal_recording");
         execSafely(db, "create table signal_recording (\n"
            + "  id integer primary key,\n"
            + "  created integer\n"
            + ")");
         execSafely(db, "create table signal (\n"
            + "  id integer primary key,\n"
            + "  recording_id integer references signal_recording on delete cascade,\n"
            + "  created integer,\n"
            + "  uuid text,\n"
            + "  description text,\n"
            + "  freq integer,\n"
            + "  name text,\n"
            + "  alert integer\n"
            + ")");
         execSafely(db, "create index signal_recording_fk on signal (recording_id)");
         execSafely(db, "create table signal_location (\n"
            + "  id integer primary key,\n"
            + "  signal_id integer references signal on delete cascade,\n"
            + "  created integer,\n"
            + "  lat real,\n"
            + "  lon real,\n"
            + "  rssi integer,\n"
            + "  rssi_front integer,\n"
            + "  rssi_rear integer\n"
            + ")");
         execSafely(db, "create index signal_location_signal_fk on signal_location (signal_id)");
      }

      if (oldVersion < 112)
      {
         execSafely(db, "alter table signal_recording add column annotation text");
      }

      if (oldVersion < 113)
      {
         // Adds annotation to signal and rebuilds signal_whitelist empty in an attr/val layout.
         // Its rows are later copied into signal_whitelist2 by the version 122 step.
         execSafely(db, "alter table signal add column annotation text");

         execSafely(db, "drop table if exists signal_whitelist");
         execSafely(db, "drop table if exists signal_blacklist");
         execSafely(db, "create table signal_whitelist (\n"
            + "  id integer primary key,\n"
            + "  created integer,\n"
            + "  attr text,\n"
            + "  val text,\n"
            + "  annotation text\n"
            + ")");
         execSafely(db, "create index signal_whitelist_idx on signal_whitelist (attr,val)");
      }

      if (oldVersion < 114)
      {
         try
         {
            if (prefs == null)
            {
               prefs = PreferenceManager.getDefaultSharedPreferences(context);
            }
            // Converts the carputer interface settings so that exactly one of the four interface
            // flags ends up true. PAN wins if set. Otherwise a non-empty hotspot device selects
            // local. Otherwise WiFi stays if it was set; if not, API 29 or higher selects Wi-Fi
            // Direct and older systems select WiFi. For example, nothing set on API 30 gives only
            // carputerIfaceWfd true.
            boolean iPan = prefs.getBoolean("carputerIfacePan", false);
            boolean iWifi = prefs.getBoolean("carputerIfaceWifi", false);
            String devHotspot = prefs.getString("carputerDeviceForHotspot", "");
            boolean iWfd;
            boolean iLocal;
            if (iPan)
            {
               iWfd = false;
               iWifi = false;
               iLocal = false;
            }
            else if (!devHotspot.isEmpty())
            {
               iWfd = false;
               iWifi = false;
               iLocal = true;
            }
            else
            {
               if (!iWifi)
               {
                  if (Build.VERSION.SDK_INT >= 29)
                  {
                     iWfd = true;
                  }
                  else
                  {
                     iWfd = false;
                     iWifi = true;
                  }
               }
               else
               {
                  iWfd = false;
               }
               iLocal = false;
            }
            prefs.edit().
               putBoolean("carputerIfacePan", iPan).
               putBoolean("carputerIfaceWifi", iWifi).
               putBoolean("carputerIfaceWfd", iWfd).
               putBoolean("carputerIfaceLocal", iLocal).
               apply();
         }
         catch (Exception x)
         {
            Log.e("DatabaseHelper", "error editing preferences", x);
         }
      }

      if (oldVersion < 115)
      {
         // Adds the signal identity columns to alert and mark, plus an index that starts with
         // signal_uuid for lookups by signal and position.
         execSafely(db, "alter table alert add column signal_uuid text");
         execSafely(db, "alter table alert add column signal_name text");
         execSafely(db, "alter table alert add column signal_description text");
         execSafely(db, "alter table mark add column signal_uuid text");
         execSafely(db, "create index mark_lockout_signal_idx on mark (signal_uuid,latitude,longitude)");
      }

      if (oldVersion < 116)
      {
         execSafely(db, "alter table alert_location add column signal_uuid text");
         // These two alert_location indexes are also created again by the version 157 rebuild,
         // which drops the old alert_location table along with its indexes.
         execSafely(db, "create index alert_location_idx2 on alert_location (latitude,longitude,signal_uuid)");
         execSafely(db, "create index alert_avg_strength_idx2 on alert_location (signal_uuid,latitude,longitude,created)");
      }

      if (oldVersion < 117)
      {
         JBV1Util.deleteRecursively(MapMatcher.cacheFile(context));
      }

      if (oldVersion < 118)
      {
         // The unique index on mac allows at most one blacklist row per MAC address, so a second
         // insert with the same MAC fails.
         execSafely(db, "create table tracker_blacklist (\n"
            + "  id integer primary key,\n"
            + "  created integer,\n"
            + "  mac text,\n"
            + "  name text\n"
            + ")");
         execSafely(db, "create unique index tracker_blacklist_idx on tracker_blacklist (mac)");
      }

      if (oldVersion < 119)
      {
         // stored device names are converted to MAC addresses of paired devices
         Set<BluetoothDevice> pairedDevices = null;
         // Stored routing device names are replaced by the MAC addresses of bonded devices with
         // those names. pairedDevices stays null when there is no adapter, when the lookup throws,
         // or when a SecurityException is raised because the Bluetooth permission is missing.
         try
         {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null)
            {
               try
               {
                  pairedDevices = mBluetoothAdapter.getBondedDevices();
               }
               catch (SecurityException x)
               {
               }
            }
         }
         catch (Exception x)
         {
            Log.e("DatabaseHelper", "error", x);
         }
         String routingDevice1 = JBV1App.defaultPrefs.getString("routingDevice1", "");
         String routingDevice2 = JBV1App.defaultPrefs.getString("routingDevice2", "");
         String routingDevice3 = JBV1App.defaultPrefs.getString("routingDevice3", "");
         // With no bonded devices available, all three routing devices are cleared to "", not left
         // holding names.
         if ((pairedDevices != null) && (!pairedDevices.isEmpty()))
         {
            String routingDevice1MAC = "";
            String routingDevice2MAC = "";
            String routingDevice3MAC = "";
            try
            {
               if (!routingDevice1.isEmpty())
               {
                  // Picks the first bonded device whose name matches exactly; later devices with
                  // the same name are ignored. Each of the three lookups has its own catch, so a
                  // failure in one leaves only that device's address empty.
                  for (BluetoothDevice dev : pairedDevices)
                  {
                     if (routingDevice1.equals(dev.getName()))
                     {
                        routingDevice1MAC = dev.getAddress();
                        break;
                     }
                  }
               }
            }
            catch (SecurityException x)
            {
               Log.e("DatabaseHelper", "security", x);
            }
            catch (Exception x)
            {
               Log.e("DatabaseHelper", "error", x);
            }
            try
            {
               if (!routingDevice2.isEmpty())
               {
                  for (BluetoothDevice dev : pairedDevices)
                  {
                     if (routingDevice2.equals(dev.getName()))
                     {
                        routingDevice2MAC = dev.getAddress();
                        break;
                     }
                  }
               }
            }
            catch (SecurityException x)
            {
               Log.e("DatabaseHelper", "security", x);
            }
            catch (Exception x)
            {
               Log.e("DatabaseHelper", "error", x);
            }
            try
            {
               if (!routingDevice3.isEmpty())
               {
                  for (BluetoothDevice dev : pairedDevices)
                  {
                     if (routingDevice3.equals(dev.getName()))
                     {
                        routingDevice3MAC = dev.getAddress();
                        break;
                     }
                  }
               }
            }
            catch (SecurityException x)
            {
               Log.e("DatabaseHelper", "security", x);
            }
            catch (Exception x)
            {
               Log.e("DatabaseHelper", "error", x);
            }
            // A stored name that matched no bonded device becomes "", because its MAC variable
            // keeps its initial value.
            routingDevice1 = routingDevice1MAC;
            routingDevice2 = routingDevice2MAC;
            routingDevice3 = routingDevice3MAC;
         }
         else
         {
            routingDevice1 = "";
            routingDevice2 = "";
            routingDevice3 = "";
         }
         try
         {
            JBV1App.defaultPrefs.edit().
               putString("routingDevice1", routingDevice1).
               putString("routingDevice2", routingDevice2).
               putString("routingDevice3", routingDevice3).
               apply();
         }
         catch (Exception x)
         {
            Log.e("DatabaseHelper", "error", x);
         }
      }

      if (oldVersion < 120)
      {
         execSafely(db, "alter table signal_whitelist add column neg integer default 0");
      }

      if (oldVersion < 121)
      {
         try
         {
            // The sensor choice becomes four booleans, at most one of them true, and all are false
            // when obd2temp is off. For example obd2temp true with sensor "3" sets only
            // obd2tempECT; a sensor value outside "1" to "4" sets none.
            boolean obd2temp = JBV1App.defaultPrefs.getBoolean("obd2temp", false);
            String temp = JBV1App.defaultPrefs.getString("obd2tempSensor", "2");
            boolean iat = "1".equals(temp) && obd2temp;
            boolean amb = "2".equals(temp) && obd2temp;
            boolean ect = "3".equals(temp) && obd2temp;
            boolean eot = "4".equals(temp) && obd2temp;
            try
            {
               JBV1App.defaultPrefs.edit().
                  putBoolean("obd2tempIAT", iat).
                  putBoolean("obd2tempAMB", amb).
                  putBoolean("obd2tempECT", ect).
                  putBoolean("obd2tempEOT", eot).
                  remove("obd2temp").
                  remove("obd2tempSensor").
                  apply();
               Log.d("DatabaseHelper", "obd2 options upgraded");
            }
            catch (Exception x)
            {
               Log.e("DatabaseHelper", "error saving new obd2 options", x);
            }
         }
         catch (Exception x)
         {
            Log.e("DatabaseHelper", "error upgrading to new obd2 options", x);
         }
      }

      if (oldVersion < 122)
      {
         // copy old signal whitelist to new format
         execSafely(db, "create table signal_whitelist2 (\n"
            + "  id integer primary key,\n"
            + "  created integer,\n"
            + "  uuid_filter integer,\n"
            + "  uuid_val text,\n"
            + "   uuid_neg integer default 0,\n"
            + "  name_filter integer,\n"
            + "  name_val text,\n"
            + "   name_neg integer default 0,\n"
            + "  desc_filter integer,\n"
            + "  desc_val text,\n"
            + "   desc_neg integer default 0,\n"
            + "  annotation text\n"
            + ")");
         execSafely(db, "create index signal_whitelist2_uuid_idx on signal_whitelist2 (uuid_val, uuid_filter)");
         execSafely(db, "create index signal_whitelist2_name_idx on signal_whitelist2 (name_val, name_filter)");
         execSafely(db, "create index signal_whitelist2_desc_idx on signal_whitelist2 (desc_val, desc_filter)");
         // Each old row becomes a new row with filter 1 on the attribute it named and null filters
         // on the others. Those nulls are set to 0 by the version 143 step. Rows whose attr is not
         // uuid, name or desc are not copied.
         execSafely(db, "insert into signal_whitelist2 (created, uuid_filter, uuid_val, uuid_neg, annotation) "
            + "select created, 1, val, neg, annotation from signal_whitelist where attr = 'uuid'");
         execSafely(db, "insert into signal_whitelist2 (created, name_filter, name_val, name_neg, annotation) "
            + "select created, 1, val, neg, annotation from signal_whitelist where attr = 'name'");
         execSafely(db, "insert into signal_whitelist2 (created, desc_filter, desc_val, desc_neg, annotation) "
            + "select created, 1, val, neg, annotation from signal_whitelist where attr = 'desc'");
      }

      if (oldVersion < 123)
      {
         execSafely(db, "alter table event_log add column log_text text");
      }

      if (oldVersion < 124)
      {
         try
         {
            // A stored "N" is replaced with "0"; every other protocol value is left unchanged.
            if ("N".equals(JBV1App.defaultPrefs.getString("obd2protocol", "0")))
            {
               JBV1App.defaultPrefs.edit().putString("obd2protocol", "0").apply();
            }
         }
         catch (Exception x)
         {
            Log.e("DatabaseHelper", "error", x);
         }
      }

      if (oldVersion < 125)
      {
         try
         {
            SharedPreferences.Editor editor = JBV1App.defaultPrefs.edit();
            try
            {
               // The new F keys hold the old filter value minus one, with 1 as the floor. For
               // example "7" becomes "6", "1" stays "1", "0" becomes "1", and an unparseable value
               // gives "1". The old keys are not removed.
               int filter = Integer.parseInt(JBV1App.defaultPrefs.getString("bsmFilterMazda", "7"));
               if (filter > 1)
               {
                  editor.putString("bsmFilterMazdaF", String.valueOf(filter - 1));
               }
               else
               {
                  editor.putString("bsmFilterMazdaF", "1");
               }
            }
            catch (Exception x)
            {
               Log.e("DatabaseHelper", "error", x);
               editor.putString("bsmFilterMazdaF", "1");
            }
            try
            {
               int filterG2 = Integer.parseInt(JBV1App.defaultPrefs.getString("bsmFilterMazdag2", "5"));
               if (filterG2 > 1)
               {
                  editor.putString("bsmFilterMazdaFg2", String.valueOf(filterG2 - 1));
               }
               else
               {
                  editor.putString("bsmFilterMazdaFg2", "1");
               }
            }
            catch (Exception x)
            {
               Log.e("DatabaseHelper", "error", x);
               editor.putString("bsmFilterMazdaFg2", "1");
            }
            editor.apply();
         }
         catch (Exception x)
         {
            try
            {
               // Reached only when even getting the editor failed; it tries to write both new keys
               // as "1" so that they exist.
               JBV1App.defaultPrefs.edit().
                  putString("bsmFilterMazdaF", "1").
                  putString("bsmFilterMazdaFg2", "1").
                  apply();
            }
            catch (Exception x2){
               Log.e("DatabaseHelper", "error", x2);
            }
         }
      }

      if (oldVersion < 126)
      {
         // Stores camera mute points by camera type and position, with an index that starts with
         // camera_type.
         execSafely(db, "create table camera_mute (\n"
            + "  id integer primary key,\n"
            + "  created integer,\n"
            + "  camera_type integer,\n"
            + "  latitude real,\n"
            + "   longitude real,\n"
            + "   proximity integer\n"
            + ")");
         execSafely(db, "create index camera_mute_idx on camera_mute (camera_type, latitude, longitude)");
      }

      if (oldVersion < 127)
      {
         execSafely(db, "ALTER TABLE alert ADD COLUMN v1_version text");
      }

      if (oldVersion < 128)
      {
         execSafely(db, "ALTER TABLE alert_location ADD COLUMN junked_out text DEFAULT 'N'");
         // db_stats holds a single row whose columns start at 0. Later steps add columns to that
         // row with DEFAULT 0 instead of inserting new rows.
         execSafely(db, "create table db_stats (\n"
            + "  optimized_date integer,\n"
            + "  optimized_size integer\n"
            + ")");
         execSafely(db, "insert into db_stats (optimized_date, optimized_size) values (0, 0)");
      }

      if (oldVersion < 129)
      {
         execSafely(db, "ALTER TABLE alert_location ADD COLUMN v1_volume integer");
      }

      if (oldVersion < 130)
      {
         execSafely(db, "ALTER TABLE db_stats ADD COLUMN analyzed_date integer DEFAULT 0");
      }

      if (oldVersion < 131)
      {
         execSafely(db, "ALTER TABLE alert_location ADD COLUMN v1_muted_volume integer");
         execSafely(db, "ALTER TABLE alert_location ADD COLUMN auto_volume text");
      }

      if (oldVersion < 132)
      {
         execSafely(db, "ALTER TABLE db_stats ADD COLUMN drive_backup_date integer DEFAULT 0");
         execSafely(db, "ALTER TABLE db_stats ADD COLUMN local_backup_date integer DEFAULT 0");
      }

      if (oldVersion < 133)
      {
         execSafely(db, "ALTER TABLE alert_location ADD COLUMN priority_alert_id integer");
         execSafely(db, "ALTER TABLE alert_location ADD COLUMN priority_alert_frequency integer");
      }

      if (oldVersion < 134)
      {
         // add presets 7 - 10
         db.execSQL("insert into preset (preset_number, preset_name) values (7,'P7')");
         db.execSQL("insert into preset (preset_number, preset_name) values (8,'P8')");
         db.execSQL("insert into preset (preset_number, preset_name) values (9,'P9')");
         db.execSQL("insert into preset (preset_number, preset_name) values (10,'P10')");
      }

      if (oldVersion < 135)
      {
         db.execSQL("create table pref (\n"
            + "  pref_key    text primary key,\n"
            + "  pref_type   integer,\n"
            + "  pref_value  text\n"
            + ")");
      }

      if (oldVersion < 137)
      {
         // copy the default preset parameter into the preference
         try
         {
            // Moves a stored default preset number from the parameter table into a string
            // preference. Values of 0, a missing row or an unparseable value leave the preference
            // untouched.
            int dpf = readIntParameter(db, "override_default_preset", 0);
            if (dpf > 0)
            {
               Log.d("DatabaseHelper", "override_default_preset = " + dpf);
               JBV1App.defaultPrefs.edit().putString("presetToLoadDefault", String.valueOf(dpf)).apply();
            }
         }
         catch (Exception x)
         {
            Log.e("DatabaseHelper", "error", x);
         }
      }

      if (oldVersion < 138)
      {
         // The new column defaults to 'N' for every existing preset, matching onCreate's preset
         // table.
         db.execSQL("alter table preset add column autonomous text default 'N'");

         // move previous_pref rows into preset_undo
         db.execSQL("create table preset_undo (\n"
            + "  preset_number integer,\n"
            + "  pref_key      text,\n"
            + "  pref_type     integer,\n"
            + "  pref_value    text\n"
            + ")");
         try
         {
            // Old rows are kept as undo rows with preset_number 0. If previous_pref does not
            // exist, the insert throws, the drop is skipped and the empty catch lets the upgrade
            // continue.
            db.execSQL("insert into preset_undo (preset_number, pref_key, pref_type, pref_value) "
               + "select 0, pref_key, pref_type, pref_value from previous_pref");
            db.execSQL("drop table previous_pref");
         }
         catch (Exception x)
         {
         }
      }

      if (oldVersion < 139)
      {
         execSafely(db, "ALTER TABLE alert_location ADD COLUMN v1_display_on text");
         execSafely(db, "ALTER TABLE alert_location ADD COLUMN v1_display_mode integer");
      }

      if (oldVersion < 140)
      {
         // "if not exists" leaves a tracker_blacklist table created by the version 118 step
         // unchanged and creates it only where it is missing.
         execSafely(db, "create table if not exists tracker_blacklist (\n"
            + "  id integer primary key,\n"
            + "  created integer,\n"
            + "  mac text,\n"
            + "  name text\n"
            + ")");
         execSafely(db, "create unique index if not exists tracker_blacklist_idx on tracker_blacklist (mac)");
      }

      if (oldVersion < 142)
      {
         // Drops the old signal_whitelist after its rows were copied to signal_whitelist2 in the
         // version 122 step.
         execSafely(db, "drop table if exists signal_whitelist");
         // A link table between whitelist rows and overrides. Deleting either side removes the
         // link through the cascades, and the unique index allows each pair at most once.
         execSafely(db, "create table signal_whitelist2_override (\n"
            + " signal_whitelist2_id integer references signal_whitelist2 on delete cascade,\n"
            + " override_id integer references override on delete cascade\n"
            + ")");
         execSafely(db, "create unique index signal_whitelist2_override_uk on signal_whitelist2_override (signal_whitelist2_id, override_id)");
         execSafely(db, "create index signal_whitelist2_override_idx2 on signal_whitelist2_override (override_id)");
      }

      if (oldVersion < 143)
      {
         // Fills the filter columns that the version 122 copy left null, so each row has 0 or 1 in
         // every filter column.
         execSafely(db, "update signal_whitelist2 set uuid_filter = 0 where uuid_filter is null");
         execSafely(db, "update signal_whitelist2 set name_filter = 0 where name_filter is null");
         execSafely(db, "update signal_whitelist2 set desc_filter = 0 where desc_filter is null");
      }

      if (oldVersion < 144)
      {
         execSafely(db, "ALTER TABLE csa_log ADD COLUMN report_by text");
      }

      if (oldVersion < 145)
      {
         SharedPreferences.Editor editor;
         try
         {
            editor = JBV1App.defaultPrefs.edit();
         }
         catch (final Exception x)
         {
            Log.e("DatabaseHelper", "error", x);
            editor = null;
         }
         if (editor != null)
         {
            // Converts the row-count preferences from strings to ints. Each value falls back to
            // its default (99 or 1) when missing or unparseable, for example rowsMarks "abc" gives
            // 1.
            int rowsV1 = 99;
            try
            {
               rowsV1 = Integer.parseInt(JBV1App.defaultPrefs.getString("rowsV1", "99"));
            }
            catch (Exception ignored)
            {
            }
            int rowsMarks = 1;
            try
            {
               rowsMarks = Integer.parseInt(JBV1App.defaultPrefs.getString("rowsMarks", "1"));
            }
            catch (Exception ignored)
            {
            }
            int rowsCSA = 1;
            try
            {
               rowsCSA = Integer.parseInt(JBV1App.defaultPrefs.getString("rowsCSA", "1"));
            }
            catch (Exception ignored)
            {
            }
            int rowsPAWS = 1;
            try
            {
               rowsPAWS = Integer.parseInt(JBV1App.defaultPrefs.getString("rowsPAWS", "1"));
            }
            catch (Exception ignored)
            {
            }
            int rowsTracker = 99;
            try
            {
               rowsTracker = Integer.parseInt(JBV1App.defaultPrefs.getString("rowsTracker", "99"));
            }
            catch (Exception ignored)
            {
            }
            int rowsSignals = 99;
            try
            {
               rowsSignals = Integer.parseInt(JBV1App.defaultPrefs.getString("rowsSignals", "99"));
            }
            catch (Exception ignored)
            {
            }
            // The removals are applied first and the int values in a second apply on the same
            // editor, so each key ends up holding an int in place of its old string value.
            editor.remove("rowsV1").
               remove("rowsMarks").
               remove("rowsCSA").
               remove("rowsPAWS").
               remove("rowsTracker").
               remove("rowsSignals").
               apply();
            editor.putInt("rowsV1", rowsV1).
               putInt("rowsMarks", rowsMarks).
               putInt("rowsCSA", rowsCSA).
               putInt("rowsPAWS", rowsPAWS).
               putInt("rowsTracker", rowsTracker).
               putInt("rowsSignals", rowsSignals).
               apply();
         }
      }

      if (oldVersion < 146)
      {
         SharedPreferences.Editor editor;
         try
         {
            editor = JBV1App.defaultPrefs.edit();
         }
         catch (final Exception x)
         {
            Log.e("DatabaseHelper", "error", x);
            editor = null;
         }
         if (editor != null)
         {
            // The animation boolean becomes a duration: enabled gives 300, disabled gives 0.
            // greenTime keeps its number but moves from string to int, for example "7000" becomes
            // 7000. recallMinutes is dropped.
            boolean enableAnimation = JBV1App.defaultPrefs.getBoolean("alertTableAnimation", true);
            boolean flashNewRows = JBV1App.defaultPrefs.getBoolean("alertTableFlashNew", true);
            int animationDuration = enableAnimation ? 300 : 0;
            int greenTime = 5000;
            try
            {
               greenTime = Integer.parseInt(JBV1App.defaultPrefs.getString("greenTime", "5000"));
            }
            catch (Exception ignored)
            {
            }
            editor.remove("recallMinutes").
               remove("greenTime").
               remove("alertTableAnimation").
               remove("alertTableFlashNew").
               apply();
            editor.putInt("greenTime", greenTime).
               putInt("alertTableAnimationDuration", animationDuration);
            // A duration is written only when flashing was off; otherwise
            // alertTableFlashNewDuration is left absent.
            if (!flashNewRows)
            {
               editor.putInt("alertTableFlashNewDuration", 0);
            }
            editor.apply();
         }
      }

      if (oldVersion < 147)
      {
         execSafely(db, "ALTER TABLE signal_whitelist2 ADD COLUMN geo_not integer default 0");
      }

      if (oldVersion < 148)
      {
         // add jbv1 app version to alert
         execSafely(db, "ALTER TABLE alert ADD COLUMN jbv1_version text");
      }

      if (oldVersion < 149)
      {
         execSafely(db, "ALTER TABLE preset ADD COLUMN display_number integer default preset_number");
      }
      if (oldVersion < 150)
      {
         // Copies each preset's number into display_number, so existing presets show in number
         // order. This matches onCreate, which inserts display_number equal to preset_number.
         execSafely(db, "update preset set display_number = preset_number");
      }

      if (oldVersion < 151)
      {
         execSafely(db, "alter table alert add column signal_label text");
      }

      if (oldVersion < 152)
      {
         SharedPreferences.Editor editor;
         try
         {
            editor = JBV1App.defaultPrefs.edit();
         }
         catch (final Exception x)
         {
            Log.e("DatabaseHelper", "error", x);
            editor = null;
         }
         if (editor != null)
         {
            editor.remove("rowsAutoHide").
               remove("rowsV1KeepAuto").
               remove("rowsMarksKeepAuto").
               remove("rowsCSAKeepAuto").
               remove("rowsPAWSKeepAuto").
               remove("rowsTrackerKeepAuto").
               remove("rowsSignalsKeepAuto").
               apply();
         }
      }

      if (oldVersion < 153)
      {
         // Replaced by a five-column index that adds frequency and alert_index, with a signal_uuid
         // twin below. db.execSQL makes any failure here end the upgrade.
         db.execSQL("drop index if exists alert_location_seen_idx");
         db.execSQL("create index alert_location_seen_idx on alert_location (frequency, latitude, longitude, alert_index, created)");
         db.execSQL("create index alert_location_seen_idx2 on alert_location (signal_uuid, latitude, longitude, alert_index, created)");
      }

      if (oldVersion < 155)
      {
         // convert row count preferences from string to int
         db.execSQL("update pref set pref_type = 2 where pref_key in ('rowsV1','rowsMarks','rowsCSA','rowsPAWS','rowsTracker','rowsSignals') and pref_type != 2");
         db.execSQL("update preset_pref set pref_type = 2 where pref_key in ('rowsV1','rowsMarks','rowsCSA','rowsPAWS','rowsTracker','rowsSignals') and pref_type != 2");
         db.execSQL("update preset_undo set pref_type = 2 where pref_key in ('rowsV1','rowsMarks','rowsCSA','rowsPAWS','rowsTracker','rowsSignals') and pref_type != 2");
         convertStringPrefToInt(db, "rowsV1", "99");
         convertStringPrefToInt(db, "rowsMarks", "1");
         convertStringPrefToInt(db, "rowsCSA", "1");
         convertStringPrefToInt(db, "rowsPAWS", "1");
         convertStringPrefToInt(db, "rowsTracker", "99");
         convertStringPrefToInt(db, "rowsSignals", "99");
      }

      if (oldVersion < 156)
      {
         // ALPR camera table
         execSafely(db, "create table alpr (\n"
            + "  id integer primary key,\n"
            + "  osm_id integer,\n"
            + "  lat real,\n"
            + "  lon real,\n"
            + "  direction text,\n"
            + "  manufacturer text,\n"
            + "  operator text,\n"
            + "  note text\n"
            + ")");
         execSafely(db, "create index alpr_idx on alpr (lat,lon)");
      }

      if (oldVersion < 157)
      {
         // rebuild alert tables with an auto increment primary key
         db.execSQL("create table alert_archive (\n"
            + "  id           integer,\n"
            + "  old_id       integer,\n"
            + "  jbv1_version text,\n"
            + "  v1_serial    text,\n"
            + "  v1_version   text,\n"
            + "  mode_letter  text,\n"
            + "  locked_out   integer,\n"
            + "  band         text,\n"
            + "  frequency    integer,\n"
            + "  distance     integer,\n"
            + "  elapsed_time_ms integer,\n"
            + "  speed_initial real,\n"
            + "  speed_min    real,\n"
            + "  temp_c       integer,\n"
            + "  classification text,\n"
            + "  junked_out   text,\n"
            + "  signal_uuid  text,\n"
            + "  signal_name  text,\n"
            + "  signal_description  text,\n"
            + "  signal_label  text,\n"
            + "  created      integer\n"
            + ")");
         db.execSQL("create table alert_location_archive (\n"
            + "  id           integer,\n"
            + "  alert_id     integer,\n"
            + "  frequency    integer,\n"
            + "  signal_uuid  text,\n"
            + "  orientation  integer,\n"
            + "  strength     integer,\n"
            + "  ramp_front   integer,\n"
            + "  ramp_rear    integer,\n"
            + "  alert_index  integer,\n"
            + "  alert_count  integer,\n"
            + "  priority_alert_id integer,\n"
            + "  priority_alert_frequency integer,\n"
            + "  v1_display_on text,\n"
            + "  v1_display_mode integer,\n"
            + "  v1_volume    integer,\n"
            + "  v1_muted_volume integer,\n"
            + "  auto_volume  text,\n"
            + "  junked_out   text,\n"
            + "  locked_out   integer,\n"
            + "  learning     integer,\n"
            + "  mute_codes   text,\n"
            + "  log_text     text,\n"
            + "  latitude     real,\n"
            + "  longitude    real,\n"
            + "  bearing      real,\n"
            + "  speed        real,\n"
            + "  created      integer\n"
            + ")");
         Log.d("DatabaseHelper", "updating alert tables to auto increment");
         db.execSQL("create table alert_new (\n"
            + "  id           integer primary key autoincrement,\n"
            + "  old_id       integer,\n"
            + "  jbv1_version text,\n"
            + "  v1_serial    text,\n"
            + "  v1_version   text,\n"
            + "  mode_letter  text,\n"
            + "  locked_out   integer,\n"
            + "  band         text,\n"
            + "  frequency    integer,\n"
            + "  distance     integer,\n"
            + "  elapsed_time_ms integer,\n"
            + "  speed_initial real,\n"
            + "  speed_min    real,\n"
            + "  temp_c       integer,\n"
            + "  classification text,\n"
            + "  junked_out   text,\n"
            + "  signal_uuid  text,\n"
            + "  signal_name  text,\n"
            + "  signal_description  text,\n"
            + "  signal_label  text,\n"
            + "  created      integer\n"
            + ")");
         db.execSQL("create table alert_location_new (\n"
            + "  id           integer primary key autoincrement,\n"
            + "  alert_id     integer references alert_new on delete cascade,\n"
            + "  frequency    integer,\n"
            + "  signal_uuid  text,\n"
            + "  orientation  integer,\n"
            + "  strength     integer,\n"
            + "  ramp_front   integer,\n"
            + "  ramp_rear    integer,\n"
            + "  alert_index  integer,\n"
            + "  alert_count  integer,\n"
            + "  priority_alert_id integer,\n"
            + "  priority_alert_frequency integer,\n"
            + "  v1_display_on text,\n"
            + "  v1_display_mode integer,\n"
            + "  v1_volume    integer,\n"
            + "  v1_muted_volume integer,\n"
            + "  auto_volume  text,\n"
            + "  junked_out   text,\n"
            + "  locked_out   integer,\n"
            + "  learning     integer,\n"
            + "  mute_codes   text,\n"
            + "  log_text     text,\n"
            + "  latitude     real,\n"
            + "  longitude    real,\n"
            + "  bearing      real,\n"
            + "  speed        real,\n"
            + "  created      integer\n"
            + ")");
         Log.d("DatabaseHelper", "updating alert table");
         // Each alert gets a new id, and its previous id is kept in old_id so the location rows
         // and priority ids can be matched to it below.
         db.execSQL("insert into alert_new "
            + "(old_id, jbv1_version, v1_serial, v1_version, mode_letter, locked_out, band, frequency, distance, "
            + "elapsed_time_ms, speed_initial, speed_min, temp_c, classification, junked_out, signal_uuid, signal_name, signal_description, "
            + "signal_label, created) "
            + "select id, jbv1_version, v1_serial, v1_version, mode_letter, locked_out, band, frequency, distance, elapsed_time_ms, "
            + "speed_initial, speed_min, temp_c, classification, junked_out, signal_uuid, signal_name, signal_description, signal_label, created "
            + "from alert");
         Log.d("DatabaseHelper", "updating alert location table");
         // The inner join on old_id gives each location its alert's new id. Location rows whose
         // alert_id matches no alert are not copied.
         db.execSQL("insert into alert_location_new "
            + "(alert_id, frequency, signal_uuid, orientation, strength, ramp_front, ramp_rear,"
            + " alert_index, alert_count, priority_alert_id, priority_alert_frequency, v1_display_on, v1_display_mode, v1_volume,"
            + " v1_muted_volume, auto_volume, junked_out, locked_out, learning, mute_codes, log_text,"
            + " latitude, longitude, bearing, speed, created)\n"
            + " select a.id, l.frequency, l.signal_uuid, l.orientation, l.strength, l.ramp_front, l.ramp_rear,"
            + " l.alert_index, l.alert_count, l.priority_alert_id, l.priority_alert_frequency, l.v1_display_on, l.v1_display_mode, l.v1_volume,"
            + " l.v1_muted_volume, l.auto_volume, l.junked_out, l.locked_out, l.learning, l.mute_codes, l.log_text,"
            + " l.latitude, l.longitude, l.bearing, l.speed, l.created\n"
            + " from alert_new a, alert_location l where a.old_id = l.alert_id");
         Log.d("DatabaseHelper", "dropping old and renaming new");
         // The old tables are dropped, and the renames give the new tables the names the rest of
         // the code queries.
         db.execSQL("drop table alert_location");
         db.execSQL("drop table alert");
         db.execSQL("alter table alert_new rename to alert");
         db.execSQL("alter table alert_location_new rename to alert_location");
         Log.d("DatabaseHelper", "creating alert indexes");
         db.execSQL("create index alert_lockout_idx on alert (frequency,locked_out)");
         db.execSQL("create index alert_created_idx on alert (created)");
         // A temporary index that speeds up the priority_alert_id lookups by old_id below; it is
         // dropped right after.
         db.execSQL("create index alert_old_id_idx on alert (old_id)");
         Log.d("DatabaseHelper", "creating alert location indexes");
         db.execSQL("create index alert_location_idx on alert_location (latitude,longitude,frequency)");
         db.execSQL("create index alert_location_idx2 on alert_location (latitude,longitude,signal_uuid)");
         db.execSQL("create index alert_location_alert_idx on alert_location (alert_id,created)");
         db.execSQL("create index alert_location_lockedout_idx on alert_location (locked_out,created)");
         db.execSQL("create index alert_location_learning_idx on alert_location (learning,created)");
         db.execSQL("create index alert_avg_strength_idx on alert_location (frequency,latitude,longitude,created)");
         db.execSQL("create index alert_avg_strength_idx2 on alert_location (signal_uuid,latitude,longitude,created)");
         db.execSQL("create index alert_location_seen_idx on alert_location (latitude,longitude,created)");
         Log.d("DatabaseHelper", "re-mapping priority alert id in alert location table");
         // Replaces each stored priority alert id with the new id of the alert that had it. A
         // priority id that matches no alert becomes null, because the subquery then returns no
         // row.
         db.execSQL("update alert_location set priority_alert_id = (select id from alert where old_id = priority_alert_id) "
            + "where priority_alert_id is not null");
         Log.d("DatabaseHelper", "dropping temp index on old_id");
         db.execSQL("drop index alert_old_id_idx");
         try
         {
            Log.d("DatabaseHelper", "dropping temp column old_id");
            // ALTER TABLE DROP COLUMN needs SQLite 3.35 or later. If it fails, the error is logged
            // and alert keeps the old_id column, while the rest of the rebuild stands.
            db.execSQL("alter table alert drop column old_id");
         }
         catch (Exception x)
         {
            Log.e("DatabaseHelper", "error dropping column", x);
         }
      }

      if (oldVersion < 158)
      {
         db.execSQL("create table excam_mit (\n"
            + "  id   integer primary key,"
            + "  lat  real,\n"
            + "  lon  real,\n"
            + "  flg  integer,\n"
            + "  dir  text,\n"
            + "  spd  integer,\n"
            + "  str  text\n"
            + ")");
      }

      if (oldVersion < 159)
      {
         SharedPreferences.Editor editor;
         try
         {
            editor = JBV1App.defaultPrefs.edit();
         }
         catch (final Exception x)
         {
            Log.e("DatabaseHelper", "error", x);
            editor = null;
         }
         if (editor != null)
         {
            // convert the single selected mark database into separate flags
            switch (JBV1App.defaultPrefs.getString("markDatabaseEnabled", "0"))
            {
               case "1":
               {
                  if (readLongParameter(db, "rlc_database", 0) > 0)
                  {
                     editor.putBoolean("markPoiRlc", true);
                  }
                  if (readLongParameter(db, "sc_database", 0) > 0)
                  {
                     editor.putBoolean("markPoiSc", true);
                  }
                  break;
               }
               case "2":
               {
                  if (readLongParameter(db, "excam_database", 0) > 0)
                  {
                     editor.putBoolean("markExcam", true);
                  }
                  break;
               }
               case "3":
               {
                  if (readLongParameter(db, "excam_mit_database", 0) > 0)
                  {
                     editor.putBoolean("markExcamMit", true);
                  }
                  break;
               }
               default:
               {
                  // no change
               }
            }
            // The imported database flag follows the same rule and is independent of the selection
            // above.
            if (JBV1App.defaultPrefs.getBoolean("markExcamImportedEnabled", false))
            {
               if (readLongParameter(db, "excam_imported_database", 0) > 0)
               {
                  editor.putBoolean("markExcamImported", true);
               }
            }
            editor.remove("markDatabaseEnabled").remove("markExcamImportedEnabled").apply();
         }
      }

      if (oldVersion < 160)
      {
         // Moves mark rows of types 22 and 23 into poi_factory. max_signals and max_strength
         // become speed_limit_kph and speed_limit_mph, and a null subtype becomes 0. The rows are
         // deleted from mark only after the copy and the index are in place.
         db.execSQL("create table poi_factory (\n"
            + "  id           integer primary key autoincrement,\n"
            + "  type         integer,\n"
            + "  subtype      integer,\n"
            + "  latitude     real,\n"
            + "  longitude    real,\n"
            + "  bearing      real,\n"
            + "  description  text,\n"
            + "  speed_limit_kph  integer,\n"
            + "  speed_limit_mph  integer,\n"
            + "  created      integer\n"
            + ")"
         );
         db.execSQL("insert into poi_factory (type, subtype, latitude, longitude, bearing, description, speed_limit_kph, speed_limit_mph, created)\n"
            + " select type, ifnull(subtype,0), latitude, longitude, bearing, description, max_signals, max_strength, created\n"
            + " from mark\n"
            + " where type in (22, 23)"
         );
         db.execSQL(
            "create index poi_factory_location_idx on poi_factory (latitude,longitude)"
         );
         db.execSQL("delete from mark where type in (22, 23)");
      }

      if (oldVersion < 161)
      {
         // Mark types 2 to 19 are copied to user_mark with a null subtype stored as 0. The delete
         // then removes every mark row of type 2 or above, so mark keeps only types 0 and 1. Types
         // 20, 21 and those above 23 are dropped without a copy, and 22 and 23 were already moved
         // by the version 160 step.
         db.execSQL("drop table if exists mark_road");
         db.execSQL("create table user_mark (\n"
            + "  id           integer primary key autoincrement,\n"
            + "  type         integer,\n"
            + "  subtype      integer,\n"
            + "  latitude     real,\n"
            + "  longitude    real,\n"
            + "  bearing      real,\n"
            + "  created      integer\n"
            + ")"
         );
         db.execSQL("insert into user_mark (type, subtype, latitude, longitude, bearing, created)\n"
            + " select type, ifnull(subtype,0), latitude, longitude, bearing, created\n"
            + " from mark\n"
            + " where type between 2 and 19"
         );
         db.execSQL("create index user_mark_location_idx on user_mark (latitude,longitude)");
         db.execSQL("delete from mark where type > 1");
         // The four mark indexes are dropped and created again under the same names and columns;
         // "if not exists" on the creates keeps this step from failing.
         db.execSQL("drop index if exists mark_location_idx");
         db.execSQL("drop index if exists mark_lockout_idx");
         db.execSQL("drop index if exists mark_lockout_signal_idx");
         db.execSQL("drop index if exists mark_ping_idx");
         db.execSQL("create index if not exists mark_location_idx on mark (latitude,longitude)");
         db.execSQL("create index if not exists mark_lockout_idx on mark (frequency,latitude,longitude)");
         db.execSQL("create index if not exists mark_lockout_signal_idx on mark (signal_uuid,latitude,longitude)");
         db.execSQL("create index if not exists mark_ping_idx on mark (type,latitude,longitude)");
      }

      if (oldVersion < 162)
      {
         // A default of -1 for existing and new dongle rows that do not set auto_start_delay.
         execSafely(db, "ALTER TABLE dongle ADD COLUMN auto_start_delay integer DEFAULT -1");
      }

      if (oldVersion < 163)
      {
         SharedPreferences.Editor editor;
         try
         {
            editor = JBV1App.defaultPrefs.edit();
         }
         catch (final Exception x)
         {
            Log.e("DatabaseHelper", "error", x);
            editor = null;
         }
         if (editor != null)
         {
            // The boolean becomes a list value: true gives "1", false or missing gives "9". The
            // retired keys are removed both from the live preferences and from the preset and undo
            // rows.
            String mc = JBV1App.defaultPrefs.getBoolean("kMuteCancel", false) ? "1" : "9";
            execSafely(db, "delete from preset_pref where pref_key = 'kMuteCancel'");
            execSafely(db, "delete from preset_undo where pref_key = 'kMuteCancel'");
            execSafely(db, "delete from preset_pref where pref_key like 'unmuteNewK%'");
            execSafely(db, "delete from preset_undo where pref_key like 'unmuteNewK%'");
            editor.remove("kabox1LogicMuteCancel").
               remove("kabox2LogicMuteCancel").
               remove("kabox3LogicMuteCancel").
               remove("kabox4LogicMuteCancel").
               remove("kabox5LogicMuteCancel").
               remove("kMuteCancel").
               remove("unmuteNewK").
               remove("unmuteNewKg2").
               putString("logicMuteCancel", mc).
               apply();
         }
      }

      if (oldVersion < 164)
      {
         SharedPreferences.Editor editor;
         try
         {
            editor = JBV1App.defaultPrefs.edit();
         }
         catch (final Exception x)
         {
            Log.e("DatabaseHelper", "error", x);
            editor = null;
         }
         if (editor != null)
         {
            // The boolean becomes a list value: true gives "2", false or missing gives "0".
            String ab = JBV1App.defaultPrefs.getBoolean("autoBright", false) ? "2" : "0";
            execSafely(db, "delete from preset_pref where pref_key = 'autoBright'");
            execSafely(db, "delete from preset_undo where pref_key = 'autoBright'");
            editor.remove("autoBright").
               putString("deviceAutoBright", ab).
               apply();
         }
      }

      if (oldVersion < 165)
      {
         SharedPreferences.Editor editor;
         try
         {
            editor = JBV1App.defaultPrefs.edit();
         }
         catch (final Exception x)
         {
            Log.e("DatabaseHelper", "error", x);
            editor = null;
         }
         if (editor != null)
         {
            execSafely(db, "delete from preset_pref where pref_key = 'snoozeMinutes'");
            execSafely(db, "delete from preset_undo where pref_key = 'snoozeMinutes'");
            // snoozeMinutes is set to "2" whatever it held before, and its stored preset values
            // are deleted so loading a preset cannot bring back an old value.
            editor.putString("snoozeMinutes", "2").
               remove("timeMuteSnoozeK").
               remove("hondaAutoSnooze").
               remove("bsmFilterHondaNotKV").
               remove("bsmFilterGMNotKV").
               remove("bsmFilterMazdaNotKV").
               apply();
         }
      }

      if (oldVersion < 168)
      {
         // recreate paws alert and paws alert location tables
         db.execSQL("drop table if exists paws_alert_location");
         db.execSQL("drop table if exists paws_alert");
         db.execSQL("create table paws_alert (\n"
            + "  id             integer primary key autoincrement,\n"
            + "  frequency      integer,\n"
            + "  icao24         text,\n"
            + "  category       text,\n"
            + "  manufacturer   text,\n"
            + "  model_icao     text,\n"
            + "  model          text,\n"
            + "  operator       text,\n"
            + "  tail_number    text,\n"
            + "  deny_pass      integer,\n"
            + "  created        integer\n"
            + ")");
         db.execSQL("create table paws_alert_location (\n"
            + "  id                  integer primary key autoincrement,\n"
            + "  paws_alert_id       integer references paws_alert on delete cascade,\n"
            + "  vehicle_latitude    real,\n"
            + "  vehicle_longitude   real,\n"
            + "  vehicle_altitude    integer,\n"
            + "  vehicle_bearing     integer,\n"
            + "  aircraft_latitude   real,\n"
            + "  aircraft_longitude  real,\n"
            + "  aircraft_altitude   integer,\n"
            + "  call_sign           text,\n"
            + "  squawk              text,\n"
            + "  knots               integer,\n"
            + "  vspeed              integer,\n"
            + "  track               integer,\n"
            + "  rssi                real,\n"
            + "  suspicious          text,\n"
            + "  threatening         text,\n"
            + "  source              text,\n"
            + "  created             integer\n"
            + ")");
         db.execSQL("create index paws_alert_location_alert_fk on paws_alert_location(paws_alert_id)");
      }

      if (oldVersion < 169)
      {
         // Adds an index on paws_alert.created and rebuilds the location index with created as a
         // second column. onCreate builds that location index on paws_alert_id only.
         db.execSQL("create index paws_alert_created_idx on paws_alert (created)");
         db.execSQL("drop index if exists paws_alert_location_alert_fk");
         db.execSQL("create index paws_alert_location_alert_fk on paws_alert_location(paws_alert_id, created)");
      }

      if (oldVersion < 170)
      {
         SharedPreferences.Editor editor;
         try
         {
            editor = JBV1App.defaultPrefs.edit();
         }
         catch (final Exception x)
         {
            Log.e("DatabaseHelper", "error", x);
            editor = null;
         }
         if (editor != null)
         {
            // markSRO and markHold are deleted from presets, undo rows and the live preferences,
            // so no stored copy of either key remains.
            execSafely(db, "delete from preset_pref where pref_key = 'markSRO'");
            execSafely(db, "delete from preset_undo where pref_key = 'markSRO'");
            execSafely(db, "delete from preset_pref where pref_key = 'markHold'");
            execSafely(db, "delete from preset_undo where pref_key = 'markHold'");
            editor.remove("markSRO").remove("markHold").apply();
         }
      }

      Log.d("DatabaseHelper", "optimizing database");
      db.execSQL("PRAGMA optimize;");

      Log.d("DatabaseHelper", "database upgraded");
      // Not reached when an earlier step throws, so the finished callback fires only after a
      // complete upgrade.
      if (JBV1App.databaseCallback != null)
      {
         JBV1App.databaseCallback.onDatabaseUpgradeFinished();
      }
   }

   /**
    * The int version of readLongParameter: it returns defaultValue for a missing row, a null value
    * or text that Integer.parseInt rejects, including numbers outside the int range. The version
    * 137 step is the caller shown here.
    */
   int readIntParameter(final SQLiteDatabase db, final String name, final int defaultValue)
   {
      Cursor c = null;
      int value = defaultValue;
      try
      {
         c = db.rawQuery("select value from parameter where name = ?", new String[] { name });
         if (c.moveToNext())
         {
            value = Integer.parseInt(c.getString(0));
         }
      }
      catch (Exception x)
      {
         Log.e("DatabaseHelper", "error", x);
      }
      finally
      {
         try
         {
            if (c != null)
            {
               c.close();
            }
         }
         catch (Exception x)
         {
         }
      }
      return value;
   }

   @Override
   public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
   {
      // Only logs. The file keeps its newer layout and opening goes on, so code reading it must
      // cope with tables and columns from later versions.
      Log.d("DatabaseHelper", "(!!!) downgrading (!!!) database from " + oldVersion + " to " + newVersion);
   }

   @Override
   public void onOpen(SQLiteDatabase db)
   {
      super.onOpen(db);
      // Write-ahead logging is turned off on every open, after the base class has finished its own
      // open handling.
      db.disableWriteAheadLogging();
      Log.d("DatabaseHelper", "database is open");
   }

   @Override
   public void onConfigure(SQLiteDatabase db)
   {
      // Runs before onCreate, onUpgrade and onOpen, so the "references ... on delete cascade"
      // clauses are enforced in migrations as well as in normal use.
      db.setForeignKeyConstraintsEnabled(true);
   }

   @Override // Called when database file does not exist
   public void onCreate(final SQLiteDatabase db)
   {
      // Builds the current schema directly. A new table or column added to an upgrade block needs
      // the same definition here, or new installs and upgraded files will differ.
      Log.d("DatabaseHelper", "initializing new database");
      if (JBV1App.databaseCallback != null)
      {
         JBV1App.databaseCallback.onDatabaseCreateStarted();
      }

      // The early core tables use db.execSQL, so a failure aborts creation and the helper rolls it
      // back. The later tables, from paws_source_request on, go through execSafely and are skipped
      // with a log line if they fail.
      db.execSQL("create table pref (\n"
         + "  pref_key    text primary key,\n"
         + "  pref_type   integer,\n"
         + "  pref_value  text\n"
         + ")");

      // AUTOINCREMENT keeps alert ids from being reused after rows are deleted, matching the
      // layout produced by the version 157 rebuild.
      db.execSQL("create table alert (\n"
         + "  id           integer primary key autoincrement,\n"
         + "  jbv1_version text,\n"
         + "  v1_serial    text,\n"
         + "  v1_version   text,\n"
         + "  mode_letter  text,\n"
         + "  locked_out   integer,\n"
         + "  band         text,\n"
         + "  frequency    integer,\n"
         + "  distance     integer,\n"
         + "  elapsed_time_ms integer,\n"
         + "  speed_initial real,\n"
         + "  speed_min    real,\n"
         + "  temp_c       integer,\n"
         + "  classification text,\n"
         + "  junked_out   text,\n"
         + "  signal_uuid  text,\n"
         + "  signal_name  text,\n"
         + "  signal_description  text,\n"
         + "  signal_label  text,\n"
         + "  created      integer\n"
         + ")");
      db.execSQL("create index alert_lockout_idx on alert (frequency,locked_out)");
      db.execSQL("create index alert_created_idx on alert (created)");

      // The archive tables have no primary key or foreign key, so archived rows stay independent
      // of the live alert rows.
      db.execSQL("create table alert_archive (\n"
         + "  id           integer,\n"
         + "  jbv1_version text,\n"
         + "  v1_serial    text,\n"
         + "  v1_version   text,\n"
         + "  mode_letter  text,\n"
         + "  locked_out   integer,\n"
         + "  band         text,\n"
         + "  frequency    integer,\n"
         + "  distance     integer,\n"
         + "  elapsed_time_ms integer,\n"
         + "  speed_initial real,\n"
         + "  speed_min    real,\n"
         + "  temp_c       integer,\n"
         + "  classification text,\n"
         + "  junked_out   text,\n"
         + "  signal_uuid  text,\n"
         + "  signal_name  text,\n"
         + "  signal_description  text,\n"
         + "  signal_label  text,\n"
         + "  created      integer\n"
         + ")");

      // Each location belongs to one alert; deleting the alert deletes its locations through the
      // cascade, which relies on onConfigure.
      db.execSQL("create table alert_location (\n"
         + "  id           integer primary key autoincrement,\n"
         + "  alert_id     integer references alert on delete cascade,\n"
         + "  frequency    integer,\n"
         + "  signal_uuid  text,\n"
         + "  orientation  integer,\n"
         + "  strength     integer,\n"
         + "  ramp_front   integer,\n"
         + "  ramp_rear    integer,\n"
         + "  alert_index  integer,\n"
         + "  alert_count  integer,\n"
         + "  priority_alert_id integer,\n"
         + "  priority_alert_frequency integer,\n"
         + "  v1_display_on text,\n"
         + "  v1_display_mode integer,\n"
         + "  v1_volume    integer,\n"
         + "  v1_muted_volume integer,\n"
         + "  auto_volume  text,\n"
         + "  junked_out   text,\n"
         + "  locked_out   integer,\n"
         + "  learning     integer,\n"
         + "  mute_codes   text,\n"
         + "  log_text     text,\n"
         + "  latitude     real,\n"
         + "  longitude    real,\n"
         + "  bearing      real,\n"
         + "  speed        real,\n"
         + "  created      integer\n"
         + ")");
      db.execSQL("create index alert_location_idx on alert_location (latitude,longitude,frequency)");
      db.execSQL("create index alert_location_idx2 on alert_location (latitude,longitude,signal_uuid)");
      db.execSQL("create index alert_location_alert_idx on alert_location (alert_id,created)");
      db.execSQL("create index alert_location_lockedout_idx on alert_location (locked_out,created)");
      db.execSQL("create index alert_location_learning_idx on alert_location (learning,created)");
      db.execSQL("create index alert_avg_strength_idx on alert_location (frequency,latitude,longitude,created)");
      db.execSQL("create index alert_avg_strength_idx2 on alert_location (signal_uuid,latitude,longitude,created)");
      db.execSQL("create index alert_location_seen_idx on alert_location (latitude,longitude,created)");

      db.execSQL("create table alert_location_archive (\n"
         + "  id           integer,\n"
         + "  alert_id     integer,\n"
         + "  frequency    integer,\n"
         + "  signal_uuid  text,\n"
         + "  orientation  integer,\n"
         + "  strength     integer,\n"
         + "  ramp_front   integer,\n"
         + "  ramp_rear    integer,\n"
         + "  alert_index  integer,\n"
         + "  alert_count  integer,\n"
         + "  priority_alert_id integer,\n"
         + "  priority_alert_frequency integer,\n"
         + "  v1_display_on text,\n"
         + "  v1_display_mode integer,\n"
         + "  v1_volume    integer,\n"
         + "  v1_muted_volume integer,\n"
         + "  auto_volume  text,\n"
         + "  junked_out   text,\n"
         + "  locked_out   integer,\n"
         + "  learning     integer,\n"
         + "  mute_codes   text,\n"
         + "  log_text     text,\n"
         + "  latitude     real,\n"
         + "  longitude    real,\n"
         + "  bearing      real,\n"
         + "  speed        real,\n"
         + "  created      integer\n"
         + ")");

      // The mark table here keeps its max_signals, max_strength and description columns; only the
      // rows for the other mark types move to user_mark and poi_factory.
      db.execSQL("create table mark (\n"
         + "  id              integer primary key,\n"
         + "  type            integer,\n"
         + "  subtype         integer,\n"
         + "  latitude        real,\n"
         + "  longitude       real,\n"
         + "  bearing         real,\n"
         + "  frequency       integer,\n"
         + "  tolerance       integer,\n"
         + "  proximity       integer,\n"
         + "  last_visit      integer,\n"
         + "  last_seen       integer,\n"
         + "  seen_count      integer,\n"
         + "  not_seen_count  integer,\n"
         + "  max_signals     integer,\n"
         + "  max_strength    integer,\n"
         + "  temp_c          integer,\n"
         + "  temp_coefficient real default 0.00003,\n"
         + "  description     text,\n"
         + "  signal_uuid     text,\n"
         + "  created         integer\n"
         + ")");
      db.execSQL("create index mark_location_idx on mark (latitude,longitude)");
      db.execSQL("create index mark_lockout_idx on mark (frequency,latitude,longitude)");
      db.execSQL("create index mark_lockout_signal_idx on mark (signal_uuid,latitude,longitude)");
      db.execSQL("create index mark_ping_idx on mark (type,latitude,longitude)");

      db.execSQL("create table user_mark (\n"
         + "  id           integer primary key autoincrement,\n"
         + "  type         integer,\n"
         + "  subtype      integer,\n"
         + "  latitude     real,\n"
         + "  longitude    real,\n"
         + "  bearing      real,\n"
         + "  created      integer\n"
         + ")");
      db.execSQL("create index user_mark_location_idx on user_mark (latitude,longitude)");

      db.execSQL("create table poi_factory (\n"
         + "  id           integer primary key autoincrement,\n"
         + "  type         integer,\n"
         + "  subtype      integer,\n"
         + "  latitude     real,\n"
         + "  longitude    real,\n"
         + "  bearing      real,\n"
         + "  description  text,\n"
         + "  speed_limit_kph  integer,\n"
         + "  speed_limit_mph  integer,\n"
         + "  created      integer\n"
         + ")"
      );

      // Builds the override, polygon, polygon point and override log tables with the same helper
      // the version 11 step uses, so both paths get identical definitions.
      createOverrideTables(db);

      db.execSQL("create table parameter (\n"
         + "  name  text primary key,\n"
         + "  value text\n"
         + ")");

      db.execSQL("create table dongle (\n"
         + "  name text primary key,\n"
         + "  mac  text,\n"
         + "  type text,\n"
         + "  auto_start text,\n"
         + "  manual_start text,\n"
         + "  last_connected integer,\n"
         + "  serial_number text,\n"
         + "  auto_start_delay integer\n"
         + ")");

      db.execSQL("create table log (\n"
         + "  id integer primary key,\n"
         + "  created integer,\n"
         + "  module text,\n"
         + "  log_text text\n"
         + ")");
      db.execSQL("create index log_idx on log (created, module)");

      db.execSQL("create table csa_log (\n"
         + "  uuid            text primary key,\n"
         + "  type            text,\n"
         + "  subtype         text,\n"
         + "  report_by       text,\n"
         + "  latitude        real,\n"
         + "  longitude       real,\n"
         + "  thumbs_up       integer,\n"
         + "  created         integer\n"
         + ")");
      db.execSQL("create index csa_log_location_idx on csa_log (latitude,longitude)");

      db.execSQL("create table aircraft (\n"
         + "  icao            text primary key,\n"
         + "  tail_number     text,\n"
         + "  operator        text,\n"
         + "  model           text,\n"
         + "  deny_pass       integer,\n"
         + "  updated         integer,\n"
         + "  created         integer\n"
         + ")");

      db.execSQL("create table aircraft_cache (\n"
         + "  icao            text primary key,\n"
         + "  country         text,\n"
         + "  tail_number     text,\n"
         + "  operator        text,\n"
         + "  manufacturer    text,\n"
         + "  model           text,\n"
         + "  species         integer,\n"
         + "  engine_type     integer,\n"
         + "  suspicious      text,\n"
         + "  created         integer\n"
         + ")");

      db.execSQL("create table distance_mark_hold (\n"
         + "  seq         integer primary key,\n"
         + "  dist        text\n"
         + ")");

      db.execSQL("create table v1 (\n"
         + "  serial_number   text primary key,\n"
         + "  firmware        text,\n"
         + "  first_connected integer,\n"
         + "  last_connected  integer\n"
         + ")");

      db.execSQL("create table v1_sweep_sections (\n"
         + "  serial_number    text references v1 on delete cascade,\n"
         + "  lower_edge       integer,\n"
         + "  upper_edge       integer\n"
         + ")");
      db.execSQL("create index v1_sweep_sections_idx on v1_sweep_sections (serial_number)");

      db.execSQL("create table adsb_log (\n"
         + "  icao24         text,\n"
         + "  log_date       integer,\n"
         + "  frequency      integer,\n"
         + "  category       text,\n"
         + "  call_sign      text,\n"
         + "  rssi           real,\n"
         + "  latitude       real,\n"
         + "  longitude      real,\n"
         + "  altitude       integer,\n"
         + "  knots          integer,\n"
         + "  vspeed         integer,\n"
         + "  track          integer,\n"
         + "  distance_to    integer,\n"
         + "  angle_to       integer\n"
         + ")");

      db.execSQL("create table paws_alert (\n"
         + "  id             integer primary key autoincrement,\n"
         + "  frequency      integer,\n"
         + "  icao24         text,\n"
         + "  category       text,\n"
         + "  manufacturer   text,\n"
         + "  model_icao     text,\n"
         + "  model          text,\n"
         + "  operator       text,\n"
         + "  tail_number    text,\n"
         + "  deny_pass      integer,\n"
         + "  created        integer\n"
         + ")");
      db.execSQL("create index paws_alert_created_idx on paws_alert (created)");
      db.execSQL("create table paws_alert_location (\n"
         + "  id                  integer primary key autoincrement,\n"
         + "  paws_alert_id       integer references paws_alert on delete cascade,\n"
         + "  vehicle_latitude    real,\n"
         + "  vehicle_longitude   real,\n"
         + "  vehicle_altitude    integer,\n"
         + "  vehicle_bearing     integer,\n"
         + "  aircraft_latitude   real,\n"
         + "  aircraft_longitude  real,\n"
         + "  aircraft_altitude   integer,\n"
         + "  call_sign           text,\n"
         + "  squawk              text,\n"
         + "  knots               integer,\n"
         + "  vspeed              integer,\n"
         + "  track               integer,\n"
         + "  rssi                real,\n"
         + "  suspicious          text,\n"
         + "  threatening         text,\n"
         + "  source              text,\n"
         + "  created             integer\n"
         + ")");
      db.execSQL("create index paws_alert_location_alert_fk on paws_alert_location(paws_alert_id)");

      db.execSQL("create table profile (\n"
         + "  name    text primary key,\n"
         + "  created integer,\n"
         + "  updated integer,\n"
         + "  data    blob\n"
         + ")");
      db.execSQL("create table sweeps (\n"
         + "  name    text primary key,\n"
         + "  created integer,\n"
         + "  updated integer,\n"
         + "  data    blob\n"
         + ")");
      db.execSQL("create table settings (\n"
         + "  name    text primary key,\n"
         + "  created integer,\n"
         + "  updated integer,\n"
         + "  data    blob\n"
         + ")");

      db.execSQL("create table excam (\n"
         + "  id   integer primary key,"
         + "  lat  real,\n"
         + "  lon  real,\n"
         + "  flg  integer,\n"
         + "  dir  text,\n"
         + "  spd  integer,\n"
         + "  str  text\n"
         + ")");

      db.execSQL("create table excam_mit (\n"
         + "  id   integer primary key,"
         + "  lat  real,\n"
         + "  lon  real,\n"
         + "  flg  integer,\n"
         + "  dir  text,\n"
         + "  spd  integer,\n"
         + "  str  text\n"
         + ")");

      db.execSQL("create table excam_imported (\n"
         + "  id   integer primary key,"
         + "  lat  real,\n"
         + "  lon  real,\n"
         + "  flg  integer,\n"
         + "  dir  text,\n"
         + "  spd  integer,\n"
         + "  str  text\n"
         + ")");

      db.execSQL("create table event_log (\n"
         + "  event      text,\n"
         + "  log_date   integer,\n"
         + "  str_value  text,\n"
         + "  int_value  integer,\n"
         + "  log_text   text\n"
         + ")");

      db.execSQL("create table preset_undo (\n"
         + "  preset_number integer,\n"
         + "  pref_key      text,\n"
         + "  pref_type     integer,\n"
         + "  pref_value    text\n"
         + ")");

      db.execSQL("create table preset (\n"
         + "  preset_number integer primary key,\n"
         + "  preset_name   text,\n"
         + "  display_number integer,\n"
         + "  autonomous    text default 'N'\n"
         + ")");
      db.execSQL("create table preset_pref (\n"
         + "  preset_number integer references preset on delete cascade,\n"
         + "  screen_key    text,\n"
         + "  pref_key      text,\n"
         + "  pref_type     integer,\n"
         + "  pref_value    text\n"
         + ")");
      db.execSQL("create unique index preset_pref_uk on preset_pref (preset_number,pref_key)");
      db.execSQL("create index preset_pref_key_idx on preset_pref (pref_key)");

      // Seeds ten presets with display_number equal to preset_number, matching what the version
      // 134 and 150 steps produce on upgraded files.
      db.execSQL("insert into preset (preset_number, preset_name, display_number) values (1,'P1',1)");
      db.execSQL("insert into preset (preset_number, preset_name, display_number) values (2,'P2',2)");
      db.execSQL("insert into preset (preset_number, preset_name, display_number) values (3,'P3',3)");
      db.execSQL("insert into preset (preset_number, preset_name, display_number) values (4,'P4',4)");
      db.execSQL("insert into preset (preset_number, preset_name, display_number) values (5,'P5',5)");
      db.execSQL("insert into preset (preset_number, preset_name, display_number) values (6,'P6',6)");
      db.execSQL("insert into preset (preset_number, preset_name, display_number) values (7,'P7',7)");
      db.execSQL("insert into preset (preset_number, preset_name, display_number) values (8,'P8',8)");
      db.execSQL("insert into preset (preset_number, preset_name, display_number) values (9,'P9',9)");
      db.execSQL("insert into preset (preset_number, preset_name, display_number) values (10,'P10',10)");

      execSafely(db, "create table paws_source_request (\n"
         + "  source_letter  text,"
         + "  req_date       integer,\n"
         + "  aircraft_count integer,\n"
         + "  pos_lag_min    integer,\n"
         + "  pos_lag_max    integer,\n"
         + "  pos_lag_avg    integer,\n"
         + "  resp_latency   integer,\n"
         + "  error          integer\n"
         + ")");

      db.execSQL("create table vin (\n"
         + "  vin text primary key,\n"
         + "  description text,\n"
         + "  last_connected integer,\n"
         + "  correction_pct real\n"
         + ")");

      execSafely(db, "create table signal_recording (\n"
         + "  id integer primary key,\n"
         + "  created integer,\n"
         + "  annotation text\n"
         + ")");
      execSafely(db, "create table signal (\n"
         + "  id integer primary key,\n"
         + "  recording_id integer references signal_recording on delete cascade,\n"
         + "  created integer,\n"
         + "  uuid text,\n"
         + "  description text,\n"
         + "  freq integer,\n"
         + "  name text,\n"
         + "  alert integer,\n"
         + "  annotation\n"
         + ")");
      execSafely(db, "create index signal_recording_fk on signal (recording_id)");
      execSafely(db, "create table signal_location (\n"
         + "  id integer primary key,\n"
         + "  signal_id integer references signal on delete cascade,\n"
         + "  created integer,\n"
         + "  lat real,\n"
         + "  lon real,\n"
         + "  rssi integer,\n"
         + "  rssi_front integer,\n"
         + "  rssi_rear integer\n"
         + ")");
      execSafely(db, "create index signal_location_signal_fk on signal_location (signal_id)");
      execSafely(db, "create table signal_whitelist2 (\n"
         + "  id integer primary key,\n"
         + "  created integer,\n"
         + "  uuid_filter integer,\n"
         + "  uuid_val text,\n"
         + "   uuid_neg integer default 0,\n"
         + "  name_filter integer,\n"
         + "  name_val text,\n"
         + "   name_neg integer default 0,\n"
         + "  desc_filter integer,\n"
         + "  desc_val text,\n"
         + "   desc_neg integer default 0,\n"
         + "  annotation text,\n"
         + "  geo_not integer default 0\n"
         + ")");
      execSafely(db, "create index signal_whitelist2_uuid_idx on signal_whitelist2 (uuid_val, uuid_filter)");
      execSafely(db, "create index signal_whitelist2_name_idx on signal_whitelist2 (name_val, name_filter)");
      execSafely(db, "create index signal_whitelist2_desc_idx on signal_whitelist2 (desc_val, desc_filter)");

      execSafely(db, "create table signal_whitelist2_override (\n"
         + " signal_whitelist2_id integer references signal_whitelist2 on delete cascade,\n"
         + " override_id integer references override on delete cascade\n"
         + ")");
      execSafely(db, "create unique index signal_whitelist2_override_uk on signal_whitelist2_override (signal_whitelist2_id, override_id)");
      execSafely(db,
         "create index signal_whitelist2_override_idx2 on signal_whitelist2_override (override_id)");

      execSafely(db, "create table camera_mute (\n"
         + "  id integer primary key,\n"
         + "  created integer,\n"
         + "  camera_type integer,\n"
         + "  latitude real,\n"
         + "   longitude real,\n"
         + "   proximity integer\n"
         + ")");
      execSafely(db, "create index camera_mute_idx on camera_mute (camera_type, latitude, longitude)");

      execSafely(db, "create table db_stats (\n"
         + "  optimized_date integer,\n"
         + "  optimized_size integer,\n"
         + "  analyzed_date  integer,\n"
         + "  drive_backup_date  integer,\n"
         + "  local_backup_date  integer\n"
         + ")");
      // db_stats starts with its single row, all dates and sizes at 0.
      execSafely(db, "insert into db_stats (optimized_date, optimized_size, analyzed_date, drive_backup_date, local_backup_date) values (0, 0, 0, 0, 0)");

      execSafely(db, "create table tracker_blacklist (\n"
         + "  id integer primary key,\n"
         + "  created integer,\n"
         + "  mac text,\n"
         + "  name text\n"
         + ")");
      execSafely(db, "create unique index tracker_blacklist_idx on tracker_blacklist (mac)");

      execSafely(db, "create table alpr (\n"
         + "  id integer primary key,\n"
         + "  osm_id integer,\n"
         + "  lat real,\n"
         + "  lon real,\n"
         + "  direction text,\n"
         + "  manufacturer text,\n"
         + "  operator text,\n"
         + "  note text\n"
         + ")");
      execSafely(db, "create index alpr_idx on alpr (lat,lon)");

      // load demo profiles and sweeps into blob storage
      loadDemoProfile(context, db, "Euro");
      loadDemoProfile(context, db, "Logic noX.G2");
      loadDemoSweeps(context, db, "5-6-8");
      loadDemoSweeps(context, db, "KW+4568.G2");

      Log.d("DatabaseHelper", "database initialized");
   }

   /**
    * Creates the area-override tables and indexes. Every statement uses "if not exists", so
    * running it over tables that already exist changes nothing. Deleting an override cascades to
    * its polygons, their points and its log rows.
    */
   private void createOverrideTables(final SQLiteDatabase db)
   {
      execSafely(db, "create table if not exists override (\n"
         + "  id              integer primary key,\n"
         + "  area_name       text,\n"
         + "  area_type       text,\n"
         + "  osm_type        text,\n"
         + "  osm_id          integer,\n"
         + "  city            text,\n"
         + "  county          text,\n"
         + "  state           text,\n"
         + "  resolve_type    text,\n"
         + "  profile_name    text,\n"
         + "  preset_number   integer default 0,\n"
         + "  paws_action     integer,\n"
         + "  automode_action integer,\n"
         + "  autovolume_action integer,\n"
         + "  silentride_speed integer,\n"
         + "  silentride_psl  integer,\n"
         + "  status          text,\n"
         + "  status_date     integer,\n"
         + "  override_count  integer,\n"
         + "  last_override   integer,\n"
         + "  override_time   integer,\n"
         + "  created         integer\n"
         + ")");
      // Each (area_name, area_type) pair can have at most one override row.
      execSafely(db, "create unique index if not exists override_area_name_type_idx on override (area_name, area_type)");

      execSafely(db, "create table if not exists area_polygon (\n"
         + "  id              integer primary key,\n"
         + "  override_id     integer references override on delete cascade,\n"
         + "  outer_inner     text,\n"
         + "  min_latitude    real,\n"
         + "  max_latitude    real,\n"
         + "  min_longitude   real,\n"
         + "  max_longitude   real,\n"
         + "  created         integer\n"
         + ")");
      execSafely(db, "create index if not exists area_polygon_idx on area_polygon (override_id)");

      execSafely(db, "create table if not exists area_polygon_point (\n"
         + "  id              integer primary key,\n"
         + "  area_polygon_id integer references area_polygon on delete cascade,\n"
         + "  point_number    integer,\n"
         + "  latitude        real,\n"
         + "  longitude       real\n"
         + ")");
      execSafely(db, "create index if not exists area_polygon_point_idx on area_polygon_point (area_polygon_id, point_number)");

      execSafely(db, "create table if not exists override_log (\n"
         + "  id              integer primary key,\n"
         + "  override_id     integer references override on delete cascade,\n"
         + "  override_action text,\n"
         + "  old_profile     text,\n"
         + "  new_profile     text,\n"
         + "  latitude        real,\n"
         + "  longitude       real,\n"
         + "  error           text,\n"
         + "  created         integer\n"
         + ")");
      execSafely(db, "create index if not exists override_log_idx on override_log (override_id, created)");
   }

   /**
    * Moves a stored preference from a string to an int and marks its rows in pref, preset_pref and
    * preset_undo with pref_type 2. A missing key returns at once. A key that already holds an int
    * makes getInt succeed, and nothing changes. For example a stored "3" makes getInt throw a
    * ClassCastException, parses to 3, and is rewritten as int 3. A string that does not parse is
    * logged and left as it is.
    */
   private void convertStringPrefToInt(final SQLiteDatabase db, final String prefKey, final String defaultValue)
   {
      boolean exists = false;
      int value = 0;
      String key = prefKey;
      Log.d("DatabaseHelper", "updateStringPrefToInt: " + key + " is updating");
      try
      {
         exists = JBV1App.defaultPrefs.contains(key);
         if (!exists)
         {
            Log.d("DatabaseHelper", "updateStringPrefToInt: " + key + " not found");
            return;
         }
      }
      catch (Exception x)
      {
         Log.e("DatabaseHelper", "pref key check error", x);
      }
      try
      {
         // if key is possible int
         value = JBV1App.defaultPrefs.getInt(key, 0);
         Log.d("DatabaseHelper", "updateStringPrefToInt: " + key + " is not a string");
      }
      catch (Exception x1)
      {
         // not an int; must be a string
         try
         {
            String s = JBV1App.defaultPrefs.getString(key, defaultValue);
            value = Integer.parseInt(s);
            SharedPreferences.Editor editor = null;
            try
            {
               editor = JBV1App.defaultPrefs.edit();
            }
            catch (Exception x)
            {
               Log.e("DatabaseHelper", "error", x);
            }
            if (editor != null)
            {
               editor
                  .remove(key)
                  .putInt(key, value)
                  .apply();
               // The key is placed directly into the SQL text; the callers in the version 155 step
               // pass fixed row-count key names.
               db.execSQL("update pref set pref_type = 2 where pref_key = '" + key + "'  and pref_type != 2");
               db.execSQL("update preset_pref set pref_type = 2 where pref_key = '" + key + "'  and pref_type != 2");
               db.execSQL("update preset_undo set pref_type = 2 where pref_key = '" + key + "'  and pref_type != 2");
            }
         }
         catch (Exception x2)
         {
            Log.e("DatabaseHelper", "error", x2);
         }
      }
      Log.d("DatabaseHelper", "updateStringPrefToInt: " + key + " is done");
   }

   /**
    * Stores one bundled asset from "demo/<name>" as a blob row in profile, with created and
    * updated set to the same time. Only the bytes returned by a single read into a 1024-byte
    * buffer are stored. An empty asset makes read return -1, the negative array size throws, and
    * the exception is logged. The stream is closed in finally.
    */
   private void loadDemoProfile(final Context ctx, final SQLiteDatabase db, final String name)
   {
      try
      {
         InputStream inp = ctx.getAssets().open("demo/" + name);
         try
         {
            byte[] bfr = new byte[1024];
            int len = inp.read(bfr);
            byte[] fileBytes = new byte[len];
            System.arraycopy(bfr, 0, fileBytes, 0, fileBytes.length);

            String fileName = name;
            long now = System.currentTimeMillis();
            ContentValues cv = new ContentValues();
            cv.put("name", fileName);
            cv.put("created", now);
            cv.put("updated", now);
            cv.put("data", fileBytes);
            try
            {
               db.insert("profile", "", cv);
            }
            catch (Exception x)
            {
               Log.e("DatabaseHelper", "error", x);
            }
         }
         catch (Exception x)
         {
            Log.e("DatabaseHelper", "error", x);
         }
         finally
         {
            inp.close();
         }
      }
      catch (Exception x0)
      {
         Log.e("DatabaseHelper", "error", x0);
      }
   }

   /**
    * Works the same way as loadDemoProfile but inserts into the sweeps table. One read of up to
    * 1024 bytes, and errors are logged, never rethrown.
    */
   private void loadDemoSweeps(final Context ctx, final SQLiteDatabase db, final String name)
   {
      try
      {
         InputStream inp = ctx.getAssets().open("demo/" + name);
         try
         {
            byte[] bfr = new byte[1024];
            int len = inp.read(bfr);
            byte[] fileBytes = new byte[len];
            System.arraycopy(bfr, 0, fileBytes, 0, fileBytes.length);

            String fileName = name;
            long now = System.currentTimeMillis();
            ContentValues cv = new ContentValues();
            cv.put("name", fileName);
            cv.put("created", now);
            cv.put("updated", now);
            cv.put("data", fileBytes);
            try
            {
               db.insert("sweeps", "", cv);
            }
            catch (Exception x)
            {
               Log.e("DatabaseHelper", "error", x);
            }
         }
         catch (Exception x)
         {
            Log.e("DatabaseHelper", "error", x);
         }
         finally
         {
            inp.close();
         }
      }
      catch (Exception x0)
      {
         Log.e("DatabaseHelper", "error", x0);
      }
   }

   /**
    * Recomputes one alert's summary columns from its alert_location rows, read in created order.
    * Distance sums the haversine steps between consecutive points that both have a fix. Initial
    * and minimum speed come only from points with a fix, while elapsed time spans all rows. With
    * no rows, every column is written as 0. Ids of 0 or below return without touching the
    * database. The cursor is closed in finally, but exceptions propagate to the caller.
    */
   public void updateAlertStats(final SQLiteDatabase db, long alertId)
   {
      if (alertId <= 0)
      {
         return;
      }
      final String alertIdAsString = String.valueOf(alertId);
      double lastLatitude = 0;
      double lastLongitude = 0;
      double totalDistance = 0.0;
      double minimumSpeed = 0.0;
      double initialSpeed = 0.0;
      // Set false by the first row with a fix, so initial speed comes from that row even when rows
      // without a fix come before it.
      boolean first = true;
      double latitude, longitude, speed;
      long created, startCreated = 0, endCreated = 0, roundedDistance;
      Cursor c = null;
      try
      {
         c = db.rawQuery("select "
            + " latitude, longitude, speed, created"
            + " from alert_location"
            + " where alert_id = ?"
            + " order by created", new String[] { alertIdAsString });
         while (c.moveToNext())
         {
            latitude = c.getDouble(0);
            longitude = c.getDouble(1);
            speed = c.getDouble(2);
            created = c.getLong(3);
            // A latitude of 0 marks a point without a fix. A step leaving or reaching such a point
            // adds no distance.
            if (lastLatitude != 0.0 && latitude != 0.0)
            {
               totalDistance += AlertMarker.haversineMeters(lastLatitude, lastLongitude, latitude, longitude);
            }
            if (latitude != 0.0)
            {
               // Example: rows (lat 0, speed 10, t 1000), (lat 40.0, speed 20, t 2000), (lat
               // 40.001, speed 15, t 3000). Initial speed is 20 and minimum is 15. Only the second
               // step adds distance; if that call returns 111.4, distance is stored as 111.
               // Elapsed time is 2000 ms.
               if (first)
               {
                  initialSpeed = speed;
                  minimumSpeed = speed;
                  first = false;
               }
               else if (speed < minimumSpeed)
               {
                  minimumSpeed = speed;
               }
            }
            // Updated even for a point without a fix, so a chain A, no fix, B adds nothing for the
            // gap from A to B.
            lastLatitude = latitude;
            lastLongitude = longitude;
            if (startCreated == 0) // first row
            {
               startCreated = created;
            }
            endCreated = created; // works because of sort on created
         }
         roundedDistance = Math.round(totalDistance);
         ContentValues cv = new ContentValues();
         cv.put("distance", roundedDistance);
         // End minus start of the whole created-ordered series, rows without a fix included,
         // written as a double into elapsed_time_ms.
         cv.put("elapsed_time_ms", (double) (endCreated - startCreated));
         cv.put("speed_initial", initialSpeed);
         cv.put("speed_min", minimumSpeed);
         db.update("alert", cv, "id=?", new String[] { alertIdAsString });
      }
      finally
      {
         if (c != null)
         {
            c.close();
         }
      }
   }

   /**
    * Recomputes the stats for every alert id through updateAlertStats while the outer cursor is
    * still open, then logs how many were processed. Nothing is caught here, so in the version 17
    * step a failure for any alert ends the upgrade.
    */
   public void updateAllAlertStats(final SQLiteDatabase db)
   {
      long id;
      int count = 0;
      Cursor c = null;
      try
      {
         c = db.rawQuery("select id from alert", null);
         while (c.moveToNext())
         {
            id = c.getLong(0);
            updateAlertStats(db, id);
            count++;
         }
      }
      finally
      {
         if (c != null)
         {
            c.close();
         }
      }
      Log.d("JBV1", "DBHelper: alerts updated = " + count);
   }
}
