/*
 * Builds two tab pages, each holding a grid whose adapter wraps a list loaded once from
 * ThreeSixtyReader, and opens the player with the tapped item's id. The adapters and the fields
 * share the same ArrayList objects, so in-place edits to recordedItems or receivedItems show up
 * once the adapters are notified. On every resume, including the first one after onCreate, static
 * flags in ThreeSixtyActions are applied to these lists and then cleared.
 */
package com.torrenex.threesixty.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TabHost;

import com.torrenex.threesixty.R;
import com.torrenex.threesixty.data.adapter.GalleryAdapter;
import com.torrenex.threesixty.data.io.ThreeSixtyReader;
import com.torrenex.threesixty.model.GalleryItem;
import com.torrenex.threesixty.model.GalleryItemSource;
import com.torrenex.threesixty.ui.interfaces.IGalleryInteractionListener;
import com.torrenex.threesixty.util.ThreeSixtyActions;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Lists the recorded and the received 360s, newest first, on two tabs; picking one plays it.
 */
public class GalleryTabbedActivity extends AppCompatActivity implements IGalleryInteractionListener {

    private ArrayList<GalleryItem> recordedItems;
    private ArrayList<GalleryItem> receivedItems;
    private GalleryAdapter recordedAdapter;
    private GalleryAdapter receivedAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        TabHost tabHost = findViewById(R.id.tabHost);
        // TabHost.setup must run before addTab when the host comes from a layout rather than from
        // a TabActivity.
        tabHost.setup();
        tabHost.addTab(tabHost.newTabSpec("recorded").setIndicator(getString(R.string.tab_recorded)).setContent(R.id.recordedGrid));
        tabHost.addTab(tabHost.newTabSpec("received").setIndicator(getString(R.string.tab_received)).setContent(R.id.receivedGrid));

        ThreeSixtyReader reader = new ThreeSixtyReader();
        recordedItems = reader.loadGallery(GalleryItemSource.RECORDED);
        receivedItems = reader.loadGallery(GalleryItemSource.RECEIVED);
        recordedAdapter = initGrid(R.id.recordedGrid, recordedItems);
        receivedAdapter = initGrid(R.id.receivedGrid, receivedItems);
    }

    private GalleryAdapter initGrid(int gridId, final ArrayList<GalleryItem> items) {
        GalleryAdapter adapter = new GalleryAdapter(this, R.layout.gallery_item, items);
        GridView grid = findViewById(gridId);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position can index items directly because the adapter shows this same list.
                onGalleryItemSelected(items.get(position));
            }
        });
        return adapter;
    }

    @Override
    public void onGalleryItemSelected(GalleryItem item) {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("id", item.getId());
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reflects what the player did while this screen was covered.
        if (ThreeSixtyActions.deleted) {
            // The deleted item may be on either tab, so both lists are searched by id.
            removeItem(recordedItems, ThreeSixtyActions.deletedItem);
            removeItem(receivedItems, ThreeSixtyActions.deletedItem);
            // Clearing the flags keeps a later resume from applying the same change twice.
            ThreeSixtyActions.deleted = false;
            ThreeSixtyActions.deletedItem = null;
        }
        if (ThreeSixtyActions.added) {
            GalleryItem added = ThreeSixtyActions.addedItem;
            // Removing any entry with the same id first keeps a re-received item from appearing
            // twice; inserting at index 0 puts it at the top.
            removeItem(receivedItems, added);
            receivedItems.add(0, added);
            ThreeSixtyActions.added = false;
            ThreeSixtyActions.addedItem = null;
        }
        recordedAdapter.notifyDataSetChanged();
        receivedAdapter.notifyDataSetChanged();
    }

    private static void removeItem(ArrayList<GalleryItem> items, GalleryItem item) {
        // Iterator.remove avoids a ConcurrentModificationException, and the loop drops every entry
        // whose id matches, not only the first one.
        for (Iterator<GalleryItem> it = items.iterator(); it.hasNext(); ) {
            if (it.next().getId().equals(item.getId())) {
                it.remove();
            }
        }
    }
}
