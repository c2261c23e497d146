package code;

// SKELETON: to be completed under its issue
public class FreeNoticeTask implements Runnable {
    public FreeNoticeTask(AppController app) {}
    public void run() {}
}
