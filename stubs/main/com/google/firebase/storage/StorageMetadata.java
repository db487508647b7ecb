// Stand-in for Firebase Cloud Storage's object metadata.
package com.google.firebase.storage;

public final class StorageMetadata {
    StorageMetadata() {
    }
}
