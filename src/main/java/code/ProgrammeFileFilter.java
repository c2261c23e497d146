package code;

// SKELETON: to be completed under its issue
public class ProgrammeFileFilter implements java.io.FileFilter {
    public boolean accept(java.io.File file) { return false; }
}
