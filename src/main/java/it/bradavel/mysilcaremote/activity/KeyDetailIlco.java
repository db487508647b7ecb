/*
 * Fills the detail screen for one RadiocomandoIlco key read through DatabaseHelper by keyId.
 * initData must run before initViews, because initData is the only place key is assigned and
 * initViews reads key throughout. Most rows follow one pattern: when a key field is non-null and
 * non-empty the row shows it, otherwise the row's layout is set GONE so it takes no space. The
 * App-wide Bluetooth flag decides which key fields feed several rows and whether the program area
 * at the bottom gets a click listener. Both methods also store values into fields inherited from
 * KeyDetailActivity, such as logId, fileName, model and contentLayout.
 */
package it.bradavel.mysilcaremote.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.listeners.keydetail.ObpDownloadClickListener;
import app.listeners.keydetail.PresetOtgClickListener;
import app.listeners.keydetail.SendClickListener;

import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.data.db.DatabaseHelper;
import it.bradavel.mysilcaremote.model.KdFileModel;
import it.bradavel.mysilcaremote.model.RadiocomandoIlco;

import java.io.File;

import rx.Subscription;

/**
 * Detail screen for a RadiocomandoIlco key. initData loads the key and initViews fills the layout
 * from it, showing the Ilco section and hiding the Bradavel one.
 */
public class KeyDetailIlco extends KeyDetailActivity {


    /**
     * Stays null unless set from outside this class, which is why onPause checks it before
     * unsubscribing.
     */
    public Subscription subscription;
    /**
     * The key shown by this screen; null until initData runs, and read again by the anonymous
     * click listeners at click time.
     */
    public RadiocomandoIlco key;


