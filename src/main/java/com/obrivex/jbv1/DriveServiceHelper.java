/*
 * Runs Google Drive v3 REST operations off the calling thread, each returned as a Play services
 * Task: creating a folder, finding or creating a folder, deleting, downloading, reading the
 * storage quota, listing and uploading. Each method wraps its blocking execute() call in a
 * Callable submitted to one shared single-thread executor. Operations on one helper therefore run
 * one at a time in submission order, and an IOException thrown inside fails the returned Task.
 * Results that name a Drive file come back as DriveFile objects, with the Drive id in the title
 * field and, where set, the name in the description. A null parent or folder id stands for the
 * Drive "root" alias.
 */
package com.obrivex.jbv1;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import android.util.Log;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import com.google.api.client.http.FileContent;

/**
 * A utility for performing read/write operations on Drive files via the REST API.
 */
public class DriveServiceHelper {
    public static String sqliteMimeType = "application/x-sqlite3";
    public static String csvMimeType = "text/csv";

    /**
     * One worker thread serves every method, so a long download delays any list, upload or delete
     * queued after it on this helper.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Drive drive;

    public DriveServiceHelper(Drive drive) {
        this.drive = drive;
    }

    /*
     * create folder
     */
    public Task<DriveFile> createFolder(final String name, final String parentFolderId) {

        return Tasks.call(
                executor,
                new Callable<DriveFile>() {
					/*create folder*/

                    @Override
                    public DriveFile call() throws IOException {
                        DriveFile driveFile = new DriveFile();
                        List<String> root;
                        // A null parent puts the new folder directly under the Drive root.
                        if (parentFolderId == null) {
                            root = Collections.singletonList("root");
                        } else {
                            root = Collections.singletonList(parentFolderId);
                        }

                        File metadata =
                                new File()
                                        .setParents(root)
                                        .setMimeType("application/vnd.google-apps.folder")
                                        .setName(name);

                        // The folder is always created; Drive allows duplicate names, so repeated
                        // calls make separate folders, whereas createFolderIfNotExist reuses one.
                        File googleFile = drive.files().create(metadata).execute();
                        if (googleFile == null) {
                            throw new IOException("Null result when requesting file creation.");
                        }
                        // Only the new folder's id comes back, stored through setTitle; the
                        // description stays unset.
                        driveFile.setTitle(googleFile.getId());

                        return driveFile;
                    }
                });
    }

    public Task<DriveFile> createFolderIfNotExist(final String name, final String parentFolderId) {

        return Tasks.call(
                executor,
                new Callable<DriveFile>() {
					/*create folder*/

                    @Override
                    public DriveFile call() throws IOException {
                        DriveFile driveFile = new DriveFile();

                        // get folder by name; quotes and backslashes are escaped for the Drive query syntax
                        String escapedName = name == null ? null : name.replace("\\", "\\\\").replace("'", "\\'");
                        // The query has no parent clause, so it matches any non-trashed folder
                        // with this name anywhere in the drive; a null name puts the literal text
                        // null into the query.
                        String query = "mimeType = 'application/vnd.google-apps.folder' and name = '" + escapedName + "' and trashed = false ";

                        FileList result = drive.files().list().setQ(query).setSpaces("drive").execute();

                        // When several folders share the name, the first one listed is used and
                        // its id and name are returned; parentFolderId matters only when nothing
                        // matches and a folder is created.
                        if (result.getFiles().size() > 0) {

                            driveFile.setTitle(result.getFiles().get(0).getId());
                            driveFile.setDescription(result.getFiles().get(0).getName());

                            driveFile.setTitle(result.getFiles().get(0).getId());
                            return driveFile;

                        } else {
                            //create folder

                            Log.d("DriveServiceHelper", "createFolderIfNotExist: not found");

                            List<String> root;
                            if (parentFolderId == null) {
                                root = Collections.singletonList("root");
                            } else {
                                root = Collections.singletonList(parentFolderId);
                            }

                            File metadata =
                                    new File()
                                            .setParents(root)
                                            .setMimeType("application/vnd.google-apps.folder")
                                            .setName(name);

                            File googleFile = drive.files().create(metadata).execute();
                            if (googleFile == null) {
                                throw new IOException("Null result when requesting file creation.");
                            }

                            driveFile.setTitle(googleFile.getId());

                            return driveFile;
                        }
                    }
                });
    }

    public Task<Void> deleteFile(final String fileId) {
        return Tasks.call(
                executor,
                new Callable<Void>() {
                    @Override
                    public Void call() throws IOException {
                        // A null id does nothing and the Task still succeeds with a null result.
                        if (fileId != null) {
                            drive.files().delete(fileId).execute();
                        }
                        return null;
                    }
                });
    }

