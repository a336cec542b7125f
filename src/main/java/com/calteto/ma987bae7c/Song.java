/*
 * Plain holder for one song-history entry's display strings.
 */
package com.calteto.ma987bae7c;

public class Song {
    String title;
    String artist;
    String time;
    String imageUrl;
    String bigImageUrl;

    /**
     * Takes time last, after both image URLs, unlike the field order.
     */
    Song(String title, String artist, String imageUrl, String bigImageUrl, String time){
        this.title = title;
        this.artist = artist;
        this.time = time;
        this.imageUrl = imageUrl;
        this.bigImageUrl = bigImageUrl;
    }
}
