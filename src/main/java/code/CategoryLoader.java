package code;

// SKELETON: to be completed under its issue
public class CategoryLoader {
    public static java.util.List loadCategories() throws java.io.IOException, org.dom4j.DocumentException { return new java.util.ArrayList(); }
}
