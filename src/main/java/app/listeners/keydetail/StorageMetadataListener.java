package app.listeners.keydetail;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.StorageMetadata;

import it.bradavel.mysilcaremote.activity.KeyDetailActivity;

public final class StorageMetadataListener implements OnSuccessListener {
    public final KeyDetailActivity owner;

    public StorageMetadataListener(KeyDetailActivity keyDetailActivity) {
        this.owner = keyDetailActivity;
    }

    @Override
    public final void onSuccess(final Object object) {
        KeyDetailActivity keyDetailActivity = this.owner;
        StorageMetadata storageMetadata = (StorageMetadata)object;
        // The layout becomes clickable only once the metadata request succeeds. Without that
        // success, this listener attaches no click handler.
        keyDetailActivity.contentLayout.setOnClickListener(clicked -> keyDetailActivity.downloadKdFile(clicked));
    }
}
