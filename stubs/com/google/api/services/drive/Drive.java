// Stand-in for com.google.api.services.drive.Drive, the Drive v3 client: it keeps the user's Drive in a local folder instead of calling the Drive service.
package com.google.api.services.drive;

import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The Drive v3 client, standing in for the user's Drive with a local folder: the System property
 * "drive.standin.dir" if set, else "drive-standin" in java.io.tmpdir. Folders are directories and
 * files are copies of the uploaded bytes, at the path of their first parent ("root" is the folder
 * itself). Every item has an id; the metadata (id, name, mimeType, parents and the local path
 * relative to the folder) is kept in ".drive-index.json" in that folder, in creation order, so a
 * test can list what was uploaded. Nothing is ever trashed.
 */
public class Drive {
    /** MIME type of Drive folders. */
    static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    /** Id (and alias) of the root folder. */
    static final String ROOT_ID = "root";
    /** Name of the index file in the stand-in folder. */
    public static final String INDEX_FILE_NAME = ".drive-index.json";

    private static final Object LOCK = new Object();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final String mApplicationName;

    Drive(Builder builder) {
        mApplicationName = builder.mApplicationName;
    }

    public static final class Builder {
        private String mApplicationName;

        /**
         * The transport, JSON factory and request initializer are ignored, because no request
         * leaves the machine; the Drive client sends every request through them over HTTP.
         */
        public Builder(HttpTransport transport, JsonFactory jsonFactory,
                       HttpRequestInitializer httpRequestInitializer) {
        }

        public Builder setApplicationName(String applicationName) {
            mApplicationName = applicationName;
            return this;
        }

        public Drive build() {
            return new Drive(this);
        }
    }

    public Files files() {
        return new Files();
    }

    /** Stand-in accessor: the local folder standing for the user's Drive. */
    public static java.io.File getStandInRoot() {
        String dir = System.getProperty("drive.standin.dir");
        if (dir != null) {
            return new java.io.File(dir);
        }
        return new java.io.File(System.getProperty("java.io.tmpdir"), "drive-standin");
    }

    // ------------------------------------------------------------------ index

    /** One item of the index file. */
    private static final class Entry {
        String id;
        String name;
        String mimeType;
        java.util.List<String> parents;
        /** Local path relative to the stand-in folder. */
        String path;

        File toFile() {
            // As files.create and files.list answer by default: id, name and MIME type.
            return new File().setId(id).setName(name).setMimeType(mimeType);
        }
    }

    private static final class Index {
        java.util.List<Entry> items = new ArrayList<>();

        Entry find(String id) {
            for (Entry entry : items) {
                if (entry.id.equals(id)) {
                    return entry;
                }
            }
            return null;
        }
    }

    private static Index loadIndex(java.io.File root) throws IOException {
        java.io.File file = new java.io.File(root, INDEX_FILE_NAME);
        if (!file.exists()) {
            return new Index();
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            Index index = GSON.fromJson(reader, Index.class);
            return index != null ? index : new Index();
        }
    }

    private static void saveIndex(java.io.File root, Index index) throws IOException {
        try (Writer writer = new OutputStreamWriter(
                new FileOutputStream(new java.io.File(root, INDEX_FILE_NAME)), StandardCharsets.UTF_8)) {
            GSON.toJson(index, writer);
        }
    }

