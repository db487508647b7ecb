// Stand-in for Firebase Cloud Storage's object reference: reads the object's file (see
// FirebaseStorage) into completed Tasks.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

public final class StorageReference {
    private final String mPath;

    StorageReference(String path) {
        mPath = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(mPath.isEmpty() ? pathString : mPath + "/" + pathString);
    }

    public Task<StorageMetadata> getMetadata() {
        File file = file();
        if (!file.isFile()) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + mPath));
        }
        return Tasks.forResult(new StorageMetadata());
    }

    /** Fails when the object is missing or larger than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        File file = file();
        if (!file.isFile()) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + mPath));
        }
        if (file.length() > maxDownloadSizeBytes) {
            return Tasks.forException(new IOException("the maximum allowed buffer size was exceeded: " + mPath));
        }
        try {
            // Objects are read from local files, synchronously, so every Task returned here is
            // already complete, unlike the pending network-backed tasks of real Firebase Storage.
            return Tasks.forResult(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    private File file() {
        return new File(System.getenv("MYSILCAREMOTE_STORAGE_DIR"), mPath);
    }
}
