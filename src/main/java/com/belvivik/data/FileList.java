/*
 * Holds an ordered list of file names with one Metadata per file, kept in a second vector at the
 * same index. addFile appends to both vectors together, so index i of one matches index i of the
 * other. getFile and getMetadata(int) read by that shared index, and toString walks both in step.
 * The two vectors are the JSON bean properties through getFiles/getMetadata and their setters; the
 * iterators, addFile and the indexed accessors are marked @JsonIgnore.
 */
package com.belvivik.data;

import com.belvivik.enumeration.DataObjectType;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Iterator;
import java.util.Vector;

public class FileList extends DataObject {
    /**
     * Parallel to metadata, and size() counts this vector only.
     */
    private Vector<String>   files = new Vector<String>();
    private Vector<Metadata> metadata = new Vector<Metadata>();

    public FileList() {
        super(DataObjectType.FILE_LIST, null);
    }

    public FileList(String id) {
        super(DataObjectType.FILE_LIST, id);
    }

    @Override
    public int size() {
        return files.size();
    }

    @JsonIgnore
    public Iterator<String> fileIterator() {
        return files.iterator();
    }

    @JsonIgnore
    public Iterator<Metadata> metadataIterator() {
        return metadata.iterator();
    }

    @JsonIgnore
    public FileList addFile(String file, Metadata md) {
        files.add(file);
        metadata.add(md);
        return this;
    }

    @JsonIgnore
    public String getFile(int i) {
        // Bounds are checked here, so a bad index such as i = 2 on a two-entry list raises
        // IllegalArgumentException.
        if ((i < 0) || (i >= files.size()))
            throw new IllegalArgumentException("Request index out of bound.");
        return files.get(i);
    }

    @JsonIgnore
    public Metadata getMetadata(int i) {
        if ((i < 0) || (i >= metadata.size()))
            throw new IllegalArgumentException("Request index out of bound.");
        return metadata.get(i);
    }

    public Vector<String> getFiles() {
        return files;
    }

    public void setFiles(Vector<String> files) {
        this.files = files;
    }

    public Vector<Metadata> getMetadata() {
        return metadata;
    }

    public void setMetadata(Vector<Metadata> metadata) {
        this.metadata = metadata;
    }

    @Override
    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append("File List: ").append(files.size()).append(" entries:\n");
        for (int i = 0; i < files.size(); i++) {
            s.append("File name: ").append(files.get(i)).append("\n");
            // Metadata is read by the file index, so it must hold at least files.size() entries;
            // replacing only one vector through a setter can break this.
            s.append(metadata.get(i).toString());
        }
        s.append("File List End\n");
        return s.toString();
    }
}
