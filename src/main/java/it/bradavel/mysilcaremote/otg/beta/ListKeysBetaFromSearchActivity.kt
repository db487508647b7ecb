/*
 * Shows beta keys matching a search text taken from the "query" extra, loaded with
 * getListOfKeysFromBetaSearch and displayed through BetaListAdapterKeys in the same layout as the
 * brand list. The title joins the label_search string and the query. Tapping a row opens
 * DetailKeyBeta with that key's index under "INDEX" after clearing the app-wide from-similar flag.
 * Each resume logs both a screen view and a "Beta_Search" Firebase event carrying the query.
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

class ListKeysBetaFromSearchActivity : AppCompatActivity() {

    lateinit var mList: ArrayList<BetaKeyModel>
    /**
     * Set from the "query" extra in onCreate and reused for the title, the database search and the
     * analytics event.
     */
    private var mQuery: String? = ""

    /**
     * finish is called after the default back handling so the screen closes.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    private fun populateListView() {

        val customListAdapterKeys = BetaListAdapterKeys(this, R.layout.listview_beta_keys_row, mList)
        var listView = findViewById<ListView>(R.id.list_items)
        listView.adapter = customListAdapterKeys

        listView = findViewById<ListView>(R.id.list_items)
        listView.onItemClickListener = CustomItemSelectedListener()
    }

    /**
     * The position indexes mList directly, matching the row because the adapter shares this list.
     */
    inner class CustomItemSelectedListener : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {

            val i = Intent(this@ListKeysBetaFromSearchActivity, DetailKeyBeta::class.java)
            val tlc = mList[position]

            i.putExtra("INDEX", tlc.index)

            App.getInstance().setFromSimilarTlc(false)
            startActivity(i)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_keys_beta)

        mQuery = intent.getStringExtra("query")

        // If the extra is missing, string concatenation turns the null query into the text "null"
        // in the title.
        supportActionBar?.title = this.getString(R.string.label_search) + " " + mQuery
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)


        // The list must exist before populateListView passes it to the adapter.
        mList = DatabaseHelper.getInstance(this)!!.getListOfKeysFromBetaSearch(mQuery)

        populateListView()
    }

    override fun onResume() {
        super.onResume()
        App.getInstance().trackScreenView("List Keys Beta - search", this)

        // A new bundle is built on every resume, so the search event is logged again each time the
        // screen returns to the foreground.
        val bundle = Bundle()
        bundle.putString("query", mQuery)
        App.getInstance().trackAnalyticsFirebaseEvent(this, "Beta_Search", bundle)

    }

    /**
     * The up arrow behaves exactly like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }


}
