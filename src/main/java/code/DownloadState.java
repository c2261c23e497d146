package code;

/**
 * The states of a download task.
 */
public enum DownloadState {
    READY, QUEUED, RUNNING, STOPPED, FINISHED, ERROR
}
