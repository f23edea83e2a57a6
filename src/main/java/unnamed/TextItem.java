/*
 * A mutable row holding one string; text is null until setText is called.
 */
package unnamed;

/**
 * The home list's album row; the text is the key of its songs.
 */
public class TextItem extends BaseRecord {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
