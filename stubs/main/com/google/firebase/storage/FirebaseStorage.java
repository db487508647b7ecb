// Stand-in for Firebase Cloud Storage: objects are files under the folder named by the system
// property or environment variable MYSILCAREMOTE_STORAGE_DIR.
package com.google.firebase.storage;

public final class FirebaseStorage {
    private static FirebaseStorage sInstance;

    public static synchronized FirebaseStorage getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseStorage();
        }
        return sInstance;
    }

    /** The bucket root. */
    public StorageReference getReference() {
        return new StorageReference("");
    }

    /** A gs://bucket/path url; the bucket part is dropped. */
    public StorageReference getReferenceFromUrl(String url) {
        if (url == null || !url.startsWith("gs://")) {
            throw new IllegalArgumentException("Not a gs:// url: " + url);
        }
        int slash = url.indexOf('/', "gs://".length());
        return new StorageReference(slash < 0 ? "" : url.substring(slash + 1));
    }
}
