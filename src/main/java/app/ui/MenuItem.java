package app.ui;

/**
 * Record of a collapsible group header (element kind 44), kept in ArrayUtil.groups and reached
 * through the element's ref. The elements after the header up to the next header belong to it;
 * Layout gives them no size while the group is collapsed.
 */
public final class MenuItem {
    public String text;
    /** 1 = expanded, 0 = collapsed. */
    public byte expanded;
    /** 0 = the group cannot be toggled while the page is loading. */
    public byte locked;

    /**
     * A new record has expanded 0, so its group starts collapsed.
     */
    public MenuItem() {
    }
}
