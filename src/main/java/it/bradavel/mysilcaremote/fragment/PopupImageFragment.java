/*
 * Dialog that shows one PNG from the app's internal images folder at a fixed size taken from
 * dimension resources. newInstance stores the file name with ".png" added, and onViewCreated
 * decodes that file into the image view. onResume sizes the window before calling the parent.
 */
package it.bradavel.mysilcaremote.fragment;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import app.listeners.fragments.PopupCloseClickListener;

import it.bradavel.mysilcaremote.R;

import java.io.File;

public class PopupImageFragment extends DialogFragment {

    public static PopupImageFragment newInstance(String image) {
        PopupImageFragment frag = new PopupImageFragment();
        Bundle bundle = new Bundle();
        // Example: newInstance("a") saves "a.png", which is later read from the images folder
        // under the app's files directory.
        bundle.putString("image",image + ".png");
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.popup_image, container);
        return root;
    }

    @Override
    public void onResume() {
        int width = getResources().getDimensionPixelSize(R.dimen.width_popup);
        int height = getResources().getDimensionPixelSize(R.dimen.height_popup);
        // The size is applied on every resume, so the window returns to these dimensions each time
        // the dialog comes back.
        getDialog().getWindow().setLayout(width, height);
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setCancelable(true);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        File img = new File(getActivity().getFilesDir().getAbsolutePath() + "/images/" + getArguments().getString("image",""));
        // When the file is absent, the image view keeps its layout content and gets no click
        // listener; the dialog can still be dismissed, since setCancelable(true) allows it.
        if (img.exists()){
            Bitmap myBitmap = BitmapFactory.decodeFile(img.getAbsolutePath());

            ((ImageView)view.findViewById(R.id.img_popup)).setImageBitmap(myBitmap);
            // A tap on the image goes to a PopupCloseClickListener that holds this dialog.
            view.findViewById(R.id.img_popup).setOnClickListener(new PopupCloseClickListener(this));
        }

    }
}
