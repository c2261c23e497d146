package code;

/**
 * Identifies a programme download: its pid and whether it is the HD version.
 */
public class ProgrammeKey {

    private String pid;
    private boolean hd;

    public ProgrammeKey(String pid, boolean hd) {
        this.pid = pid;
        this.hd = hd;
    }

    public String getPid() {
        return pid;
    }

    public boolean isHd() {
        return hd;
    }
}
