package code;

// SKELETON: to be completed under its issue
public class Category {
}
