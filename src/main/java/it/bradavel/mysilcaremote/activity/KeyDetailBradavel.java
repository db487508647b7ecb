/*
 * Shows the stored details of one Bradavel remote. initData reads the RadiocomandoBradavel for
 * keyId from DatabaseHelper and copies its id, file name and remote reference into fields of
 * KeyDetailActivity. When Mini KD is selected it also reads the KD file name. initViews then reads
 * that same record, so it can only run after initData. It sets the action bar title and fills each
 * row of the shared layout, hiding rows whose source value is null or empty. The selected device
 * type decides which remote reference and flip key fields are shown, and whether the program row
 * gets a click listener.
 */
package it.bradavel.mysilcaremote.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.text.CommonHelpers;

import app.listeners.keydetail.BradavelObpDownloadClickListener;
import app.listeners.keydetail.BradavelPresetOtgClickListener;
import app.listeners.keydetail.BradavelSendClickListener;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.data.db.DatabaseHelper;
import it.bradavel.mysilcaremote.model.KdFileModel;
import it.bradavel.mysilcaremote.model.RadiocomandoBradavel;

import java.io.File;

import rx.Subscription;

/**
 * Key detail screen for a Bradavel remote. It fills the shared detail layout with the Bradavel section
 * shown and the Ilco section hidden. Several rows depend on whether Bluetooth or Mini KD is the
 * selected device type.
 */
public class KeyDetailBradavel extends KeyDetailActivity {

    /**
     * Record for keyId loaded in initData. Every row filled by initViews reads from it, so it
     * stays null until initData has run.
     */
    public RadiocomandoBradavel radiocomando;

    /**
     * Unsubscribed in onPause whenever it is non-null.
     */
    public Subscription subscription;

