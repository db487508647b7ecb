/*
 * Binds BetaKeyModel rows to a list view: each row shows brand, name, PCB type, frequency with
 * mode, and an image that Glide loads from Firebase Storage. Row views are inflated once and
 * reused through a ViewHolder stored in the view's tag, so lookups by id run only for new rows.
 * Binding reads from the adapter's own list field, which holds the same list object passed to the
 * ArrayAdapter constructor.
 */
package it.bradavel.mysilcaremote.otg.beta

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.firebase.storage.FirebaseStorage

import it.bradavel.mysilcaremote.R
import it.bradavel.mysilcaremote.model.BetaKeyModel

/**
 * Adapter for beta list keys
 */
class BetaListAdapterKeys(context: Context, resource: Int, list: ArrayList<BetaKeyModel>) : ArrayAdapter<BetaKeyModel>(context, resource, list) {

    /**
     * Replaced in init by the caller's list, so both this field and the base adapter see the same
     * entries.
     */
    var list: ArrayList<BetaKeyModel> = ArrayList()
    var resource: Int = 0
    var vi: LayoutInflater

    init {
        this.resource = resource
        this.list = list
        vi = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var convertView = convertView

        val holder: ViewHolder

        // A new row is inflated and its child views cached in a holder; a reused row takes its
        // holder back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(resource, null)

            holder = ViewHolder()
            holder.brand = convertView!!.findViewById<TextView>(R.id.txt_brand)
            holder.name = convertView.findViewById<TextView>(R.id.txt_name)
            holder.txt_pcb = convertView.findViewById<TextView>(R.id.txt_pcb)
            holder.frequency_mode = convertView.findViewById<TextView>(R.id.txt_key_freq_mode)
            holder.image = convertView.findViewById<ImageView>(R.id.img)

            convertView.tag = holder

        } else {

            holder = convertView.tag as ViewHolder
        }

        // findViewById returns null for ids missing from the layout, so each text is set only when
        // its view exists.
        if (holder.brand != null) {
            holder.brand!!.text = list[position].brand
        }
        if (holder.name != null) {
            holder.name!!.text = list[position].bradavel_sys_name
        }
        if (holder.txt_pcb != null) {
            holder.txt_pcb!!.text = list[position].pcb_type
        }

        if (holder.frequency_mode != null) {
            val frequency = list[position].frequency
            // Frequency "A" and mode "B" show as "A - B".
            holder.frequency_mode!!.text = frequency + " - " + list[position].mod
        }

        val storage = FirebaseStorage.getInstance()

        // The image field is appended to a fixed storage path, so it must hold a name relative to
        // that images folder.
        val storageReference = storage.getReferenceFromUrl("gs://remote-app.example/images/" + list[position].image)

        // Loaded on every bind, so a reused row shows the image for its new position.
        Glide.with(context)
                .load(storageReference)
                .into(holder.image!!)

        return convertView
    }

    class ViewHolder {
        var brand: TextView? = null
        var name: TextView? = null
        var txt_pcb: TextView? = null
        var frequency_mode: TextView? = null
        var image: ImageView? = null
    }

}
