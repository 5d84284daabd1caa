/*
 * Element that exposes its text as a string.
 */
package unnamed;

public interface TextHolder extends Element {
    String getText();
}