    @Override
    public void onPause() {
        super.onPause();
        // Unsubscribing on pause stops the Rx subscription from delivering emissions while the
        // screen is not in the foreground.
        if (subscription != null)
            subscription.unsubscribe();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void initData() {
        // The cast throws ClassCastException if keyId refers to a key of another subtype, so this
        // screen only works for Ilco keys.
        key = (RadiocomandoIlco) DatabaseHelper.getInstance(this).getKey(this.keyId);
        this.logId = key.getId_irke();
        this.fileName = key.getmFilename();
        this.infoText = key.getmRemoteRef();
        //se non sono in modalità bluetooth legge il file kd associato
        if (!App.getInstance().isBluetoothTypeSelected()) {
            // Outside Bluetooth mode the KD file linked to the same keyId supplies remoteFileName;
            // when no such record exists, remoteFileName keeps whatever value it already had.
            KdFileModel kdFileModel = DatabaseHelper.getInstance(this).getKdFile(this.keyId);
            if (kdFileModel != null) {
                this.remoteFileName = kdFileModel.getFilename();
            }
        }
    }


    @Override
    public void initViews() {

        // Formatted as the model followed by the year range in brackets, for example model Foo
        // with years S and E gives "Foo (S - E)"; the same string becomes the action bar title and
        // the model row.
        this.model = key.getmModel() + " (" + key.getmStartYear() + " - " + key.getmEndYear() + ")";
        getSupportActionBar().setTitle(model);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ImageView image = findViewById(R.id.image_key);
        File f = new File(this.getFilesDir().getAbsolutePath() + "/images/" + key.getmFilename() + ".png");
        if (f.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
            image.setImageBitmap(myBitmap);
        }
        TextView text_key_auto_brand = findViewById(R.id.txt_key_auto_brand);
        text_key_auto_brand.setText(key.getmBrand() + " - " + key.getmRegion());

        TextView text_key_auto_model = findViewById(R.id.txt_key_auto_model);
        text_key_auto_model.setText(model);

        TextView text_key_chassis_code = findViewById(R.id.txt_key_chassis_code);
        // Null and empty strings are treated alike here and in the rows below, and either one
        // hides the row.
        if (key.getmChassisCode() != null && !key.getmChassisCode().equals("")) {
            text_key_chassis_code.setText(getString(R.string.chassis_code) + key.getmChassisCode());
        } else {
            text_key_chassis_code.setVisibility(View.GONE);
        }
        TextView text_key_freq = findViewById(R.id.txt_key_freq);
        if (key.getmFreq() != null && !key.getmFreq().equals("")) {
            text_key_freq.setText(key.getmFreq());
        } else {
            text_key_freq.setVisibility(View.GONE);
        }
        TextView text_key_num_buttons = findViewById(R.id.txt_key_num_buttons);
        // A stored count of zero or less hides the count row and adds no function labels at all.
        if (key.getmNumBottonsOriginale() >= 1) {
            LinearLayout buttonFunctionLayout = findViewById(R.id.ly_buttons_function);
            String[] buttonsFunctions = getResources().getStringArray(R.array.buttons_function);
            TextView buttonFunctionText;
            // One TextView is added per entry of getButtonFunctions, so the length of that list,
            // not the stored count, decides how many labels appear.
            for (Integer functionCode : key.getButtonFunctions()) {
                // Codes 1 to 20 map to buttons_function[code - 1], so code 3 shows the third
                // string; any other code, such as 0 or 21, shows "-" instead of indexing the
                // array.
                buttonFunctionText = new TextView(this);
                buttonFunctionText.setTextSize(12);
                buttonFunctionText.setTextColor(getResources().getColor(R.color.colorBlack));
                // setTextSize(12) is in scaled pixels, while this padding of 3 is in raw pixels.
                buttonFunctionText.setPadding(0, 3, 0, 3);

                //controllo per sicurezza
                if (functionCode > 0 && functionCode < 21)
                    buttonFunctionText.setText(buttonsFunctions[functionCode - 1]);
                else
                    buttonFunctionText.setText("-");

                buttonFunctionLayout.addView(buttonFunctionText);
            }
            text_key_num_buttons.setText(String.valueOf(key.getmNumBottonsOriginale()));
        } else {
            text_key_num_buttons.setVisibility(View.GONE);
        }

        if (key.getIdTransponder() != null && !key.getIdTransponder().equals("")) {
            TextView text_key_id_transponder = findViewById(R.id.txt_key_transponder_id);
            text_key_id_transponder.setText(key.getIdTransponder());
        } else {
            findViewById(R.id.ly_id_transponder).setVisibility(View.GONE);
        }

        //label visibile solo se in connessione bluetooth
        LinearLayout obpLayout = findViewById(R.id.ly_key_obp_procedure);
        // Outside Bluetooth mode both the OBP label and its row are hidden. In Bluetooth mode a
        // non-empty procedure sets the yes icon, hides the OBP row and reveals the manual area,
        // whose ObpDownloadClickListener receives this activity; an empty procedure leaves the row
        // visible with the no icon.
        if (!App.getInstance().isBluetoothTypeSelected()) {
            findViewById(R.id.lable_obp_procedure).setVisibility(View.GONE);
            obpLayout.setVisibility(View.GONE);
        } else {
            //bottone se presente procedura
            if (key.getObpProcedure() != null && !key.getObpProcedure().equals("")) {
                ((ImageView) findViewById(R.id.image_key_obp_procedure)).setImageResource(R.drawable.yes);
                obpLayout.setVisibility(View.GONE);

                LinearLayout manual = findViewById(R.id.ly_manual);
                manual.setVisibility(View.VISIBLE);
                manual.setOnClickListener(new ObpDownloadClickListener(this));
            } else {
                ((ImageView) findViewById(R.id.image_key_obp_procedure)).setImageResource(R.drawable.no);
            }
        }
        //nasconde Layout Bradavel
        findViewById(R.id.ly_radiocomando_bradavel).setVisibility(View.GONE);
        //visualizza Layout Ilco
        findViewById(R.id.ly_radiocomando_ilco).setVisibility(View.VISIBLE);
        // The Ilco button count is shown only when it is positive; zero or a negative value hides
        // its whole layout.
        if (key.getmNumButtonsBradavelIlco() > 0) {
            TextView text_key_ilco_buttons = findViewById(R.id.txt_key_ilco_buttons);
            text_key_ilco_buttons.setText(String.valueOf(key.getmNumButtonsBradavelIlco()));
        } else {
            findViewById(R.id.ly_buttons_ilco).setVisibility(View.GONE);
        }

        if (key.getmPcbType() != null && !key.getmPcbType().equals("")) {
            TextView text_key_pcbtype_ilco = findViewById(R.id.txt_key_pcbtype_ilco);
            // Only the exact value "T" counts as yes; any other non-empty value shows no. The
            // chosen word is upper-cased and placed after the label and a colon.
            String key_pcbtype = getString(key.getmPcbType().equals("T") ? R.string.yes : R.string.no);
            text_key_pcbtype_ilco.setText(getString(R.string.key_transponder_integrato) + ": " + key_pcbtype.toUpperCase());
        } else {
            findViewById(R.id.ly_key_pcbtype_ilco).setVisibility(View.GONE);
        }

        // Bluetooth mode takes the remote reference from getmRemoteRef, other modes from
        // getMiniKdRemoteRef. Each semicolon gets a trailing space, so "A;B" shows as "A; B", and
        // Html.fromHtml renders the value in bold after the label.
        if (App.getInstance().isBluetoothTypeSelected()) {
            if (key.getmRemoteRef() != null && !key.getmRemoteRef().equals("")) {
                TextView text_key_ilco_ref = findViewById(R.id.txt_key_ilco_ref);
                text_key_ilco_ref.setText(Html.fromHtml(getString(R.string.label_remoteref) + ": <b>" + key.getmRemoteRef().replace(";", "; ") + "</b>"));
            } else {
                findViewById(R.id.txt_key_ilco_ref).setVisibility(View.GONE);
            }
        } else {
            if (key.getMiniKdRemoteRef() != null && !key.getMiniKdRemoteRef().equals("")) {
                TextView text_key_ilco_ref = findViewById(R.id.txt_key_ilco_ref);
                text_key_ilco_ref.setText(Html.fromHtml(getString(R.string.label_remoteref) + ": <b>" + key.getMiniKdRemoteRef().replace(";", "; ") + "</b>"));
            } else {
                findViewById(R.id.txt_key_ilco_ref).setVisibility(View.GONE);
            }
        }

        // The remote reference with transponder has its own layout, hidden as a whole when the
        // value is empty.
        if (key.getIlcoRemoteWtrp() != null && !key.getIlcoRemoteWtrp().equals("")) {
            TextView text_ilco_ref_wrtp = findViewById(R.id.txt_key_ilco_ref_wrtp);
            text_ilco_ref_wrtp.setText(getString(R.string.label_remoteref_ilco_trp) + ": " + key.getIlcoRemoteWtrp());
        } else {
            findViewById(R.id.ly_key_ilco_ref_wrtp).setVisibility(View.GONE);
        }

        // Bluetooth mode fills the flip row from getFlipKey and can offer its picture; other modes
        // hide the picture and fill a separate flip row from getChKey.
        if (App.getInstance().isBluetoothTypeSelected()) {
            if (key.getFlipKey() != null && !key.getFlipKey().equals("")) {
                TextView text_flip_key_ilco = findViewById(R.id.txt_key_ilco_flip);
                text_flip_key_ilco.setText(getString(R.string.label_chiave_flip) + ": " + key.getFlipKey());
                File flipImage = new File(this.getFilesDir().getAbsolutePath() + "/images/" + key.getFlipKey() + ".png");
                if (flipImage.exists()) {
                    // A thumbnail listener is attached only when images/<flip key>.png exists;
                    // otherwise the thumbnail is hidden so there is nothing to tap.
                    findViewById(R.id.img_key_ilco_flip).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showPopupImage(key.getFlipKey());
                        }
                    });
                } else {
                    findViewById(R.id.img_key_ilco_flip).setVisibility(View.GONE);
                }
            } else {
                findViewById(R.id.ly_key_ilco_flip).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.img_key_ilco_flip).setVisibility(View.GONE);
            if (key.getChKey() != null && !key.getChKey().equals("")) {
                TextView text_flip_key_ilco = findViewById(R.id.txt_key_flip);
                text_flip_key_ilco.setText(getString(R.string.label_chiave_flip) + ": " + key.getChKey());
            } else {
                findViewById(R.id.ly_key_flip).setVisibility(View.GONE);
            }
        }

        // The modular rows without and with transponder each hide their own layout independently
        // when their value is empty.
        if (key.getRemoteMod() != null && !key.getRemoteMod().equals("")) {
            TextView text_modular_key = findViewById(R.id.txt_key_ilco_modular_no_trp);
            text_modular_key.setText(getString(R.string.label_modular_no_trp) + ": " + key.getRemoteMod());
        } else {
            findViewById(R.id.ly_key_ilco_modular_no_trp).setVisibility(View.GONE);
        }

        if (key.getRemoteModWrtp() != null && !key.getRemoteModWrtp().equals("")) {
            TextView text_modular_key_trp = findViewById(R.id.txt_key_ilco_modular_trp);
            text_modular_key_trp.setText(getString(R.string.label_modular_trp) + ": " + key.getRemoteModWrtp());
        } else {
            findViewById(R.id.ly_key_ilco_modular_trp).setVisibility(View.GONE);
        }

        // Same pattern as the Bluetooth flip row, but applied in every mode: the label is always
        // filled and the thumbnail depends on images/<modular key>.png existing.
        if (key.getModularKey() != null && !key.getModularKey().equals("")) {
            TextView text_modular_key_trp = findViewById(R.id.txt_key_ilco_modular_key);
            text_modular_key_trp.setText(getString(R.string.label_modular_key) + ": " + key.getModularKey());
            File modularImage = new File(this.getFilesDir().getAbsolutePath() + "/images/" + key.getModularKey() + ".png");
            if (modularImage.exists()) {
                findViewById(R.id.img_key_ilco_modular).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPopupImage(key.getModularKey());
                    }
                });
            } else {
                findViewById(R.id.img_key_ilco_modular).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.ly_key_ilco_modular_key).setVisibility(View.GONE);
        }




        // Transponder rows appear only when the PCB type is not "T", which includes a null or
        // empty type because "T".equals(null) is false.
        if (!"T".equals(key.getmPcbType())) {
            findViewById(R.id.ly_transponder).setVisibility(View.VISIBLE);

            // The clonation value is fetched twice, once for the empty check and once for the
            // text; an empty result hides the clonation row.
            if (!getTransponderClonation().equals("")) {
                TextView text_transponder_clon = findViewById(R.id.txt_transponder_clonazione);
                text_transponder_clon.setText(getString(R.string.label_transponder_clonaz) + ": " + getTransponderClonation());
            } else {
                findViewById(R.id.ly_transponder_clonazione).setVisibility(View.GONE);
            }

            // An empty programming value hides only its own row, leaving the rest of the
            // transponder section visible.
            if (!getTransponderProgrammation().equals("")) {
                TextView text_transponder = findViewById(R.id.txt_transponder_programmazione);
                text_transponder.setText(getString(R.string.label_transponder_program) + ": " + getTransponderProgrammation());
            } else {
                findViewById(R.id.ly_transponder_programmazione).setVisibility(View.GONE);
            }

        }

        String ad_radiocomando = getAdRadiocomandoProgrammable();
        // Only these five strings change the icon; any other value matches no case and leaves the
        // layout's default image. MAYBE also reveals the check hint text under it.
        switch (ad_radiocomando) {
            case "YES":
                ((ImageView) findViewById(R.id.image_key_ad_radiocomando)).setImageResource(R.drawable.yes);
                break;
            case "NO":
                ((ImageView) findViewById(R.id.image_key_ad_radiocomando)).setImageResource(R.drawable.no);
                break;
            case "MANUAL":
                ((ImageView) findViewById(R.id.image_key_ad_radiocomando)).setImageResource(R.drawable.manual);
                break;
            case "AUTOMATIC":
                ((ImageView) findViewById(R.id.image_key_ad_radiocomando)).setImageResource(R.drawable.automatic);
                break;
            case "MAYBE":
                ((ImageView) findViewById(R.id.image_key_ad_radiocomando)).setImageResource(R.drawable.iq_new);
                findViewById(R.id.tv_checkiq_radiocom).setVisibility(View.VISIBLE);
                break;
        }

        String ad_transponder = getAdTransponderProgrammable();
        // This switch has only three cases, so values like MANUAL or AUTOMATIC leave the
        // transponder icon unchanged.
        switch (ad_transponder) {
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

        // Either flag equal to "Y" makes the shared ly_tko section visible, together with its own
        // subsection; any other value leaves the layout's visibility as defined.
        if (key.getmTkoRemote().equals("Y")) {
            findViewById(R.id.ly_tko).setVisibility(View.VISIBLE);
            findViewById(R.id.ly_ilco_remote).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.image_key_tko_radiocomando)).setImageResource(R.drawable.yes);
        }
        if (key.getmTkoTransp().equals("Y")) {
            findViewById(R.id.ly_tko).setVisibility(View.VISIBLE);
            findViewById(R.id.ly_ilco_transponder).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.image_key_tko_transponder)).setImageResource(R.drawable.yes);
        }

        // With no note the note layout loses its padding and is hidden.
        if (key.getmNote() != null && !key.getmNote().equals("")) {
            TextView text_note = findViewById(R.id.txt_note);
            text_note.setText(key.getmNote());
        } else {
            findViewById(R.id.ly_note).setPadding(0, 0, 0, 0);
            findViewById(R.id.ly_note).setVisibility(View.GONE);
        }

        // Stored in the inherited contentLayout field; outside Bluetooth mode it is kept but
        // receives no listener or alpha change here.
        this.contentLayout = findViewById(R.id.ly_program);

        if (App.getInstance().isBluetoothTypeSelected()) {
            // loadFile is tried first, and when it returns true clicks go to SendClickListener.
            // Otherwise, with no mini KD reference the area is dimmed to 30% opacity and gets no
            // listener; with one, its label switches to the more-info text and
            // PresetOtgClickListener handles clicks.
            if (loadFile()) {
                contentLayout.setOnClickListener(new SendClickListener(this));
            } else if (key.getMiniKdRemoteRef() == null || key.getMiniKdRemoteRef().isEmpty()) {
                contentLayout.setAlpha(0.3f);
            } else {
                ((TextView) findViewById(R.id.txt_program)).setText(R.string.label_maggiori_info);
                contentLayout.setOnClickListener(new PresetOtgClickListener(this));
            }
        }
    }

}
