/*
 * Creates and migrates the SQLCipher database file AIRCRAFT.db through SQLiteOpenHelper. The first
 * getWritableDatabase call, made in openDatabase, has the library run onConfigure, then onCreate
 * for a file with no stored version or onUpgrade for one stored below 9, then onOpen. onUpgrade
 * applies cumulative steps in ascending order. Two of those steps drop and rebuild a table, losing
 * its rows; the others only add a table or a column. Both paths leave db_stats holding one row
 * whose values start at zero.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.util.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

/**
 * Opens AIRCRAFT.db. onUpgrade upgrades older files step by step and onCreate builds the newest schema directly,
 * so both must end with the same tables and columns.
 */
public class AircraftDatabaseHelper extends SQLiteOpenHelper
{
    private Context context;

    AircraftDatabaseHelper(Context context)
    {
        // Version 9 must match the last oldv step in onUpgrade. Raising it needs a new step there and the
        // same change in onCreate.
        super(context, "AIRCRAFT.db", null, 9);

        this.context = context;
        Log.d("DatabaseHelperAircraft", "database opening");
    }

    // Opens (creating or upgrading first when needed) the database for reading and writing.
    SQLiteDatabase openDatabase()
    {
        // On a new or older file this call runs onCreate or onUpgrade before it returns, so the
        // first call can take longer than later ones.
        return getWritableDatabase();
    }

    @Override
    public void onOpen(SQLiteDatabase db)
    {
        // Keeps the base class's open handling before logging.
        super.onOpen(db);

        Log.d("DatabaseHelperAircraft", "database is open");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldv, int newv)
    {
        // oldv is the version stored in the file, and newv is the 9 passed to the constructor.
        Log.d("DatabaseHelperAircraft", "upgrading database from " + oldv + " to " + newv);

        // The steps are separate ifs, not else-ifs, so an old file passes through every later step
        // in order. For example, oldv 5 skips the first two blocks and runs the blocks for 6, 7, 8
        // and 9.
        if(oldv < 4)
        {
            //
            //  Just replace the reference table
            //
            db.execSQL("drop table if exists aircraft_reference");

            db.execSQL(
                    "create table aircraft_reference (\n" +
                            "  model_code      text,\n" +
                            "  manufacturer    text,\n" +
                            "  model           text,\n" +
                            "  aircraft_type   text,\n" +
                            "  engine_type     text,\n" +
                            "  engine_count    text,\n" +
                            "  seat_count      text\n" +
                            ")");
        }

        if(oldv < 5)
        {
            //
            //  Just replace the type table
            //
            db.execSQL("drop table if exists aircraft_type");

            db.execSQL(
                    "create table aircraft_type (\n" +
                            "  icao            text,\n" +
                            "  description     text,\n" +
                            "  manufacturer_code text,\n" +
                            "  model_full_name text,\n" +
                            "  wtc     text\n" +
                            ")");
        }

        if(oldv < 6)
        {
            //
            //  Add the open sky table
            //
            db.execSQL(
                    "create table aircraft_opensky (\n" +
                            "  icao            text,\n" +
                            "  registration    text,\n" +
                            "  manufacturer    text,\n" +
                            "  model           text,\n" +
                            "  type_code       text,\n" +
                            "  icao_aircraft_type text,\n" +
                            "  operator        text,\n" +
                            "  operator_icao   text,\n" +
                            "  owner           text\n" +
                            ")"
            );
        }

        if(oldv < 7)
        {
            //
            //  Add the Canada table
            //
            db.execSQL("create table aircraft_canada (\n" +
                    "  icao            text,\n" +
                    "  c_number        text,\n" +
                    "  icao_aircraft_type text,\n" +
                    "  manufacturer    text,\n" +
                    "  model           text,\n" +
                    "  category        text,\n" +
                    "  engine_type     text,\n" +
                    "  engine_count    text,\n" +
                    "  owner           text,\n" +
                    "  owner_type      text\n" +
                    ")"
            );
        }
        if(oldv < 8)
        {
            // The stats table starts with exactly one row so that later steps and readers find a
            // single record.
            db.execSQL("create table db_stats (\n" +
                    "  optimized_date integer,\n" +
                    "  optimized_size integer\n" +
                    ")");

            // Only two columns exist at this step. analyzed_date arrives in the version 9 step.
            db.execSQL("insert into db_stats " +
                    "(optimized_date, optimized_size) values (0, 0)");
        }

        if(oldv < 9)
        {
            //
            //  Adding the analyzed_date to the db_stats table
            //
            db.execSQL("ALTER TABLE db_stats " +
                    "ADD COLUMN analyzed_date integer DEFAULT 0"
            );
        }

        Log.d("DatabaseHelperAircraft", "database upgraded");
    }

