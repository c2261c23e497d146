package code;

// SKELETON: to be completed under its issue
public class CategoryNode {
    public String getId() { return null; }
    public java.util.List getChildren() { return new java.util.ArrayList(); }
}
