/*
 * Shows the station's recent tracks in a list, fetching the "History" data again on a background
 * thread every time the fragment resumes. Each track title is split into artist and title the same
 * way the player notification does, and the image URL is kept only for live streams. The parsed
 * rows replace the list's contents on the UI thread, where the adapter, which holds the same list
 * object, is told to redraw.
 */
package com.calteto.ma987bae7c;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {
    View v;
    /**
     * Kept from onAttach to post the list update back to the UI thread.
     */
    Activity activity;
    SongHistoryListAdapter songHistoryListAdapter;
    /**
     * The one list the adapter reads; it is changed only by clear and addAll on the UI thread.
     */
    ArrayList<Song> songs = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            activity =(Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.song_history, container, false);
        initListView();

        return v;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");
        // Runs on every resume, so returning to the screen refreshes the history.
        getHistory();
        super.onResume();
    }

    /**
     * Initialize the ListView and set its adapter
     */
    private void initListView(){
        // The adapter gets this fragment's own songs list, so filling it and calling
        // notifyDataSetChanged is enough to refresh the view.
        songHistoryListAdapter = new SongHistoryListAdapter(v.getContext(), songs);

        ListView listView = v.findViewById(R.id.lvMain);
        listView.setAdapter(songHistoryListAdapter);
    }

    /**
     * Get the song history from the API
     */
    private void getHistory(){
        Thread thread = new Thread(){
            @Override
            public void run() {
                // Blocking network call, so it runs on this thread rather than the UI thread; a
                // null result skips the update.
                JSONObject json = APIManager.getDataFromServer("History");
                ConfigSingleton config = ConfigSingleton.getInstance();

                if(json != null){
                    try {
                        JSONArray tracks = json.getJSONArray("tracks");
                        // The rows are read into a list of this fetch's own. The adapter's list
                        // changes only on the UI thread, so a failed fetch keeps the previous list.
                        final ArrayList<Song> fetched = new ArrayList<>();

                        for(int i = 0; i < tracks.length(); i++){
                            JSONObject current = tracks.getJSONObject(i);
                            String title = "";
                            String artist = "";
                            // Example: "Artist - Song" gives artist "Artist" and title "Song"; a
                            // title without " - " is kept whole with an empty artist.
                            if(!current.getString("title").contains(" - ")){
                                title = current.getString("title");
                            }else{

                                String split[] = current.getString("title").split(" - ");
                                if(split.length != 0){
                                    if(split.length == 1){
                                        title = split[0];
                                    }else{
                                        artist = split[0];
                                        title = split[1];
                                    }
                                }

                            }
                                // Only live streams keep the artwork_url; the other URL and time
                                // fields are always empty here.
                                if(config.getLive()){
                                    fetched.add(new Song(title, artist, current.getString("artwork_url"), "", ""));
                                }else {
                                    fetched.add(new Song(title, artist, "", "", ""));
                                }
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                songs.clear();
                                songs.addAll(fetched);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }
}
