/*
 * Plain holder for a remote file's metadata: modified and created times, title, etag, size,
 * description and a trashed flag, all filled through setters.
 */
package com.obrivex.jbv1;

import com.google.api.client.util.DateTime;

public class DriveFile {

    private DateTime modifiedTime;
    private DateTime createdTime;
    private String title;
    private String etag;
    private long sizeBytes;
    private String description;
    /**
     * Boxed type, so it stays null until setTrashed is called.
     */
    private Boolean trashed;


    /**
     * Only modifiedTime, title and description have getters; the other fields can be set but not
     * read back here.
     */
    public DateTime getModifiedTime() {
        return modifiedTime;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public void setModifiedTime(DateTime modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setEtag(String etag) {

        this.etag = etag;
    }

    public void setCreatedTime(DateTime createdTime) {
        this.createdTime = createdTime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSizeBytes(long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public void setTrashed(Boolean trashed) {
        this.trashed = trashed;
    }
}