    @Override
    public void initData() {

        // The cast requires the stored key for keyId to be a RadiocomandoBradavel; any other type
        // throws ClassCastException here.
        radiocomando = (RadiocomandoBradavel) DatabaseHelper.getInstance(this).getKey(keyId);

        // logId, fileName and infoText are not declared in this class, so they come from
        // KeyDetailActivity. infoText always takes the Bluetooth remote reference, even in Mini KD
        // mode.
        logId = radiocomando.getId_irke();
        fileName = radiocomando.getmFilename();
        infoText = radiocomando.getmRemoteRef();

        //se l'utente ha selezionato Mini KD
        if (!App.getInstance().isBluetoothTypeSelected()) {
            // In Mini KD mode remoteFileName is set only when a KD file row exists for keyId. With
            // no row it keeps whatever value it already had.
            KdFileModel kdFileModel = DatabaseHelper.getInstance(this).getKdFile(keyId);
            if (kdFileModel != null) {
                remoteFileName = kdFileModel.getFilename();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check lets the screen pause before any subscription has been assigned.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void initViews() {

        // Title text shared by the action bar and the model row. For example, model M with start
        // year S and end year E gives "M (S - E)".
        model = radiocomando.getmModel() + " (" + radiocomando.getmStartYear() + " - " + radiocomando.getmEndYear() + ")";

        getSupportActionBar().setTitle(model);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ImageView imgKey = findViewById(R.id.image_keydetail);

        // The picture is looked up as <filesDir>/images/<filename>.png. When no such file exists,
        // the ImageView keeps whatever image the layout gives it.
        File photo = new File(getFilesDir().getAbsolutePath() + "/images/" + radiocomando.getmFilename() + ".png");
        if (photo.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(photo.getAbsolutePath());
            imgKey.setImageBitmap(myBitmap);
        }

        ((TextView) findViewById(R.id.txt_key_auto_brand)).setText(radiocomando.getmBrand() + " - " + radiocomando.getmRegion());
        ((TextView) findViewById(R.id.txt_key_auto_model)).setText(model);

        TextView txtChassisCode = findViewById(R.id.txt_key_chassis_code);
        // The chassis row gets a "Chassis Code: " prefix and is shown only for a non-empty value.
        // A null or empty value hides the row.
        if (radiocomando.getmChassisCode() != null && !radiocomando.getmChassisCode().equals("")) {
            txtChassisCode.setText(CommonHelpers.newBuilderWithString("Chassis Code: ").append(radiocomando.getmChassisCode()).toString());
        } else {
            txtChassisCode.setVisibility(View.GONE);
        }

        TextView txtFreq = findViewById(R.id.txt_key_freq);
        if (radiocomando.getmFreq() != null && !radiocomando.getmFreq().equals("")) {
            txtFreq.setText(radiocomando.getmFreq());
        } else {
            txtFreq.setVisibility(View.GONE);
        }

        TextView txtNumButtons = findViewById(R.id.txt_key_num_buttons);
        // Function labels are added only when the original button count is at least 1. At 0 or
        // below, the count row is hidden and no labels are added.
        if (radiocomando.getmNumBottonsOriginale() >= 1) {
            LinearLayout layoutFunction = findViewById(R.id.ly_buttons_function);

            String[] buttons = getResources().getStringArray(R.array.buttons_function);
            // One label is appended to ly_buttons_function for each entry of getButtonFunctions,
            // in list order.
            for (Integer function : radiocomando.getButtonFunctions()) {
                TextView txt = new TextView(this);
                txt.setTextSize(12);
                txt.setTextColor(getResources().getColor(R.color.colorBlack));
                txt.setPadding(0, 3, 0, 3);
                // Function codes 1 to 20 index buttons_function at code - 1, so code 3 shows
                // buttons[2]. Codes of 0, negatives and codes above 20 show "-".
                if (function > 0 && function < 21)
                    txt.setText(buttons[function - 1]);
                else
                    txt.setText("-");

                layoutFunction.addView(txt);
            }

            txtNumButtons.setText(String.valueOf(radiocomando.getmNumBottonsOriginale()));
        } else
            txtNumButtons.setVisibility(View.GONE);

        if (radiocomando.getIdTransponder() != null && !radiocomando.getIdTransponder().equals("")) {
            ((TextView) findViewById(R.id.txt_key_transponder_id)).setText(radiocomando.getIdTransponder());
        } else {
            findViewById(R.id.ly_id_transponder).setVisibility(View.GONE);
        }

        LinearLayout lyManual = findViewById(R.id.ly_key_obp_procedure);
        // A null, empty or "S-DIAGN" OBP procedure counts as no procedure, and only the no icon is
        // set. Any other value sets the yes icon, hides the procedure row and shows the manual row
        // in its place.
        if (radiocomando.getObpProcedure() == null || radiocomando.getObpProcedure().equals("") || radiocomando.getObpProcedure().equals("S-DIAGN")) {
            ((ImageView) findViewById(R.id.image_key_obp_procedure)).setImageResource(R.drawable.no);
        } else {
            ((ImageView) findViewById(R.id.image_key_obp_procedure)).setImageResource(R.drawable.yes);

            lyManual.setVisibility(View.GONE);
            // lyManual now points to the manual row, so the download listener goes on this view
            // and not on the hidden procedure row.
            lyManual = findViewById(R.id.ly_manual);
            lyManual.setVisibility(View.VISIBLE);

            lyManual.setOnClickListener(new BradavelObpDownloadClickListener(this));
        }

        // The layout is shared with the Ilco detail, so the Bradavel section is switched on and
        // the Ilco section off explicitly.
        findViewById(R.id.ly_radiocomando_bradavel).setVisibility(View.VISIBLE);
        findViewById(R.id.ly_radiocomando_ilco).setVisibility(View.GONE);

        // The Bradavel/Ilco button count row is shown only for a count above 0.
        if (radiocomando.getmNumButtonsBradavelIlco() > 0) {
            TextView txtNumButtonsBradavel = findViewById(R.id.txt_key_bradavel_buttons);
            txtNumButtonsBradavel.setText(String.valueOf(radiocomando.getmNumButtonsBradavelIlco()));
        } else {
            findViewById(R.id.ly_num_buttons_bradavel).setVisibility(View.GONE);
        }

        if (App.getInstance().isBluetoothTypeSelected()) {
            // Bluetooth mode reads getmRemoteRef and Mini KD mode reads getMiniKdRemoteRef. A
            // space is added after each semicolon, so "A;B" renders after the label as bold "A;
            // B".
            if (radiocomando.getmRemoteRef() == null || radiocomando.getmRemoteRef().equals("")) {
                findViewById(R.id.ly_key_bradavel_ref).setVisibility(View.GONE);
            } else {
                ((TextView) findViewById(R.id.txt_key_bradavel_ref)).setText(Html.fromHtml(getString(R.string.label_remoteref) + ": " + "<b>" + radiocomando.getmRemoteRef().replace(";", "; ") + "</b>"));
            }
        } else {
            //Mini KD
            if (radiocomando.getMiniKdRemoteRef() == null || radiocomando.getMiniKdRemoteRef().equals("")) {
                findViewById(R.id.ly_key_bradavel_ref).setVisibility(View.GONE);
            } else {
                ((TextView) findViewById(R.id.txt_key_bradavel_ref)).setText(Html.fromHtml(getString(R.string.label_remoteref) + ": " + "<b>" + radiocomando.getMiniKdRemoteRef().replace(";", "; ") + "</b>"));
            }
        }

        if (App.getInstance().isBluetoothTypeSelected()) {

            // In Bluetooth mode the row shows getmFlipKey. Its thumbnail opens showPopupImage only
            // when <filesDir>/images/<flip key>.png exists; otherwise the thumbnail is hidden and
            // the text stays.
            if (radiocomando.getmFlipKey() == null || radiocomando.getmFlipKey().equals("")) {
                findViewById(R.id.ly_key_flip).setVisibility(View.GONE);
            } else {
                ((TextView) findViewById(R.id.txt_key_flip)).setText(getString(R.string.label_chiave_flip) + ": " + radiocomando.getmFlipKey());

                if (new File(getFilesDir().getAbsolutePath() + "/images/" + radiocomando.getmFlipKey() + ".png").exists()) {
                    findViewById(R.id.img_key_bradavel_flip).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showPopupImage(radiocomando.getmFlipKey());
                        }
                    });
                } else {
                    findViewById(R.id.img_key_bradavel_flip).setVisibility(View.GONE);
                }
            }
        } else {
            // Mini KD mode never shows the flip thumbnail, and it labels the row with getChKey
            // instead of getmFlipKey.
            findViewById(R.id.img_key_bradavel_flip).setVisibility(View.GONE);
            if (radiocomando.getChKey() == null || radiocomando.getChKey().equals("")) {
                findViewById(R.id.ly_key_flip).setVisibility(View.GONE);
            } else {
                ((TextView) findViewById(R.id.txt_key_flip)).setText(getString(R.string.label_chiave_flip) + ": " + radiocomando.getChKey());
            }
        }

        // An exact "T" PCB type is shown as integrated transponder YES, and any other non-empty
        // value shows NO. Both answers are upper-cased.
        if (radiocomando.getmPcbType() == null || radiocomando.getmPcbType().equals("")) {
            findViewById(R.id.ly_pcbtype_bradavel).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.txt_key_pcbtype_bradavel)).setText(getString(R.string.key_transponder_integrato) + ": " +
                    (radiocomando.getmPcbType().equals("T") ? getString(R.string.yes) : getString(R.string.no)).toUpperCase());
        }

        // The transponder section is made visible for every PCB type except "T", including null,
        // because "T".equals never calls a method on the value.
        if (!"T".equals(radiocomando.getmPcbType())) {
            findViewById(R.id.ly_transponder).setVisibility(View.VISIBLE);

            // Each transponder sub-row shows its label and text only when the text is not empty;
            // empty text hides that sub-row.
            if (!getTransponderClonation().equals("")) {
                ((TextView) findViewById(R.id.txt_transponder_clonazione)).setText(getString(R.string.label_transponder_clonaz) + ": " + getTransponderClonation());
            } else {
                findViewById(R.id.ly_transponder_clonazione).setVisibility(View.GONE);
            }

            if (!getTransponderProgrammation().equals("")) {
                ((TextView) findViewById(R.id.txt_transponder_programmazione)).setText(getString(R.string.label_transponder_program) + ": " + getTransponderProgrammation());
            } else {
                findViewById(R.id.ly_transponder_programmazione).setVisibility(View.GONE);
            }
        }

        // Only the five listed values change the icon, and any other string leaves the layout's
        // default image. MAYBE also reveals the check hint text.
        switch (getAdRadiocomandoProgrammable()) {
            case "YES":
                ((ImageView) findViewById(R.id.image_key_ad_radiocomando)).setImageResource(R.drawable.yes);
                break;
            case "NO":
                ((ImageView) findViewById(R.id.image_key_ad_radiocomando)).setImageResource(R.drawable.no);
                break;
            case "AUTOMATIC":
                ((ImageView) findViewById(R.id.image_key_ad_radiocomando)).setImageResource(R.drawable.automatic);
                break;
            case "MANUAL":
                ((ImageView) findViewById(R.id.image_key_ad_radiocomando)).setImageResource(R.drawable.manual);
                break;
            case "MAYBE":
                ((ImageView) findViewById(R.id.image_key_ad_radiocomando)).setImageResource(R.drawable.iq_new);
                findViewById(R.id.tv_checkiq_radiocom).setVisibility(View.VISIBLE);
                break;
        }

        // Same mapping for the transponder icon, but only YES, NO and MAYBE are handled. AUTOMATIC
        // or MANUAL leave the default image.
        switch (getAdTransponderProgrammable()) {
            case "YES":
                ((ImageView) findViewById(R.id.image_key_ad_transponder)).setImageResource(R.drawable.yes);
                break;
            case "NO":
                ((ImageView) findViewById(R.id.image_key_ad_transponder)).setImageResource(R.drawable.no);
                break;
            case "MAYBE":
                ((ImageView) findViewById(R.id.image_key_ad_transponder)).setImageResource(R.drawable.iq_new);
                findViewById(R.id.tv_checkiq_transp).setVisibility(View.VISIBLE);
                break;
        }

        // The note row is shown only for a non-empty note and is hidden otherwise.
        if (radiocomando.getmNote() != null && !radiocomando.getmNote().equals("")) {
            ((TextView) findViewById(R.id.txt_note)).setText(radiocomando.getmNote());
        } else {
            findViewById(R.id.ly_note).setVisibility(View.GONE);
        }

        // contentLayout is the program row held by KeyDetailActivity. It gets behaviour only in
        // Bluetooth mode; in Mini KD mode it is left as the layout defines it.
        contentLayout = findViewById(R.id.ly_program);

        if (App.getInstance().isBluetoothTypeSelected()) {
            // When loadFile() reports true, the row sends through BradavelSendClickListener.
            // Otherwise, with no Mini KD reference the row is dimmed to 30% opacity and given no
            // listener. With a reference, its label becomes the more-info text and a tap goes to
            // BradavelPresetOtgClickListener.
            if (loadFile()) {
                contentLayout.setOnClickListener(new BradavelSendClickListener(this));
            } else {
                if (radiocomando.getMiniKdRemoteRef() == null || radiocomando.getMiniKdRemoteRef().isEmpty()) {
                    contentLayout.setAlpha(0.3f);
                } else {
                    TextView textView = findViewById(R.id.text_program);
                    textView.setText(R.string.label_maggiori_info);
                    contentLayout.setOnClickListener(new BradavelPresetOtgClickListener(this));
                }
            }
        }
    }

}
