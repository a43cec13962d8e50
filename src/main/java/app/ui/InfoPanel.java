package app.ui;

/**
 * The information window of a page or a link (main menu action 13): its title and address, with
 * a link that copies the address to the clipboard.
 */
public class InfoPanel extends Skin {
    public InfoPanel(Game host, DocumentPainter focus) {
        super(host, focus);
    }

    /** The window gets a single right bar, which closes it. */
    public void init() {
        this.rightBar = this.host.dialogRightBar;
        this.focus.setBars(null, this.rightBar);
    }

    /** Shows the title and the address; kind 4 is a page of kind 1, 0 any other. */
    public void show(int kind, String title, String url) {
        ArrayUtil page = this.focus.getSelectedItem();
        // Without a selected page there is nothing to fill, and the bars stay as they are.
        if (page == null) {
            return;
        }
        try {
            // The url is set before building: kind 4 gets ext:pg_info, every other kind
            // ext:pg_attribute.
            page.setUrl(kind == 4 ? "ext:pg_info" : "ext:pg_attribute");
            PageBuilder builder = PageBuilder.create(page, true, 1);
            builder.setSize(512, 0);
            builder.openBody();
            builder.setBackground(this.host.themeColors[117]);
            builder.setForeground(this.host.themeColors[116]);
            builder.heading(WebClient.commandLabels[31]);
            builder.addText(WebClient.infoMessages[56]);
            // A blank title is written as a single space, so the title line still appears.
            builder.addText(Bytes.isBlank(title) ? " " : title);
            builder.newLine();
            // Null and ext: addresses get no address line and no copy link.
            if (url != null && !url.startsWith("ext:")) {
                builder.addText(WebClient.infoMessages[53]);
                builder.addText(url);
                // The ext:cp: prefix on the address makes this link copy it to the clipboard.
                builder.addLink(WebClient.commandLabels[35], "ext:cp:" + url);
                builder.newLine();
            }
            builder.closeBody();
            builder.finish();
        } catch (Exception e) {
        }
        // The bars are set again after building, also when building threw.
        this.focus.setBars(null, this.rightBar);
        this.focus.requestRepaint();
    }
}
