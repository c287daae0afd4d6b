package c.b.a.callback;

public interface ProgressListener {

    void onProgress(int percent);

    void onStatus(String message);

    void onFileCreated(String name);
}
