// Lets Glide load a StorageReference (what FirebaseUI's FirebaseImageLoader does for real apps):
// declared as a GlideModule in the manifest, it reads the object's bytes through getBytes.
package com.google.firebase.storage;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.tasks.Task;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class StorageGlideModule implements GlideModule, ModelLoaderFactory<StorageReference, InputStream> {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        registry.append(StorageReference.class, InputStream.class, this);
    }

    @Override
    public ModelLoader<StorageReference, InputStream> build(MultiModelLoaderFactory multiFactory) {
        return new Loader();
    }

    @Override
    public void teardown() {
    }

    private static final class Loader implements ModelLoader<StorageReference, InputStream> {
        @Override
        public LoadData<InputStream> buildLoadData(StorageReference reference, int width, int height, Options options) {
            return new LoadData<>(new ObjectKey(reference), new DataFetcher<InputStream>() {
                @Override
                public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
                    // The task's result is read at once without waiting. This works only because
                    // this stub's StorageReference hands back tasks that are already complete,
                    // whereas real Firebase Storage downloads finish asynchronously.
                    Task<byte[]> task = reference.getBytes(Long.MAX_VALUE);
                    if (task.isSuccessful()) {
                        callback.onDataReady(new ByteArrayInputStream(task.getResult()));
                    } else {
                        callback.onLoadFailed(task.getException());
                    }
                }

                @Override
                public void cleanup() {
                }

                @Override
                public void cancel() {
                }

                @Override
                public Class<InputStream> getDataClass() {
                    return InputStream.class;
                }

                @Override
                public DataSource getDataSource() {
                    return DataSource.REMOTE;
                }
            });
        }

        @Override
        public boolean handles(StorageReference reference) {
            return true;
        }
    }
}
