/*
 * A picker file row holding name, path, size text, MIME type, a selection flag and its FileType.
 * Equality and hash use only the path, so two entities for the same path count as one in lists and
 * sets, whatever their selection or size.
 */
package com.mirira.classassistant.filepicker.model;

import java.io.File;

/**
 * One file in the document list; two entities are the same file when their paths are equal.
 */
public class FileEntity {
    private String name;
    private String path;
    private String size;
    private String mimeType;
    private boolean selected;
    private FileType fileType;

    /**
     * The id is not stored. Size, MIME type and file type stay null, and selected stays false,
     * until set.
     */
    public FileEntity(int id, String name, String path) {
        this.name = name;
        this.path = path;
    }

    /**
     * Name and size come from the File, the size as the byte count in decimal text, e.g. 2048
     * bytes gives "2048". The path is kept as given and is not checked against the File.
     */
    public FileEntity(String path, File file, boolean selected) {
        this.path = path;
        this.name = file.getName();
        this.size = String.valueOf(file.length());
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public FileType getFileType() {
        return fileType;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FileEntity)) return false;
        FileEntity other = (FileEntity) o;
        // Two null paths are equal, and hashCode returns 0 for a null path to match.
        return path != null ? path.equals(other.path) : other.path == null;
    }

    @Override
    public int hashCode() {
        return path != null ? path.hashCode() : 0;
    }
}
