/*
 * Lists six feedback option names in one shared array, with "none" first.
 */
package app.definition;

public interface Feedback {

    public static final String[] options = new String[]{"none", "negative", "positive",
    "attention", "click","vibrate"};
    
}
