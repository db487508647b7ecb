/*
 * Firebase Storage success listener. Once a file's metadata is fetched, it makes the content
 * layout clickable, and each click calls owner.downloadKdFile with the clicked view.
 */
package app.listeners.keydetail;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.StorageMetadata;

import it.bradavel.mysilcaremote.activity.KeyDetailActivity;

public final class StorageMetadataListener implements OnSuccessListener<StorageMetadata> {
    public final KeyDetailActivity owner;

    public StorageMetadataListener(KeyDetailActivity keyDetailActivity) {
        this.owner = keyDetailActivity;
    }

    @Override
    public final void onSuccess(final StorageMetadata storageMetadata) {
        owner.contentLayout.setOnClickListener(clicked -> owner.downloadKdFile(clicked));
    }
}
