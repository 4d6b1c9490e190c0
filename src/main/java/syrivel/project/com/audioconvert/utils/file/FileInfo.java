/*
 * Holds one file-system entry: its path, label, raw length, modification time, directory flag and
 * integer type, plus permission, date and size strings that are set separately through setters.
 * Two entries count as equal whenever their paths match, and copy rebuilds an entry field by
 * field.
 */
package syrivel.project.com.audioconvert.utils.file;

public class FileInfo {

    /**
     * Public and mutable. The copy method carries it over, but equals and toString ignore it.
     */
    public boolean selected = false;

    private String permission = null;

    private String path = null;

    private String label = null;

    private String date = null;

    private String size = null;

    private long fileLength = 0;

    private long lastModified = 0;

    private boolean directory = false;

    private int fileType = -1;

    /**
     * Every other field keeps its default: null strings, zero length and time, not a directory,
     * and type -1.
     */
    public FileInfo(String sPath) {
        this.path = sPath;
    }

    public FileInfo(String sPath, String label, long fileLeng, long lastModified, boolean bIsDir, int type) {
        this.path = sPath;
        this.label = label;
        this.fileLength = fileLeng;
        this.lastModified = lastModified;
        this.directory = bIsDir;
        this.fileType = type;
    }

    /**
     * The constructor fills the six core fields, then setters add the three strings and the
     * selection flag. A field added later must also be copied here, or copies will silently drop
     * it.
     */
    public FileInfo copy() {
        FileInfo fileInfo =
                new FileInfo(path, label, fileLength, lastModified, directory, fileType);
        fileInfo.setPermission(permission);
        fileInfo.setDate(date);
        fileInfo.setSize(size);
        fileInfo.selected = selected;
        return fileInfo;
    }

    public long getFileLength() {
        return fileLength;
    }

    public String getDate() {
        return date;
    }

    public int getFileType() {
        return fileType;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Only paths are compared, so two entries with the same path but different sizes or dates are
     * equal. A null or non-FileInfo argument gives false.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FileInfo)) {
            return false;
        }
        FileInfo other = (FileInfo) obj;
        // This entry's path must be non-null, or the call throws a NullPointerException.
        return this.getPath().equals(other.getPath());
    }

    public String getPath() {
        return path;
    }

    public String getPermission() {
        return permission;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getSize() {
        return size;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDirectory(boolean mIsDirectory) {
        this.directory = mIsDirectory;
    }

    public void setFileType(int mIntType) {
        this.fileType = mIntType;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPath(String sPath) {
        this.path = sPath;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public void setLastModified(long mLastModified) {
        this.lastModified = mLastModified;
    }

    public void setSize(String size) {
        this.size = size;
    }

    /**
     * Builds one tab-indented line per field, and null strings print as "null". The length,
     * modification time and selection flag are left out.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(FileInfo.class.getSimpleName()).append(":\n");
        buffer.append("\tlabel=").append(label).append("\n");
        buffer.append("\tpath=").append(path).append("\n");
        buffer.append("\tdate=").append(date).append("\n");
        buffer.append("\tsize=").append(size).append("\n");
        buffer.append("\tisDir=").append(directory).append("\n");
        buffer.append("\ttype=").append(fileType).append("\n");
        buffer.append("\tpermission=").append(permission);
        return buffer.toString();
    }
}
