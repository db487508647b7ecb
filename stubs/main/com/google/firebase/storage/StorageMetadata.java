// Stand-in for Firebase Cloud Storage's object metadata.
package com.google.firebase.storage;

public final class StorageMetadata {
    private final long mSizeBytes;

    StorageMetadata(long sizeBytes) {
        mSizeBytes = sizeBytes;
    }

    public long getSizeBytes() {
        return mSizeBytes;
    }
}