    /**
     * Left empty, so no connection settings are applied before onCreate or onUpgrade run.
     */
    @Override
    public void onConfigure(SQLiteDatabase sqLiteDatabase)
    {
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Runs only when the file has no stored version. The helper then records version 9, so
        // onUpgrade is not run for a file built here.
        Log.d("DatabaseHelperAircraft", "initializing new database");

        // parameter and aircraft_master are created only here; no step in onUpgrade creates them.
        db.execSQL(
                "create table parameter (\n" +
                        "  name  text primary key,\n" +
                        "  value text\n" +
                        ")");

        db.execSQL(
                "create table aircraft_reference (\n" +
                        "  model_code      text,\n" +
                        "  manufacturer    text,\n" +
                        "  model           text,\n" +
                        "  aircraft_type   text,\n" +
                        "  engine_type     text,\n" +
                        "  engine_count    text,\n" +
                        "  seat_count      text\n" +
                        ")");

        db.execSQL(
                "create table aircraft_master (\n" +
                        "  icao            text,\n" +
                        "  country         text,\n" +
                        "  n_number        text,\n" +
                        "  reg_type        text,\n" +
                        "  name            text,\n" +
                        "  model_code      text,\n" +
                        "  aircraft_type   text,\n" +
                        "  engine_type     text,\n" +
                        "  suspicious      text\n" +
                        ")");

        db.execSQL(
                "create table aircraft_type (\n" +
                        "  icao            text,\n" +
                        "  description     text,\n" +
                        "  manufacturer_code text,\n" +
                        "  model_full_name text,\n" +
                        "  wtc     text\n" +
                        ")");

        db.execSQL(
                "create table aircraft_opensky (\n" +
                        "  icao            text,\n" +
                        "  registration    text,\n" +
                        "  manufacturer    text,\n" +
                        "  model           text,\n" +
                        "  type_code       text,\n" +
                        "  icao_aircraft_type text,\n" +
                        "  operator        text,\n" +
                        "  operator_icao   text,\n" +
                        "  owner           text\n" +
                        ")"
        );

        db.execSQL("create table aircraft_canada (\n" +
                "  icao            text,\n" +
                "  c_number        text,\n" +
                "  icao_aircraft_type text,\n" +
                "  manufacturer    text,\n" +
                "  model           text,\n" +
                "  category        text,\n" +
                "  engine_type     text,\n" +
                "  engine_count    text,\n" +
                "  owner           text,\n" +
                "  owner_type      text\n" +
                ")"
        );

        // analyzed_date is declared directly here, whereas the version 9 upgrade step adds it with
        // ALTER TABLE. Column types must agree between the two.
        db.execSQL("create table db_stats (\n" +
                "  optimized_date integer,\n" +
                "  optimized_size integer,\n" +
                "  analyzed_date  integer\n" +
                ")");

        // Seeds the single stats row with all three values at zero, matching what an upgraded file
        // ends with.
        db.execSQL("insert into db_stats " +
                "(optimized_date, optimized_size, analyzed_date) values (0, 0, 0)");

    }
}
