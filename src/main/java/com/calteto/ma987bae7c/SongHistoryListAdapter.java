/*
 * Binds Song items to reused row views and loads each row's artwork in the background. A hit in
 * the adapter's MemoryCache is shown at once. A miss shows nothing and starts a thread that
 * downloads and decodes the image, stores it in the cache and posts it back to the view on the UI
 * thread.
 */
package com.calteto.ma987bae7c;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * One row a song: title, artist, and the artwork when the song has an image URL.
 */
public class SongHistoryListAdapter extends ArrayAdapter<Song> {
    /**
     * One cache per adapter, so images live only as long as this adapter and are not shared with
     * other lists.
     */
    private final MemoryCache cache = new MemoryCache();

    public SongHistoryListAdapter(Context context, ArrayList<Song> songs) {
        super(context, R.layout.song_history_row, songs);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is a scrolled-off row offered for reuse; inflating only when none is given
        // keeps the view count near the number of visible rows.
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.song_history_row, parent, false);
        }
        Song song = getItem(position);
        ((TextView) row.findViewById(R.id.songTitle)).setText(song.title);
        ((TextView) row.findViewById(R.id.songArtist)).setText(song.artist);

        final ImageView art = row.findViewById(R.id.songArt);
        final String imageUrl = song.imageUrl;
        // The tag names the image the row waits for, so a recycled row drops a late download.
        art.setTag(imageUrl);
        // As in PlayerService, an image is downloaded once and then shown from the cache.
        Bitmap cached = cache.get(imageUrl);
        // Set even when null, so a recycled row clears the previous song's artwork instead of
        // showing it until the download ends.
        art.setImageBitmap(cached);
        // An empty URL means no artwork and never starts a download; concurrent misses on the same
        // URL each start their own download.
        if (!imageUrl.isEmpty() && cached == null) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        InputStream input = new URL(imageUrl).openStream();
                        // decodeStream returns null for data it cannot decode, and that null is
                        // cached, so the URL still reads as a miss next time.
                        final Bitmap bitmap = BitmapFactory.decodeStream(input);
                        input.close();
                        cache.put(imageUrl, bitmap);
                        // Views may only be touched on the UI thread, so the bitmap is posted back
                        // through the view itself.
                        art.post(new Runnable() {
                            @Override
                            public void run() {
                                if (imageUrl.equals(art.getTag())) {
                                    art.setImageBitmap(bitmap);
                                }
                            }
                        });
                    } catch (IOException e) {
                        // The row stays without an image; a later getView for this URL tries again
                        // because nothing was cached.
                        e.printStackTrace();
                    }
                }
            }.start();
        }
        return row;
    }
}
