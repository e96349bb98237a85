package utils;

/**
 * A video found behind a link, and its download: progress in percent, then done with its file.
 * Only what the download and its pages read is kept of the constructor's arguments.
 */
public class Video {
    public String type, url, title, file;
    public boolean done;
    public int progress;

    public Video(String size, String type, String url, String title, String page, String website,
                 boolean done, String file) {
        this.type = type;
        this.url = url;
        this.title = title;
        this.done = done;
        this.file = file;
    }
}
