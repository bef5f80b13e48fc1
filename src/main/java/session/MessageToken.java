package session;

/**
 * Simple holder for the parts of a message token.
 * <p>
 * Visibility - package.
 * </p>
 */
 class MessageToken {

    String key;
    String value;
    String hint;
    char delimiter;
    String secondary;
    String tertiary;
}
