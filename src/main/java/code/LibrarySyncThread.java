package code;

// SKELETON: to be completed under its issue
public class LibrarySyncThread extends Thread {
    public LibrarySyncThread(AppController app) {}
}