    public Task<Void> downloadFile(final java.io.File targetFile, final String fileId) {
        return Tasks.call(
                executor,
                new Callable<Void>() {
                    @Override
                    public Void call() throws IOException {

                        // Open a file for writing.
                        try (FileOutputStream outputStream = new FileOutputStream(targetFile)) {
                            // The target file is created or truncated when the stream opens,
                            // before any bytes arrive, so a failed download leaves it empty or
                            // partial; try-with-resources closes the stream either way.
                            drive
                                    .files()
                                    .get(fileId)
                                    .executeMediaAndDownloadTo(outputStream);
                        }
                        return null;
                    }
                });
    }

    public Task<About> getStorageQuota() {
        return Tasks.call(
                executor,
                new Callable<About>() {
                    @Override
                    public About call() throws IOException {

                        // Only the storageQuota field is requested, so other About fields come
                        // back unset.
                        About about = drive.about().get().setFields("storageQuota").execute();
                        return about;
                    }
                });
    }

    public Task<List<DriveFile>> listFiles(final String folderId) {
        return Tasks.call(
                executor,
                new Callable<List<DriveFile>>() {
                    @Override
                    public List<DriveFile> call() throws IOException {

                        List<DriveFile> files = new ArrayList<>();

                        // A null folderId lists the children of the Drive root.
                        String folder = "root";
                        if (folderId != null) {
                            folder = folderId;
                        }

                        // The first request carries no page token, and the loop follows
                        // nextPageToken until Drive returns none, so children from every page are
                        // collected; an empty folder yields an empty list.
                        String pageToken = null;
                        do {
                        // Lists the direct children of the folder; the fields mask limits each
                        // entry to id, name, size, times, starred and mimeType, plus the token for
                        // the next page.
                        FileList result =
                                drive
                                        .files()
                                        .list()
                                        .setQ("'" + folder + "' in parents")
                                        .setFields("nextPageToken, files(id, name,size,createdTime,modifiedTime,starred,mimeType)")
                                        .setSpaces("drive")
                                        .setPageToken(pageToken)
                                        .execute();

                        // Each entry is copied with id into setTitle, name into setDescription,
                        // size and times as given, starred into setTrashed and mimeType into
                        // setEtag; null attributes are skipped and not set.
                        for (int i = 0; i < result.getFiles().size(); i++) {
                            DriveFile driveFile = new DriveFile();
                            driveFile.setTitle(result.getFiles().get(i).getId());
                            driveFile.setDescription(result.getFiles().get(i).getName());
                            if (result.getFiles().get(i).getSize() != null) {
                                driveFile.setSizeBytes(result.getFiles().get(i).getSize());
                            }
                            if (result.getFiles().get(i).getModifiedTime() != null) {
                                driveFile.setModifiedTime(result.getFiles().get(i).getModifiedTime());
                            }
                            if (result.getFiles().get(i).getCreatedTime() != null) {
                                driveFile.setCreatedTime(result.getFiles().get(i).getCreatedTime());
                            }
                            if (result.getFiles().get(i).getStarred() != null) {
                                driveFile.setTrashed(result.getFiles().get(i).getStarred());
                            }
                            if (result.getFiles().get(i).getMimeType() != null) {
                                driveFile.setEtag(result.getFiles().get(i).getMimeType());
                            }
                            files.add(driveFile);

                        }
                        pageToken = result.getNextPageToken();
                        } while (pageToken != null);

                        return files;
                    }
                });
    }

    public Task<DriveFile> uploadFile(final java.io.File fileContent, final String mimeType, final String folderId) {
        return Tasks.call(
                executor,
                new Callable<DriveFile>() {
                    @Override
                    public DriveFile call() throws IOException {
                        // A null folderId uploads into the Drive root.
                        List<String> root;
                        if (folderId == null) {
                            root = Collections.singletonList("root");
                        } else {
                            root = Collections.singletonList(folderId);
                        }

                        // The Drive name is the local file's name, and mimeType is used for both
                        // the metadata and the uploaded content.
                        File metadata =
                                new File()
                                        .setParents(root)
                                        .setMimeType(mimeType)
                                        .setName(fileContent.getName());

                        FileContent mediaContent = new FileContent(mimeType, fileContent);

                        // Metadata and content go up in one create call, which always adds a new
                        // file and never replaces one with the same name.
                        File googleFile = drive.files().create(metadata, mediaContent).execute();

                        DriveFile driveFile = new DriveFile();
                        driveFile.setTitle(googleFile.getId());
                        driveFile.setDescription(googleFile.getName());
                        return driveFile;
                    }
                });
    }

}
