/*
 * Lists the beta keys of one brand, read from the "BRAND" extra, which becomes the action bar
 * title and the argument to getListOfKeysForBeta. The list is shown through BetaListAdapterKeys,
 * and tapping a row opens DetailKeyBeta with that key's index under "INDEX". Each resume logs a
 * screen view that includes the brand name.
 */
package it.bradavel.mysilcaremote.otg.beta

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

import it.bradavel.mysilcaremote.R
import it.bradavel.mysilcaremote.activity.App
import it.bradavel.mysilcaremote.data.db.DatabaseHelper
import it.bradavel.mysilcaremote.model.BetaKeyModel

class ListKeysBetaActivity : AppCompatActivity() {

    lateinit var mList: ArrayList<BetaKeyModel>
    /**
     * Becomes null when the launching intent has no "BRAND" extra, since getStringExtra then
     * returns null.
     */
    private var mBrandSelected: String? = ""

    private fun populateListView() {

        val customListAdapterKeys = BetaListAdapterKeys(this, R.layout.listview_beta_keys_row, mList)
        var listView = findViewById<ListView>(R.id.list_items)
        listView.adapter = customListAdapterKeys

        listView = findViewById<ListView>(R.id.list_items)
        listView.onItemClickListener = CustomItemSelectedListener()
    }

    /**
     * The position indexes mList directly, which matches the row because the adapter holds this
     * same list in the same order.
     */
    inner class CustomItemSelectedListener : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {

            val i = Intent(this@ListKeysBetaActivity, DetailKeyBeta::class.java)
            val tlc = mList[position]

            i.putExtra("INDEX", tlc.index)

            // The flag is reset before every detail launch from this screen.
            App.getInstance().setFromSimilarTlc(false)
            startActivity(i)
        }
    }

    /**
     * finish is called after the default back handling so the screen closes.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_keys_beta)

        mBrandSelected = intent.getStringExtra("BRAND")

        supportActionBar?.title = mBrandSelected
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)


        // The list must be loaded before populateListView, which hands it to the adapter.
        mList = DatabaseHelper.getInstance(this)?.getListOfKeysForBeta(mBrandSelected)!!

        populateListView()
    }

    override fun onResume() {
        super.onResume()
        App.getInstance().trackScreenView("List Keys Beta: " + mBrandSelected, this)
    }

    /**
     * The up arrow behaves exactly like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

}
