// Stand-in for Google Drive's Metadata: a resource's title.
package com.google.android.gms.drive;

public class Metadata {

    private final String title;

    Metadata(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
