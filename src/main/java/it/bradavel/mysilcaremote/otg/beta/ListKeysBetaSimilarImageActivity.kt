/*
 * Shows the beta keys whose image is similar to the one passed in the launching intent's "IMAGE"
 * extra. onCreate loads them from the database helper and binds them to a ListView through
 * BetaListAdapterKeys. Tapping a row opens DetailKeyBeta with that row's index in the "INDEX"
 * extra. The adapter and the click listener read the same list by position, so they stay in step.
 */
package it.bradavel.mysilcaremote.otg.beta

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView

import androidx.appcompat.app.AppCompatActivity

import it.bradavel.mysilcaremote.R
import it.bradavel.mysilcaremote.activity.App
import it.bradavel.mysilcaremote.data.db.DatabaseHelper
import it.bradavel.mysilcaremote.model.BetaKeyModel

import android.widget.ListView

import java.util.ArrayList

class ListKeysBetaSimilarImageActivity : AppCompatActivity() {

    /**
     * Set in onCreate before populateListView runs; the adapter and the click listener both read
     * it, so any access before that throws.
     */
    lateinit var mList: ArrayList<BetaKeyModel>
    private var mImage: String? = ""


    private fun populateListView() {
        val adapter = BetaListAdapterKeys(this, R.layout.listview_beta_keys_row, mList)
        val list_items = findViewById<ListView>(R.id.list_items)
        list_items.adapter = adapter
        list_items.onItemClickListener = CustomItemSelectedListener()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_keys_beta)

        // Null if the launching intent has no IMAGE extra; the value goes unchanged into the
        // similar-image query.
        mImage = intent.getStringExtra("IMAGE")
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.title = getString(R.string.show_similar_remotes)
        }
        actionBar?.setDisplayShowHomeEnabled(true)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeButtonEnabled(true)

        mList = DatabaseHelper.getInstance(this).getListOfKeysWithSimilarImage(mImage)
        populateListView()
    }

    public override fun onResume() {
        super.onResume()
        App.getInstance().trackScreenView("List Keys Beta - similar image", this)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation reuses the back handling, which also calls finish.
        this.onBackPressed()
        return super.onSupportNavigateUp()
    }

    inner class CustomItemSelectedListener : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
            val intent = Intent(this@ListKeysBetaSimilarImageActivity, DetailKeyBeta::class.java)
            // The adapter was built on this same list, so the clicked position maps straight to
            // its row.
            val row = mList[position]
            intent.putExtra("INDEX", row.index)
            startActivity(intent)
        }
    }

}
