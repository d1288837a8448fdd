package com.obrivex.jbv1;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Upgrade step run by UpgradeActivity while the primary database is closed: keeps a copy of
 * JBV1.db beside it (JBV1.db.pre-upgrade) before the reopened helper migrates the schema.
 */
public abstract class UpgradeHelper {

    static void prepare(Context context) {
        try {
            File db = context.getDatabasePath(JbvDatabaseHelper.databaseFileName());
            if (db.exists()) {
                BackupUtil.copyFile(db, new File(db.getPath() + ".pre-upgrade"));
                Log.d("UpgradeHelper", "database copied before upgrade");
            }
        } catch (Exception e) {
            Log.e("UpgradeHelper", "error", e);
        }
    }
}
