// Stand-in for com.google.api.services.drive.model.File (the Drive v3 client is replaced by a local stand-in).
package com.google.api.services.drive.model;

import java.util.List;

/**
 * Metadata of a Drive file or folder.
 */
public final class File {
    /**
     * Only four metadata fields are kept, unlike the Drive client's File, which extends
     * GenericJson and carries many more.
     */
    private String id;
    private String name;
    private String mimeType;
    private List<String> parents;

    public String getId() {
        return id;
    }

    public File setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public File setName(String name) {
        this.name = name;
        return this;
    }

    public String getMimeType() {
        return mimeType;
    }

    public File setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public List<String> getParents() {
        return parents;
    }

    public File setParents(List<String> parents) {
        this.parents = parents;
        return this;
    }

    @Override
    public String toString() {
        return "File{id=" + id + ", name=" + name + ", mimeType=" + mimeType + ", parents=" + parents + "}";
    }
}
