/*
 * Callback through which a gallery reports the item the user selected.
 */
package com.torrenex.threesixty.ui.interfaces;

import com.torrenex.threesixty.model.GalleryItem;

public interface IGalleryInteractionListener {
    void onGalleryItemSelected(GalleryItem item);
}
