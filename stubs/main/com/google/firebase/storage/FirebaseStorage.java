// Stand-in for Firebase Cloud Storage: objects are files under the folder named by the
// environment variable MYSILCAREMOTE_STORAGE_DIR.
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
        return new StorageReference(url.substring(url.indexOf('/', "gs://".length()) + 1));
    }
}
