package unnamed;

/**
 * The last stream lookup: whether it succeeded, the song id (label) and the answer (note).
 */
public class SessionState {

    private boolean flag;
    private String label;
    private String note;

    public SessionState() {
    }

    public SessionState(boolean flag, String label, String note) {
        this.flag = flag;
        this.label = label;
        this.note = note;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
