/*
 * Backs up and restores the app's database, its default shared preferences and the files in the
 * exported-settings directory, to and from a folder reached as a DocumentFile. performBackup
 * writes a copy of the database, a serialized preferences map named "currentSettings" and a
 * "Settings" subfolder. performRestore reads them back in the order settings, exported settings,
 * database. Status, progress and errors go to a BackupCallback. The static errorCount is reset at
 * the start of each run and raised by the copy helpers and the copy callbacks, and the run's final
 * report depends on it.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.anggrayudi.storage.callback.FileCallback;
import com.anggrayudi.storage.file.DocumentFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class BackupUtil {
	
	/**
	 * Failures in the current run. performBackup and performRestore reset it to zero, and helpers
	 * and copy callbacks add to it. performBackup passes errorCount != 0 as the partial flag, and
	 * restoreDatabaseFile compares the count before and after its copy.
	 */
	static private int errorCount;
	
	/**
	 * Number is listed because ObjectInputStream also resolves the superclass descriptors of
	 * Integer, Long and Float. HashSet allows a stored string set to be read, although the restore
	 * loops write no Set values back.
	 */
	private static final Set<String> PREFERENCE_CLASSES = new HashSet<>(Arrays.asList(
			"java.util.HashMap", "java.util.HashSet", "java.lang.String", "java.lang.Boolean",
			"java.lang.Float", "java.lang.Integer", "java.lang.Long", "java.lang.Number"));
	
	/**
	 * resolveClass runs for every class descriptor in the stream, so any class outside
	 * PREFERENCE_CLASSES stops readObject with an InvalidClassException before that class is
	 * loaded. The constructor already reads the stream header, so it can throw IOException. The
	 * caller owns and closes the stream.
	 */
	private static ObjectInputStream openPreferencesStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!PREFERENCE_CLASSES.contains(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in preferences file");
				}
				return super.resolveClass(desc);
			}
		};
	}
	
	/**
	 * performBackup calls setStatus, then the database and settings begin/end pairs, then
	 * beginExportStep, setProgress once per exported file (0–100), endExportStep and finish.
	 * showFailure ends a run early, and the report*Error methods pass on non-fatal problems.
	 */
	interface BackupCallback {
		void setStatus(String status);
		void beginDatabaseStep();
		void endDatabaseStep();
		void reportDatabaseError(String msg);
		void endSettingsStep();
		void reportSettingsError(String msg);
		void beginExportStep();
		void endExportStep();
		void reportExportError(String msg);
		void setProgress(int progress);
		void showFailure(String title, String message);
		void finish(String title, boolean partial);
		void beginSettingsStep();
	}
	
	/**
	 * Closes the primary database so the file is not copied while it is held open, and reopens it
	 * after the copy. If no database file exists, nothing is written and the target stays empty.
	 * Exceptions are only logged here, so the caller's catch never sees them.
	 */
	static void backupDatabase(Context context, DocumentFile targetFile) {
		try {
			File databaseFile = context.getDatabasePath(JbvDatabaseHelper.databaseFileName());
			if (databaseFile.exists()) {
				JBV1App.primaryDatabase.closeDatabase();
				copyToDocument(context, databaseFile, targetFile);
				JBV1App.primaryDatabase.openDatabase();
			}
		} catch (Exception e) {
			Log.e("BackupUtil", "error backing up database file", e);
		}
	}
	
	static void copyToDocument(Context context, File srcFile, DocumentFile targetFile) {
		try {
			if (srcFile.exists()) {
				try (FileInputStream fi = new FileInputStream(srcFile);
					 OutputStream os = context.getContentResolver().openOutputStream(targetFile.getUri())) {
					// The cast requires the provider's stream to be a FileOutputStream. Any other
					// type throws ClassCastException, which the outer catch counts. A null stream
					// casts to null, and the copy is then skipped without an error.
					FileOutputStream fo = (FileOutputStream)os;
					if (fo != null) {
						java.nio.channels.FileChannel src, dst;
						src = fi.getChannel();
						dst = fo.getChannel();
						dst.transferFrom(src, 0, src.size());
						src.close();
						dst.close();
						fi.close();
						fo.close();
					}
				}
			} else {
				// A missing source is logged but not counted in errorCount.
				Log.e("BackupUtil", "srcFile does not exist: " + srcFile.getName());
			}
		} catch (Exception e) {
			errorCount++;
			Log.e("BackupUtil", "copyFile error", e);
		}
	}
	
	/**
	 * FileOutputStream truncates destFile before writing. Errors are logged and counted in
	 * errorCount.
	 */
	static void copyFile(File srcFile, File destFile) {
		try {
			if (srcFile.exists()) {
				try (FileInputStream fi = new FileInputStream(srcFile);
					 FileOutputStream fo = new FileOutputStream(destFile)) {
					java.nio.channels.FileChannel src, dst;
					src = fi.getChannel();
					dst = fo.getChannel();
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
				}
			} else {
				// As in copyToDocument, a missing source leaves destFile untouched and does not
				// raise errorCount.
				Log.e("BackupUtil", "srcFile does not exist: " + srcFile.getName());
			}
		} catch (Exception e) {
			errorCount++;
			Log.e("BackupUtil", "copyFile error", e);
		}
	}
	
	/**
	 * Every stage up to and including settings aborts the run with showFailure. Errors in the
	 * export stage are only reported, and the run still reaches finish and records the backup
	 * time.
	 */
	static void performBackup(Context context, DocumentFile backupDir, BackupCallback cb) {
		errorCount = 0;
		
		cb.setStatus("Backing up...");
		
		if (backupDir == null || !backupDir.exists() || !backupDir.isDirectory()) {
			cb.showFailure("Backup failed", "Backup directory not found");
			return;
		}
		
		// The copy is named after the live database file because performRestore looks it up by
		// that same name.
		DocumentFile dbFile = backupDir.createFile("application/x-sqlite3", JbvDatabaseHelper.databaseFileName());
		if (dbFile == null || !dbFile.exists()) {
			cb.reportDatabaseError("Unable to create database temp file");
			cb.showFailure("Backup failed", "Unable to find database");
			return;
		}
		
		// backupDatabase catches its own exceptions, so this catch only sees failures thrown by
		// the callbacks. A failed copy shows up only as a raised errorCount.
		try {
			cb.beginDatabaseStep();
			BackupUtil.backupDatabase(context, dbFile);
			cb.endDatabaseStep();
		} catch (Exception e) {
			Log.e("BackupUtil", "unable to backup database", e);
			cb.reportDatabaseError("Unable to back up database");
			cb.showFailure("Backup failed", "Unable to back up database");
			return;
		}
		
		DocumentFile tmpFile = null;
		
		try {
			// performRestore searches for this exact name, or for a name starting with
			// "currentSettings.".
			tmpFile = backupDir.createFile("application/octet-stream", "currentSettings");
			if (tmpFile != null && tmpFile.exists()) {
				cb.beginSettingsStep();
				if (!backupPreferences(context, tmpFile)) {
					errorCount++;
					cb.reportSettingsError("Unable to backup current settings");
					cb.showFailure("Backup failed", "Unable to back up current settings");
					return;
				}
				cb.endSettingsStep();
			} else {
				errorCount++;
				Log.e("BackupUtil", "unable to backup current settings: not found");
				cb.reportSettingsError("Unable to find current settings");
				cb.showFailure("Backup failed", "Unable to find current settings");
				return;
			}
		} catch (Exception e) {
			errorCount++;
			Log.e("BackupUtil", "Unable to backup current settings", e);
			cb.reportSettingsError("Unable to backup current settings");
			cb.showFailure("Backup failed", "Unable to back up current settings");
			return;
		}
		
		cb.beginExportStep();
		try {
			File exportDir = JBV1App.getExportedSettingsDir();
			if (exportDir.exists() && exportDir.isDirectory()) {
				File[] entries = exportDir.listFiles();
				// An empty or unlistable export directory creates no Settings folder and makes no
				// setProgress calls.
				if (entries != null && entries.length > 0) {
					DocumentFile exportDocDir = backupDir.createDirectory("Settings");
					if (exportDocDir != null && exportDocDir.exists()) {
						int index = 0;
						for (File f : entries) {
							 try {
								 DocumentFile exportDoc = exportDocDir.createFile("application/octet-stream", f.getName());
								 if (exportDoc != null) {
									 copyToDocument(context, f, exportDoc);
								 } else {
									 errorCount++;
									 cb.reportExportError("Unable to backup exported settings: " + f.getName());
								 }
							 } catch (Exception e) {
								 errorCount++;
								 Log.e("BackupUtil", "error backing up exported settings: " + f.getName(), e);
								 cb.reportExportError("Error backing up exported settings: " + f.getName());
							 }
							 index++;
							 // Rounded percentage: with 3 files, index 1, 2 and 3 give 33 (33.3),
							 // 67 (66.7) and 100.
							 cb.setProgress(Math.round(index * 100f / entries.length));
						}
					} else {
						// Reported without raising errorCount.
						cb.reportExportError("Unable to create folder for exported settings");
					}
				}
			}
		} catch (Exception e) {
			errorCount++;
			cb.reportExportError("Error backing up exported settings");
		}
		cb.endExportStep();
		// Recorded after the export stage whether or not errors occurred.
		JBV1App.primaryDatabase.setLocalBackupTime(System.currentTimeMillis());
		cb.finish("Backed up", errorCount != 0);
	}
	
	/**
	 * The timestamp uses the device's local time. For a model "A B" and a suffix "x y", the name
	 * is "c" + timestamp + "_A_B_x_y". A null or empty suffix leaves off the final "_" part.
	 */
	static String buildBackupName(String suffix) {
		StringBuilder fileName = new StringBuilder();
		fileName.append("c");
		fileName.append(DateFormat.format("yyyyMMdd_HHmmss", new Date()).toString());
		fileName.append("_");
		fileName.append(Build.MODEL.replace(" ", "_"));
		if (suffix != null && suffix.length() > 0) {
			fileName.append("_");
			fileName.append(suffix.replace(" ", "_"));
		}
		return fileName.toString();
	}
	
	/**
	 * clear() runs after the map is read. If reading fails, the catch applies the editor with
	 * no changes, so the stored preferences stay as they were, and returns false.
	 */
	static boolean restorePreferences(Context context, DocumentFile srcFile) {
		boolean success = true;
		SharedPreferences.Editor ed = JBV1App.defaultPrefs.edit();
		ObjectInputStream ois = null;
		try {
			// Open an input stream for the selected file
			ois = openPreferencesStream(DocumentFileUtils.openInputStream(srcFile, context));

			// A whitelisted top-level object that is not a Map (for example a String) throws
			// ClassCastException here, before clear() runs.
			Map<String, ?> entries = (Map<String, ?>)ois.readObject();
			// An editor applies clear() before its puts whatever the order, so keys absent from
			// the backup are removed and every key in the map is written again.
			ed.clear();

			for (Map.Entry<String, ?> entry : entries.entrySet()) {
				Object v = null;
				String k = null;
				try {
					v = entry.getValue();
					k = entry.getKey();

					// Null keys or values, and values of any other type such as string sets, are
					// skipped without a log entry.
					if (v != null && k != null) {
						if (v instanceof Boolean) {
							ed.putBoolean(k, (Boolean) v);
						} else if (v instanceof Float) {
							ed.putFloat(k, (Float) v);
						} else if (v instanceof Integer) {
							ed.putInt(k, (Integer) v);
						} else if (v instanceof Long) {
							ed.putLong(k, (Long) v);
						} else if (v instanceof String) {
							ed.putString(k, ((String) v));
						}
					}
				} catch (Exception e) {
					Log.e("BackupUtil", "error writing value " + v + " to preference with key " + k);
				}
			}
			ed.apply();
		} catch (Exception e) {
			Log.e("BackupUtil", "error writing preferences from file", e);
			try {
				ed.apply();
			} catch (Exception ignored) { }
			success = false;
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (Exception e) {
					Log.e("BackupUtil", "error", e);
				}
			}
		}
		return success;
	}
	
	/**
	 * Same as restorePreferences, but reads a plain file instead of a document.
	 */
	static boolean restorePreferencesFromFile(Context context, File srcFile) {
		boolean success = true;
		SharedPreferences.Editor ed = JBV1App.defaultPrefs.edit();
		ObjectInputStream ois = null;
		try {
			// Open an input stream for the selected file
			FileInputStream fis = new FileInputStream(srcFile);
			// If the header read fails, ois stays null and the finally block cannot close the
			// file, so it is closed here before rethrowing.
			try {
				ois = openPreferencesStream(fis);
			} catch (IOException e) {
				fis.close();
				throw e;
			}

			Map<String, ?> entries = (Map<String, ?>) ois.readObject();
			ed.clear();

			for (Map.Entry<String, ?> entry : entries.entrySet()) {
				Object v = null;
				String k = null;
				try {
					v = entry.getValue();
					k = (String) entry.getKey();

					if (v != null && k != null) {
						if (v instanceof Boolean) {
							ed.putBoolean(k, (Boolean) v);
						} else if (v instanceof Float) {
							ed.putFloat(k, (Float) v);
						} else if (v instanceof Integer) {
							ed.putInt(k, (Integer) v);
						} else if (v instanceof Long) {
							ed.putLong(k, (Long) v);
						} else if (v instanceof String) {
							ed.putString(k, ((String) v));
						}
					}
				} catch (Exception e) {
					Log.e("BackupUtil", "error writing value " + v + " to preference with key " + k);
				}
			}
			ed.apply();
		} catch (Exception e) {
			Log.e("BackupUtil", "error writing preferences from file", e);
			try {
				ed.apply();
			} catch (Exception ignored) { }
			success = false;
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (Exception e) {
					Log.e("BackupUtil", "error", e);
				}
			}
		}
		return success;
	}
	
	/**
	 * Both required files are checked before anything is changed, so a missing file stops the run
	 * without partial changes. If both flags are false, the run goes straight to
	 * finish("Restored", false).
	 */
	static void performRestore(Context context, DocumentFile backupDir, boolean restoreDatabase, boolean restoreSettings, BackupCallback cb) {
		errorCount = 0;
		
		cb.setStatus("Restoring...");

		if (backupDir.exists()) {
			DocumentFile dbFile, settingsFile;
			try {
				dbFile = backupDir.findFile(JbvDatabaseHelper.databaseFileName());
				settingsFile = backupDir.findFile("currentSettings");
				if (settingsFile == null || !settingsFile.exists()) {
					// Falls back to the name with the extension the folder gave it (".bin", ".txt").
					for (DocumentFile file : backupDir.listFiles()) {
						// If several names match, the last one in listFiles order wins.
						if (file.getName() != null && file.getName().startsWith("currentSettings.")) settingsFile = file;
					}
				}
			} catch (Exception e) {
				Log.e("BackupUtil", "error finding backup files", e);
				cb.showFailure("Restore failed", "Error finding backup files");
				return;
			}

			if (restoreDatabase && (dbFile == null || !dbFile.exists() || !dbFile.canRead())) {
				cb.showFailure("Restore failed", "Database not in backup folder");
				return;
			}

			if (restoreSettings && (settingsFile == null || !settingsFile.exists() || !settingsFile.canRead())) {
				cb.showFailure("Restore failed", "Current settings not in backup folder");
				return;
			}

			if (restoreSettings) {
				try {
					cb.beginSettingsStep();
					if (settingsFile.canRead()) {
						if (restorePreferences(context, settingsFile)) {
							cb.endSettingsStep();
						} else {
							errorCount++;
							cb.reportSettingsError("Error restoring settings");
						}
					} else {
						errorCount++;
						cb.reportSettingsError("Current settings not readable in backup folder");
					}
				} catch (Exception e) {
					Log.e("BackupUtil", "Unable to restore settings", e);
					cb.reportSettingsError("Error restoring settings");
					cb.showFailure("Restore failed", "Error restoring settings");
					return;
				}
			}

			if (restoreSettings) {
				try {
					DocumentFile[] f_array;

					cb.beginExportStep();
					DocumentFile exportsDir = backupDir.findFile("Settings");
					if (exportsDir != null && exportsDir.exists() && exportsDir.isDirectory()) {
						File exportDir = JBV1App.getExportedSettingsDir();
						if (exportDir != null && exportDir.exists()) {
							f_array = exportsDir.listFiles();
							if (f_array != null && f_array.length > 0) {
								int current = 0;
								for (DocumentFile f : f_array) {
									current++;
									// Integer percentage: with 3 documents, the values are 33, 66
									// and 100. It is computed before the null-name skip, so
									// skipped documents still advance the count.
									int progress = (current * 100 / f_array.length);
									String name = f.getName();
									if (name == null)
										continue;
									// Removes every ".txt" occurrence in the name, so "a.txt"
									// becomes "a", before the copy is made.
									if (name.endsWith(".txt"))
										f.renameTo(name.replace(".txt", ""));
									File df = new File(exportDir, f.getName());
									// An old file with the same name is deleted first so the copy
									// lands in a free slot.
									if (df.exists())
										df.delete();
									// Each callback reports this document's precomputed progress.
									// The export step ends only from the callback whose progress
									// is 100.
									DocumentFileUtils.copyFileTo(f, context, exportDir, null, new FileCallback() {
										@Override
										public void onFailed(FileCallback.ErrorCode e) {
											super.onFailed(e);
											errorCount++;
											cb.reportExportError("Unable to restore exported settings: " + f.getName());
											cb.setProgress(progress);
											if (progress == 100)
												cb.endExportStep();
										}

										@Override
										public void onConflict(DocumentFile queueItem, FileCallback.FileConflictAction fileProgress) {
											super.onConflict(queueItem, fileProgress);
										}

										@Override
										public void onCompleted(Object queueItem) {
											Log.d("BackupUtil", "onCompleted restoring settings: " + f.getName());
											cb.setProgress(progress);
											if (progress == 100)
												cb.endExportStep();
											super.onCompleted(queueItem);
										}

										@Override
										public long onStart(Object queueItem, Thread local) {
											Log.d("BackupUtil", "onStart restoring settings: " + f.getName());
											return super.onStart(queueItem, local);
										}
									});
								}
							} else {
								// In this branch and the two below, there is nothing to copy, so
								// the export step ends at once.
								cb.endExportStep();
							}
						} else {
							cb.endExportStep();
						}
					} else {
						cb.endExportStep();
					}
				} catch (Exception e) {
					Log.e("BackupUtil", "Unable to restore some exported settings", e);
					errorCount++;
					cb.reportExportError("Error restoring some exported settings");
				}
			}

			// The database is restored last, after settings and exported settings.
			if (restoreDatabase) {
				try {
					cb.beginDatabaseStep();

					if (!dbFile.canRead()) {
						Log.e("BackupUtil", "db file not readable");
						errorCount++;
						cb.reportDatabaseError("Database in backup folder not readable");
						cb.showFailure("Restore failed", "Database in backup folder not readable");
						return;
					}

					Log.d("BackupUtil", "restoring db");
					restoreDatabase(context, dbFile, cb);
				} catch (Exception e) {
					Log.e("BackupUtil", "Unable to restore database", e);
					errorCount++;
					cb.reportDatabaseError("Error restoring database");
					cb.showFailure("Restore failed", "Unable to restore database");
					return;
				}
			}

			// With errorCount at zero, the run finishes as fully restored.
			if (errorCount == 0) {
				cb.finish("Restored", false);
			} else {
				cb.finish("Partially restored", true);
			}
		} else {
			Log.e("BackupUtil", "selected backup not found");
			errorCount++;
			cb.showFailure("Restore failed", "Backup not found");
		}

	}

	/**
	 * Copies the backup document into the directory returned by MapMatcher.cacheFile, then, in
	 * onCompleted, copies that temporary file over the live database and deletes it. Failures here
	 * go only to reportDatabaseError, never to showFailure.
	 */
	static void restoreDatabase(Context context, DocumentFile backupDbFile, BackupCallback cb) {
		try {
			final Context ctx = context;
			final DocumentFile backup = backupDbFile;
			final BackupCallback bcb = cb;

			if (backupDbFile.getName() != null) {
				final File backupDir = MapMatcher.cacheFile(context);
				final File dbFile = new File(backupDir, backupDbFile.getName());

				// A leftover temporary copy with the same name is removed so the new copy does not
				// hit it.
				if (dbFile.exists())
					dbFile.delete();

				Log.d("BackupUtil", "copying database file from backup folder");
				DocumentFileUtils.copyFileTo(backupDbFile, context, backupDir, null, new FileCallback() {
					@Override
					public void onFailed(FileCallback.ErrorCode e) {
						super.onFailed(e);
						errorCount++;
						Log.e("BackupUtil", "database file copy failed: " + e);
						bcb.reportDatabaseError("Database restore failed");
					}

					@Override
					public void onConflict(DocumentFile queueItem, FileCallback.FileConflictAction fileProgress) {
						super.onConflict(queueItem, fileProgress);
					}

					@Override
					public void onCompleted(Object queueItem) {
						super.onCompleted(queueItem);
						Log.d("BackupUtil", "database file copy completed");
						// The temporary file is found again by the backup document's name, the
						// same name the copy used.
						File newDbFile = new File(backupDir, backup.getName());
						if (newDbFile.exists()) {
							restoreDatabaseFile(ctx, newDbFile);
							cb.endDatabaseStep();
							newDbFile.delete();
						} else {
							bcb.reportDatabaseError("Unable to create database temp file");
						}
					}

					@Override
					public long onStart(Object queueItem, Thread local) {
						return super.onStart(queueItem, local);
					}
				});
			} else {
				bcb.reportDatabaseError("Unable to determine name of backed up database file");
			}
		} catch (Exception e) {
			Log.e("BackupUtil", "error restoring database file", e);
			cb.reportDatabaseError("Error restoring database");
		}
	}
	
	/**
	 * The target path comes from the backup file's name, so a backup must carry the live
	 * database's file name. The live file is only overwritten if it already exists. Returns true
	 * when errorCount did not change: if errorsBefore is 2 and copyFile fails, the count becomes 3
	 * and the result is false.
	 */
	static boolean restoreDatabaseFile(Context context, File backupFile) {
		int errorsBefore = errorCount;
		try {
			File currentFile = context.getDatabasePath(backupFile.getName());
			if (backupFile.exists() && currentFile.exists()) {
				// The database is closed while its file is overwritten and reopened afterward.
				JBV1App.primaryDatabase.closeDatabase();
				copyFile(backupFile, currentFile);
				JBV1App.primaryDatabase.openDatabase();
			}
		} catch (Exception e) {
			Log.e("BackupUtil", "error restoring database file", e);
			errorCount++;
		}
		return errorCount == errorsBefore;
	}
	
	/**
	 * Writes the full getAll() map as one serialized object, the format restorePreferences reads
	 * back. Only a failure while opening or writing makes the result false, and errors on flush or
	 * close are only logged.
	 */
	static boolean backupPreferences(Context context, DocumentFile targetFile) {
		ObjectOutputStream output = null;
		OutputStream opfs = null;
		boolean success = true;
		try {
			opfs = context.getContentResolver().openOutputStream(targetFile.getUri());
			output = new ObjectOutputStream(opfs);
			output.writeObject(JBV1App.defaultPrefs.getAll());		
		} catch (Exception e) {
			success = false;
			Log.e("BackupUtil", "error writing preferences to file", e);
		} finally {
			if (output != null) {
				try {
					output.flush();
					output.close();
				} catch (Exception e) {
					Log.e("BackupUtil", "error flushing object output stream", e);
				}
			}
			if (opfs != null) {
				try {
					// The ObjectOutputStream close above has already closed this stream when it
					// exists, and closing it again has no effect.
					opfs.close();
				} catch (Exception e) {
					Log.e("BackupUtil", "error closing output stream", e);
				}
			}
		}
		return success;
	}
	
	/**
	 * Closing output also closes fos, so fos is closed on its own only when the ObjectOutputStream
	 * could not be created.
	 */
	static boolean backupPreferencesToFile(Context context, File targetFile) {
		ObjectOutputStream output = null;
		FileOutputStream fos = null;
		boolean success = true;
		try {
			// Create file output stream
			fos = new FileOutputStream(targetFile);

			// Write the data to the file
			output = new ObjectOutputStream(fos);
			output.writeObject(JBV1App.defaultPrefs.getAll());

		} catch (Exception e) {
			// Error while saving data to the file
			Log.e("BackupUtil", "error writing preferences to file", e);
			success = false;
		} finally {
			if (output != null) {
			    try {
			        output.flush();
			        output.close();
			    } catch (Exception e) {
			        Log.e("BackupUtil", "error flushing output stream", e);
			    }
			} else if (fos != null) {
			    try {
			        fos.close();
			    } catch (Exception e) {
			        Log.e("BackupUtil", "error closing output stream", e);
			    }
			}
		}
		return success;
	}

}