    private static java.io.File openRoot() throws IOException {
        java.io.File root = getStandInRoot();
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("Cannot create " + root);
        }
        return root;
    }

    private static void deleteRecursively(java.io.File file) {
        java.io.File[] children = file.listFiles();
        if (children != null) {
            for (java.io.File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    // ------------------------------------------------------------------ query

    /**
     * A files.list query: clauses joined by "and", each one of name = 'v', mimeType = 'v' (also
     * with !=), trashed = true|false, 'id' in parents. Quoted values escape ' and \ with \.
     */
    private static final class Query {
        private final java.util.List<String> mTokens = new ArrayList<>();
        /** Whether each token was a quoted string. */
        private final java.util.List<Boolean> mQuoted = new ArrayList<>();
        private int mPos;

        private interface Clause {
            boolean matches(Entry entry);
        }

        private final java.util.List<Clause> mClauses = new ArrayList<>();

        Query(String q) throws IOException {
            tokenize(q);
            while (true) {
                mClauses.add(parseClause());
                if (mPos == mTokens.size()) {
                    break;
                }
                // Clauses can only be joined with and; Drive queries also allow or, not and
                // parentheses, which make this throw.
                expectWord("and");
            }
        }

        private static IOException invalid(String q) {
            return new IOException("Invalid Value: q=" + q);
        }

        private void tokenize(String q) throws IOException {
            int i = 0;
            while (i < q.length()) {
                char c = q.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder value = new StringBuilder();
                    i++;
                    while (true) {
                        if (i >= q.length()) {
                            throw invalid(q);
                        }
                        char v = q.charAt(i++);
                        if (v == '\\') {
                            if (i >= q.length()) {
                                throw invalid(q);
                            }
                            value.append(q.charAt(i++));
                        } else if (v == '\'') {
                            break;
                        } else {
                            value.append(v);
                        }
                    }
                    mTokens.add(value.toString());
                    mQuoted.add(true);
                } else if (c == '=') {
                    mTokens.add("=");
                    mQuoted.add(false);
                    i++;
                } else if (c == '!' && i + 1 < q.length() && q.charAt(i + 1) == '=') {
                    mTokens.add("!=");
                    mQuoted.add(false);
                    i += 2;
                } else if (Character.isLetter(c)) {
                    int start = i;
                    while (i < q.length() && Character.isLetterOrDigit(q.charAt(i))) {
                        i++;
                    }
                    mTokens.add(q.substring(start, i));
                    mQuoted.add(false);
                } else {
                    throw invalid(q);
                }
            }
        }

        private String next(boolean quoted) throws IOException {
            if (mPos >= mTokens.size() || mQuoted.get(mPos) != quoted) {
                throw new IOException("Invalid Value: q=" + String.join(" ", mTokens));
            }
            return mTokens.get(mPos++);
        }

        private void expectWord(String word) throws IOException {
            if (!word.equals(next(false))) {
                throw new IOException("Invalid Value: q=" + String.join(" ", mTokens));
            }
        }

        private boolean parseEquals() throws IOException {
            String op = next(false);
            if ("=".equals(op)) {
                return true;
            }
            if ("!=".equals(op)) {
                return false;
            }
            throw new IOException("Invalid Value: q=" + String.join(" ", mTokens));
        }

        private Clause parseClause() throws IOException {
            if (mPos < mTokens.size() && mQuoted.get(mPos)) {
                final String parent = next(true);
                expectWord("in");
                expectWord("parents");
                return entry -> entry.parents != null && entry.parents.contains(parent);
            }
            String field = next(false);
            if ("name".equals(field)) {
                final boolean equal = parseEquals();
                final String value = next(true);
                return entry -> value.equals(entry.name) == equal;
            }
            if ("mimeType".equals(field)) {
                final boolean equal = parseEquals();
                final String value = next(true);
                return entry -> value.equals(entry.mimeType) == equal;
            }
            // Drive keeps trashed items and lists them unless the query leaves them out; here
            // trashed = false matches every item and trashed = true matches none.
            if ("trashed".equals(field)) {
                final boolean equal = parseEquals();
                String value = next(false);
                if (!"true".equals(value) && !"false".equals(value)) {
                    throw new IOException("Invalid Value: q=" + String.join(" ", mTokens));
                }
                // No item is ever trashed.
                final boolean trashed = Boolean.parseBoolean(value);
                return entry -> (!trashed) == equal;
            }
            // Any other field, such as modifiedTime or fullText, fails here with an IOException,
            // although Drive queries accept it.
            throw new IOException("Invalid Value: q=" + String.join(" ", mTokens));
        }

        boolean matches(Entry entry) {
            for (Clause clause : mClauses) {
                if (!clause.matches(entry)) {
                    return false;
                }
            }
            return true;
        }
    }

    // ------------------------------------------------------------------ requests

    public class Files {
        Files() {
        }

        public List list() {
            return new List();
        }

        /** Creates a folder (MIME type of folders) or an empty file. */
        public Create create(File content) {
            return new Create(content, null);
        }

        /** Creates a file holding the bytes of the media content. */
        public Create create(File content, AbstractInputStreamContent mediaContent) {
            return new Create(content, mediaContent);
        }

        /** Deletes the item; a folder goes with everything in it. */
        public Delete delete(String fileId) {
            return new Delete(fileId);
        }

        public class List {
            private String mQ;
            private String mSpaces;

            List() {
            }

            public List setQ(String q) {
                mQ = q;
                return this;
            }

            /**
             * The spaces are stored but never read, so every item is searched; Drive uses them to
             * choose which spaces, such as appDataFolder, a list covers.
             */
            public List setSpaces(String spaces) {
                mSpaces = spaces;
                return this;
            }

            /**
             * All matching items come back in one FileList with no next page token; Drive answers
             * files.list in pages and sets a token while more remain.
             */
            public FileList execute() throws IOException {
                synchronized (LOCK) {
                    Query query = mQ != null ? new Query(mQ) : null;
                    Index index = loadIndex(openRoot());
                    java.util.List<File> files = new ArrayList<>();
                    for (Entry entry : index.items) {
                        if (query == null || query.matches(entry)) {
                            files.add(entry.toFile());
                        }
                    }
                    return new FileList().setFiles(files);
                }
            }
        }

        public class Create {
            private final File mContent;
            private final AbstractInputStreamContent mMediaContent;

            Create(File content, AbstractInputStreamContent mediaContent) {
                mContent = content;
                mMediaContent = mediaContent;
            }

            public File execute() throws IOException {
                synchronized (LOCK) {
                    java.io.File root = openRoot();
                    Index index = loadIndex(root);

                    java.util.List<String> parents = mContent.getParents();
                    if (parents == null || parents.isEmpty()) {
                        parents = Collections.singletonList(ROOT_ID);
                    }
                    java.io.File parentDir;
                    if (ROOT_ID.equals(parents.get(0))) {
                        parentDir = root;
                    } else {
                        Entry parent = index.find(parents.get(0));
                        // A missing parent gives a plain IOException here; Drive reports such
                        // errors as a GoogleJsonResponseException carrying the HTTP status code.
                        if (parent == null || !FOLDER_MIME_TYPE.equals(parent.mimeType)) {
                            throw new IOException("File not found: " + parents.get(0));
                        }
                        parentDir = new java.io.File(root, parent.path);
                    }

                    Entry entry = new Entry();
                    entry.id = UUID.randomUUID().toString().replace("-", "");
                    entry.name = mContent.getName() != null ? mContent.getName() : "Untitled";
                    entry.parents = new ArrayList<>(parents);
                    if (mContent.getMimeType() != null) {
                        entry.mimeType = mContent.getMimeType();
                    } else if (mMediaContent != null && mMediaContent.getType() != null) {
                        entry.mimeType = mMediaContent.getType();
                    } else {
                        String guessed = URLConnection.guessContentTypeFromName(entry.name);
                        entry.mimeType = guessed != null ? guessed : "application/octet-stream";
                    }

                    // Drive allows several items of one name in a folder; later ones get the id
                    // added to their local name.
                    String localName = entry.name.replace('/', '_');
                    java.io.File target = new java.io.File(parentDir, localName);
                    if (target.exists() || (parentDir.equals(root) && INDEX_FILE_NAME.equals(localName))) {
                        target = new java.io.File(parentDir, localName + " (" + entry.id + ")");
                    }

                    if (FOLDER_MIME_TYPE.equals(entry.mimeType)) {
                        if (!target.mkdirs()) {
                            throw new IOException("Cannot create " + target);
                        }
                    } else {
                        try (OutputStream out = new FileOutputStream(target)) {
                            if (mMediaContent != null) {
                                try (InputStream in = mMediaContent.getInputStream()) {
                                    byte[] buffer = new byte[8192];
                                    int n;
                                    while ((n = in.read(buffer)) != -1) {
                                        out.write(buffer, 0, n);
                                    }
                                }
                            }
                        }
                    }
                    entry.path = root.toPath().relativize(target.toPath()).toString();

                    index.items.add(entry);
                    saveIndex(root, index);
                    return entry.toFile();
                }
            }
        }

        public class Delete {
            private final String mFileId;

            Delete(String fileId) {
                mFileId = fileId;
            }

            public Void execute() throws IOException {
                synchronized (LOCK) {
                    java.io.File root = openRoot();
                    Index index = loadIndex(root);
                    // Drive reports an unknown id as a GoogleJsonResponseException with status
                    // 404; this plain IOException has no status code, so code that checks the
                    // status or catches that type sees something different.
                    if (index.find(mFileId) == null) {
                        throw new IOException("File not found: " + mFileId);
                    }
                    // The item and, for a folder, everything below it.
                    Set<String> gone = new HashSet<>();
                    gone.add(mFileId);
                    boolean grown = true;
                    while (grown) {
                        grown = false;
                        for (Entry entry : index.items) {
                            if (!gone.contains(entry.id) && entry.parents != null
                                    && !Collections.disjoint(entry.parents, gone)) {
                                gone.add(entry.id);
                                grown = true;
                            }
                        }
                    }
                    java.util.List<Entry> kept = new ArrayList<>();
                    for (Entry entry : index.items) {
                        if (gone.contains(entry.id)) {
                            deleteRecursively(new java.io.File(root, entry.path));
                        } else {
                            kept.add(entry);
                        }
                    }
                    index.items = kept;
                    saveIndex(root, index);
                    return null;
                }
            }
        }
    }
}
