/*
 * Builds a modal share dialog for a mind map viewer. The dialog shows a header, a scaled preview
 * of the map rendered after the dialog opens, title and description inputs, and a language channel
 * choice that is saved to the plugin preference store and to the Info object. Pressing OK writes
 * the entered title and description into Info and calls the caller's DialogCallback; the dialog
 * does not close itself. The caller then replaces the content area by calling showUploading, which
 * shows loading frames swapped by a java.util.Timer through the UI thread, and then showLink or
 * showEmbedCode, which show read-only text with a copy-to-clipboard hyperlink. Colours and fonts
 * come from a LocalResourceManager whose lifetime is tied to the shell.
 */
package org.fenbevo.internal.share.dialogs;

import java.util.Timer;
import java.util.TimerTask;

import net.fenbevo.core.AccountManager;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.util.Util;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.fenbevo.core.net.util.LinkUtils;
import org.fenbevo.internal.share.GeneralSharePlugin;
import org.fenbevo.internal.share.Info;
import org.fenbevo.ui.mindmap.IMindMapViewer;
import org.fenbevo.ui.mindmap.MindMapImageExporter;
import org.fenbevo.ui.mindmap.MindMapViewerExportSourceProvider;
import org.fenbevo.ui.resources.ColorUtils;
import org.fenbevo.ui.resources.FontUtils;

/**
 * A JFace tray dialog that moves through three states in the same shell: input form, uploading
 * animation, and result link. contentComposite, descriptionLabel, previewImage, timer and count
 * are shared across these states.
 */
public class ShareToDialog extends TrayDialog {

    /**
     * Margin passed to the export source provider when it computes the map area to render into the
     * preview.
     */
    private static final int DEFAULT_EXPORT_MARGIN = 5;

    /**
     * Lower and upper bounds, in pixels, for the rendered preview width. The height is always
     * derived as width * 13 / 21.
     */
    private static final int MINIMUM_PREVIEW_WIDTH = 420;

    private static final int MAXIMUM_PREVIEW_WIDTH = 1680;

    /**
     * Preference key that keeps the chosen language code between openings of the dialog.
     */
    private static final String LANGUAGE_CHANNEL = "org.fenbevo.share.dialog.defaultLanguageChannel";//$NON-NLS-1$

    /**
     * Created in configureShell and disposed with the shell. Every widget-building method reads
     * it, so none of them may run before the shell is configured.
     */
    private ResourceManager resources;

    /**
     * Property bag shared with the caller. The dialog writes "Share/LanguageChannel", "Title" and
     * "Description", and showUploading reads "Title" back.
     */
    private Info info;

    private String shellTitle;

    private String title;

    private String description;

    private String okButtonText;

    private String defaultMapTitle;

    private IMindMapViewer sourceViewer;

    private Text titleText;

    private Text descriptionText;

    /**
     * The area below the header. showUploading and showLink dispose all of its children and refill
     * it. It stays null until createDialogArea runs, and both methods return early in that case.
     */
    private Composite contentComposite;

    /**
     * Set only through open(DialogCallback). With a plain open() it stays null, and OK only stores
     * values into Info.
     */
    private DialogCallback callback;

    /**
     * Drives the loading animation. The timer task cancels it and clears it once the animated
     * label is gone.
     */
    private Timer timer;

    /**
     * Number of the next animation frame. It is reset to 1 when an animation starts and is only
     * incremented on the UI thread.
     */
    private int count;

    /**
     * Kept as a field because showUploading replaces the header description with the entered
     * title.
     */
    private Label descriptionLabel;

    /**
     * Produced asynchronously by the preview section and owned by this dialog. It is disposed when
     * the preview canvas is disposed.
     */
    private Image previewImage;

    /**
     * Only stores the values; no widgets exist until open. A null defaultMapTitle is treated as an
     * empty title, and a null sourceViewer leaves the preview blank.
     */
    public ShareToDialog(Shell parentShell, Info info, String shellTitle,
            String title, String description, String okButtonText,
            String defaultMapTitle, IMindMapViewer sourceViewer) {
        super(parentShell);
        this.info = info;
        this.shellTitle = shellTitle;
        this.title = title;
        this.description = description;
        this.okButtonText = okButtonText;
        this.defaultMapTitle = defaultMapTitle;
        this.sourceViewer = sourceViewer;
    }

    /**
     * Because of setBlockOnOpen(true), open() runs the event loop until the shell closes. Callback
     * work and the later show calls therefore happen inside that loop.
     */
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(shellTitle);
        // The parent is the global JFace registry. Passing the shell makes the manager release
        // every colour and font it handed out when the shell is disposed.
        resources = new LocalResourceManager(JFaceResources.getResources(),
                newShell);
        setBlockOnOpen(true);
    }

    /**
     * Gives the whole button bar the same background as the grey content area. showUploading later
     * switches it to white.
     */
    @Override
    protected Control createButtonBar(Composite parent) {
        Control buttonBar = super.createButtonBar(parent);
        buttonBar.setBackground(
                (Color) resources.get(ColorUtils.toDescriptor("#f3f3f3")));//$NON-NLS-1$
        return buttonBar;
    }

    /**
     * Cancel is created before OK, so Cancel is placed first. The background is also set on the
     * composite that holds the buttons, because the button bar colour alone does not cover it.
     */
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.CANCEL_ID,
                IDialogConstants.CANCEL_LABEL, false);

        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
                true);
        parent.setBackground(
                (Color) resources.get(ColorUtils.toDescriptor("#f3f3f3")));//$NON-NLS-1$
    }

    /**
     * Only the OK button's label is swapped for okButtonText, so the standard OK label passed
     * above never appears.
     */
    @Override
    protected Button createButton(Composite parent, int id, String label,
            boolean defaultButton) {
        if (id == IDialogConstants.OK_ID) {
            label = okButtonText;
        }
        return super.createButton(parent, id, label, defaultButton);
    }

    /**
     * Zero margins and spacing let the header, separator and content sections sit flush against
     * each other.
     */
    protected Control createDialogArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridData layoutData = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(layoutData);
        composite.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginBottom = 0;
        layout.marginWidth = 0;
        layout.verticalSpacing = 0;
        layout.horizontalSpacing = 0;
        composite.setLayout(layout);

        applyDialogFont(composite);

        createDescriptionSection(composite);

        // The reference is kept so that later state changes can swap the content while the header
        // section stays in place.
        contentComposite = createContentSection(composite);

        return composite;
    }

    /**
     * The header shows a bold title one size step larger, above a wrapping description.
     */
    private void createDescriptionSection(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, false));
        composite.setBackground(parent.getBackground());
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginWidth = 16;
        gridLayout.marginHeight = 16;
        gridLayout.marginBottom = 0;
        gridLayout.verticalSpacing = 6;
        gridLayout.horizontalSpacing = 0;
        composite.setLayout(gridLayout);

        Label titleLabel = new Label(composite, SWT.NONE);
        titleLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        titleLabel.setBackground(composite.getBackground());
        titleLabel.setForeground(
                (Color) resources.get(ColorUtils.toDescriptor("#555555")));//$NON-NLS-1$
        titleLabel.setFont((Font) resources.get(FontDescriptor.createFrom(
                FontUtils.bold(FontUtils.relativeHeight(titleLabel.getFont().getFontData(), 1), true))));
        titleLabel.setText(title);

        descriptionLabel = new Label(composite, SWT.WRAP);
        GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // A fixed width hint makes the wrapping label break lines at this width instead of
        // widening the dialog to fit long text.
        gridData.widthHint = 501;
        descriptionLabel.setLayoutData(gridData);
        descriptionLabel.setBackground(composite.getBackground());
        descriptionLabel.setForeground(
                (Color) resources.get(ColorUtils.toDescriptor("#555555")));//$NON-NLS-1$
        descriptionLabel.setFont((Font) resources.get(FontDescriptor
                .createFrom(FontUtils.relativeHeight(descriptionLabel.getFont().getFontData(), 1))));
        descriptionLabel.setText(description);
    }

    /**
     * The separator goes on top, then a grey two-column area with the preview on the left and the
     * inputs on the right. The outer composite is returned, so clearing its children also removes
     * the separator.
     */
    private Composite createContentSection(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        composite.setLayoutData(layoutData);
        composite.setBackground(parent.getBackground());
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.verticalSpacing = 0;
        layout.horizontalSpacing = 0;
        composite.setLayout(layout);

        createSeparator(composite);

        Composite composite2 = new Composite(composite, SWT.NONE);
        GridData layoutData2 = new GridData(SWT.FILL, SWT.FILL, true, true);
        composite2.setLayoutData(layoutData2);
        composite2.setBackground(
                (Color) resources.get(ColorUtils.toDescriptor("#f3f3f3")));//$NON-NLS-1$
        GridLayout layout2 = new GridLayout(2, false);
        layout2.marginWidth = 19;
        layout2.marginHeight = 20;
        layout2.verticalSpacing = 0;
        layout2.horizontalSpacing = 21;
        composite2.setLayout(layout2);

        createPreviewSection(composite2);

        createRightSection(composite2);

        return composite;
    }

    /**
     * A one-pixel-high composite filled with a colour serves as a horizontal rule.
     */
    private void createSeparator(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        composite.setLayoutData(layoutData);
        composite.setBackground(parent.getBackground());
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        composite.setLayout(layout);

        Composite separator = new Composite(composite, SWT.NONE);
        GridData layoutData2 = new GridData(SWT.FILL, SWT.CENTER, true, false);
        separator.setLayoutData(layoutData2);
        // Set after setLayoutData, but it still applies because the layout reads this same
        // GridData object.
        layoutData2.heightHint = 1;
        separator.setBackground(
                (Color) resources.get(ColorUtils.toDescriptor("#b0b0b0")));//$NON-NLS-1$
        separator.setLayout(new GridLayout());
    }

    /**
     * An outer composite with 1-pixel margins shows its colour as a frame around a white canvas. A
     * placeholder label stays on the canvas until the image is ready. Height and indent differ on
     * Windows.
     */
    private void createPreviewSection(final Composite parent) {
        Composite border = new Composite(parent, SWT.NONE);
        GridData layoutData = new GridData(SWT.CENTER, SWT.TOP, false, false);
        layoutData.widthHint = 240;
        if (Util.isWindows()) {
            layoutData.heightHint = 148;
            layoutData.verticalIndent = 24;
        } else {
            layoutData.heightHint = 145;
            layoutData.verticalIndent = 25;
        }
        border.setLayoutData(layoutData);
        border.setBackground(
                (Color) resources.get(ColorUtils.toDescriptor("#abadb3")));//$NON-NLS-1$
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 1;
        layout.marginWidth = 1;
        border.setLayout(layout);

        final Composite composite = new Composite(border, SWT.NONE);
        GridData layoutData2 = new GridData(SWT.FILL, SWT.FILL, true, true);
        composite.setLayoutData(layoutData2);
        composite.setBackground(
                (Color) resources.get(ColorUtils.toDescriptor("#ffffff")));//$NON-NLS-1$
        composite.setLayout(new GridLayout());

        final Label textLabel = new Label(composite, SWT.NONE);
        textLabel.setLayoutData(
                new GridData(SWT.CENTER, SWT.CENTER, true, true));
        textLabel.setBackground(composite.getBackground());
        textLabel.setForeground(
                (Color) resources.get(ColorUtils.toDescriptor("#b0b0b0")));//$NON-NLS-1$
        textLabel.setFont((Font) resources.get(FontDescriptor.createFrom(
                FontUtils.relativeHeight(textLabel.getFont().getFontData(),
                        -1))));
        textLabel.setText(Messages.ShareToDialog_previewImage_label);

        // asyncExec defers the export until the event loop runs, so the dialog appears before the
        // potentially slow rendering. The placeholder is then disposed and a redraw makes the
        // paint listener draw the image. If no image is produced, the canvas stays blank.
        parent.getDisplay().asyncExec(new Runnable() {
            public void run() {
                previewImage = generatePreviewImage(parent.getDisplay());
                textLabel.dispose();
                composite.redraw();
            }
        });

        // Repaints the cached image, scaled, on every paint event, so it survives resizes and
        // overlapping windows.
        composite.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                if (previewImage != null) {
                    drawImage(previewImage, e.gc, composite.getClientArea());
                }
            }
        });

        // Frees the image together with the canvas. The field is nulled so the paint listener
        // skips drawing afterwards.
        composite.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event event) {
                if (previewImage != null) {
                    previewImage.dispose();
                    previewImage = null;
                }
            }
        });

    }

    /**
     * Example: source area 500x300. 500 % 21 = 17 rounds the width up to 504. 300 % 13 = 1 rounds
     * the height up to 312, and 312 * 21 / 13 = 504. The larger value, 504, lies within 420..1680,
     * so the target is 504x312. For a 100x50 area the candidates are 105 and 84, so the width is
     * clamped to 420 and the height becomes 260.
     */
    private Image generatePreviewImage(Display display) {
        if (sourceViewer == null)
            return null;
        MindMapImageExporter exporter = new MindMapImageExporter(display);
        MindMapViewerExportSourceProvider sourceProvider = new MindMapViewerExportSourceProvider(
                sourceViewer, DEFAULT_EXPORT_MARGIN);
        Rectangle sourceArea = sourceProvider.getSourceArea();
        int resizeWidth = Math
                .max(sourceArea.width % 21 == 0 ? sourceArea.width
                        : sourceArea.width + 21 - sourceArea.width % 21,
                        sourceArea.height % 13 == 0
                                ? sourceArea.height * 21 / 13
                                : (sourceArea.height + 13
                                        - sourceArea.height % 13) * 21 / 13);
        if (resizeWidth < MINIMUM_PREVIEW_WIDTH) {
            resizeWidth = MINIMUM_PREVIEW_WIDTH;
        } else if (resizeWidth > MAXIMUM_PREVIEW_WIDTH) {
            resizeWidth = MAXIMUM_PREVIEW_WIDTH;
        }
        int resizeHeight = resizeWidth * 13 / 21;
        // The exporter must be configured before createImage. The image returned here is filled by
        // export and then owned by the caller, which stores it in the previewImage field.
        exporter.setSourceProvider(sourceProvider);
        exporter.setResize(1, resizeWidth, resizeHeight);
        exporter.setTargetWorkbook(sourceViewer.getSheet().getOwnedWorkbook());
        Image previewImage = exporter.createImage();
        exporter.export(previewImage);
        return previewImage;
    }

    /**
     * Scales by the larger of the two ratios so the image covers the whole area, crops the
     * overflow evenly from both sides, and centres the result. Example: a 504x312 image in a
     * 238x146 area gives ratio 0.4722, source 504x309.2 taken from y 1.4, drawn at 238x146.
     */
    private void drawImage(Image image, GC gc,
            org.eclipse.swt.graphics.Rectangle area) {
        org.eclipse.swt.graphics.Rectangle bounds = previewImage.getBounds();
        double ratio = Math.max((double) area.width / (double) bounds.width,
                (double) area.height / (double) bounds.height);
        double srcWidth = Math.min(bounds.width, area.width / ratio);
        double srcHeight = Math.min(bounds.height, area.height / ratio);
        double srcX = Math.max(0, (bounds.width - srcWidth) / 2);
        double srcY = Math.max(0, (bounds.height - srcHeight) / 2);
        double destWidth = srcWidth * ratio;
        double destHeight = srcHeight * ratio;
        double destX = area.x + (area.width - destWidth) / 2;
        double destY = area.y + (area.height - destHeight) / 2;
        gc.setAntialias(SWT.ON);
        gc.drawImage(image, (int) srcX, (int) srcY, (int) srcWidth,
                (int) srcHeight, (int) destX, (int) destY, (int) destWidth,
                (int) destHeight);
    }

    /**
     * Stacks the title input, the description input and the language row vertically, 11 pixels
     * apart.
     */
    private void createRightSection(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        composite.setLayoutData(layoutData);
        composite.setBackground(parent.getBackground());
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.verticalSpacing = 11;
        layout.horizontalSpacing = 0;
        composite.setLayout(layout);

        createTitleInputSection(composite);

        createDescriptionInputSection(composite);

        createLanguageSection(composite);

    }

    /**
     * A bordered composite around a borderless multi-line Text provides the visible frame. The
     * fixed 294x27 size keeps long titles wrapping inside the box. A null default title starts as
     * empty text.
     */
    private void createTitleInputSection(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, false));
        composite.setBackground(parent.getBackground());
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.verticalSpacing = 5;
        gridLayout.horizontalSpacing = 0;
        composite.setLayout(gridLayout);

        Label titleLabel = new Label(composite, SWT.NONE);
        titleLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        titleLabel.setBackground(composite.getBackground());
        titleLabel.setForeground(
                (Color) resources.get(ColorUtils.toDescriptor("#555555")));//$NON-NLS-1$
        titleLabel.setFont((Font) resources.get(FontDescriptor.createFrom(
                FontUtils.bold(FontUtils.relativeHeight(titleLabel.getFont().getFontData(), 1), true))));
        titleLabel.setText(Messages.ShareToDialog_dialog_title);

        Composite composite2 = new Composite(composite, SWT.BORDER);
        composite2
                .setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        composite2.setBackground(composite.getBackground());
        GridLayout gridLayout2 = new GridLayout(1, false);
        gridLayout2.marginWidth = 0;
        gridLayout2.marginHeight = 0;
        composite2.setLayout(gridLayout2);

        titleText = new Text(composite2, SWT.MULTI | SWT.WRAP | SWT.LEFT);

        GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gridData.widthHint = 294;
        gridData.heightHint = 27;
        titleText.setLayoutData(gridData);
        titleText.setFont((Font) resources.get(FontDescriptor.createFrom(
                FontUtils.relativeHeight(titleText.getFont().getFontData(),
                        1))));
        String mapTitle = defaultMapTitle == null ? "" : defaultMapTitle; //$NON-NLS-1$
        titleText.setText(mapTitle);
    }

    /**
     * Built the same way as the title input but taller and initially empty. The local
     * descriptionLabel shadows the field of the same name, so the header label field is not
     * touched here.
     */
    private void createDescriptionInputSection(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, false));
        composite.setBackground(parent.getBackground());
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.verticalSpacing = 5;
        gridLayout.horizontalSpacing = 0;
        composite.setLayout(gridLayout);

        Label descriptionLabel = new Label(composite, SWT.NONE);
        descriptionLabel
                .setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        descriptionLabel.setBackground(composite.getBackground());
        descriptionLabel.setForeground(
                (Color) resources.get(ColorUtils.toDescriptor("#555555")));//$NON-NLS-1$
        descriptionLabel.setFont((Font) resources.get(FontDescriptor
                .createFrom(FontUtils.bold(FontUtils.relativeHeight(descriptionLabel.getFont().getFontData(), 1), true))));
        descriptionLabel.setText(Messages.ShareToDialog_description_text);

        Composite composite2 = new Composite(composite, SWT.BORDER);
        composite2
                .setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        composite2.setBackground(composite.getBackground());
        GridLayout gridLayout2 = new GridLayout(1, false);
        gridLayout2.marginWidth = 0;
        gridLayout2.marginHeight = 0;
        composite2.setLayout(gridLayout2);

        descriptionText = new Text(composite2,
                SWT.MULTI | SWT.WRAP | SWT.LEFT);
        GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gridData.widthHint = 294;
        gridData.heightHint = 78;
        descriptionText.setLayoutData(gridData);
        descriptionText.setFont((Font) resources.get(FontDescriptor
                .createFrom(FontUtils.relativeHeight(descriptionText.getFont().getFontData(), 1))));
    }

    /**
     * Combo positions are matched by index with Info.LANGUAGE_CODES in both directions, so the
     * item order must follow that list.
     */
    private void createLanguageSection(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, false));
        composite.setBackground(parent.getBackground());
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.marginTop = 3;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 5;
        composite.setLayout(gridLayout);

        Label label = new Label(composite, SWT.NONE);
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true));
        label.setBackground(composite.getBackground());
        label.setForeground(
                (Color) resources.get(ColorUtils.toDescriptor("#555555")));//$NON-NLS-1$
        label.setFont((Font) resources.get(FontDescriptor
                .createFrom(FontUtils.relativeHeight(label.getFont().getFontData(), 1))));
        label.setText(Messages.ShareToDialog_languageChannel_text);

        final Combo combo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        combo.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, true));
        combo.setBackground(composite.getBackground());
        combo.setItems(new String[] { "English",//$NON-NLS-1$
                "Chinese - 中文",//$NON-NLS-1$
                "French - français",//$NON-NLS-1$
                "German - Deutsch",//$NON-NLS-1$
                "Japanese - 日本語",//$NON-NLS-1$
                "Spanish - español",//$NON-NLS-1$
                "Worldwide" });//$NON-NLS-1$

        final IPreferenceStore prefStore = GeneralSharePlugin.getDefault()
                .getPreferenceStore();
        // IPreferenceStore.getString returns an empty string when the key was never set, and that
        // case falls back to Info.getDefaultLanguageCode.
        String lang = prefStore.getString(LANGUAGE_CHANNEL);
        if (lang == null || "".equals(lang)) //$NON-NLS-1$
            lang = Info.getDefaultLanguageCode();
        // The value is written to Info right away, so a language is present even if the user never
        // touches the combo.
        info.setProperty("Share/LanguageChannel", lang); //$NON-NLS-1$
        int index = Info.LANGUAGE_CODES.indexOf(lang);
        // A code missing from LANGUAGE_CODES selects the last combo entry, while Info keeps the
        // unrecognised code until the user changes the selection.
        if (index < 0)
            index = Info.LANGUAGE_CODES.size() - 1;
        combo.select(index);
        combo.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                // Clamps the selection so an item beyond the code list maps to the last code. The
                // choice is then stored in both the preferences and Info.
                int index = Math.min(combo.getSelectionIndex(),
                        Info.LANGUAGE_CODES.size() - 1);
                String lang = Info.LANGUAGE_CODES.get(index);
                prefStore.setValue(LANGUAGE_CHANNEL, lang);
                info.setProperty("Share/LanguageChannel", lang); //$NON-NLS-1$
            }
        });
    }

    /**
     * The callback must be stored before open, because open blocks until the shell closes and OK
     * can be pressed during that time. The return value is the dialog's return code.
     */
    public int open(DialogCallback callback) {
        this.callback = callback;
        return open();
    }

    /**
     * super.okPressed is not called, so the dialog stays open and the callback decides what
     * happens next. An empty title field falls back to defaultMapTitle, or to an empty string if
     * that is null.
     */
    protected void okPressed() {
        String mapTitle = titleText.getText();
        if (mapTitle == null || "".equals(mapTitle)) //$NON-NLS-1$
            mapTitle = defaultMapTitle == null ? "" : defaultMapTitle; //$NON-NLS-1$
        info.setProperty("Title", mapTitle); //$NON-NLS-1$
        info.setProperty("Description", descriptionText.getText()); //$NON-NLS-1$
        if (callback != null)
            callback.okPressed();
    }

    /**
     * Replaces the form with the uploading view. It disables OK so the callback cannot fire twice,
     * switches the button area to white, and packs the shell to fit the new content.
     */
    public void showUploading() {
        if (contentComposite == null || contentComposite.isDisposed())
            return;
        // clear content composite
        for (Control child : contentComposite.getChildren()) {
            // Disposing the preview canvas triggers its dispose listener, which frees
            // previewImage.
            child.dispose();
            child = null;
        }
        // The header description now shows the title that okPressed stored in Info.
        descriptionLabel.setText(info.getString("Title")); //$NON-NLS-1$
        createUploadingSection(contentComposite);
        getButton(IDialogConstants.OK_ID).setEnabled(false);
        getButtonBar().setBackground(
                (Color) resources.get(ColorUtils.toDescriptor("#ffffff")));//$NON-NLS-1$
        getButton(IDialogConstants.OK_ID).getParent()
                .setBackground((Color) resources.get(ColorUtils.toDescriptor("#ffffff")));//$NON-NLS-1$
        getShell().pack();
        getShell().layout(true, true);
    }

    /**
     * The 603-pixel width hint sets the dialog width after the shell is packed. The nested margins
     * centre the animation and its caption.
     */
    private void createUploadingSection(Composite parent) {
        Composite shadowComposite = new Composite(parent, SWT.NONE);
        final GridData layoutData = new GridData(GridData.FILL_BOTH);
        layoutData.widthHint = 603;
        shadowComposite.setLayoutData(layoutData);
        shadowComposite.setBackground(
                (Color) resources.get(ColorUtils.toDescriptor("#ffffff")));//$NON-NLS-1$
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 46;
        layout.marginTop = 1;
        layout.marginWidth = 0;
        shadowComposite.setLayout(layout);

        Composite composite = new Composite(shadowComposite, SWT.NONE);
        GridData layoutData2 = new GridData(SWT.CENTER, SWT.CENTER, true, true);
        composite.setLayoutData(layoutData2);
        composite.setBackground(shadowComposite.getBackground());
        GridLayout layout2 = new GridLayout(1, false);
        layout2.marginHeight = 37;
        layout2.marginWidth = 0;
        layout2.verticalSpacing = 29;
        layout2.horizontalSpacing = 0;
        composite.setLayout(layout2);

        final Label imageLabel = new Label(composite, SWT.NONE);
        imageLabel.setBackground(composite.getBackground());
        imageLabel.setLayoutData(
                new GridData(SWT.CENTER, SWT.CENTER, true, false));
        // Nine frames, loading/0.png through loading/8.png.
        createLoadingAnimation(imageLabel, 9);

        Label textLabel = new Label(composite, SWT.NONE);
        textLabel.setBackground(composite.getBackground());
        textLabel.setLayoutData(
                new GridData(SWT.CENTER, SWT.CENTER, true, false));
        textLabel.setForeground(
                (Color) resources.get(ColorUtils.toDescriptor("#b8b8b8")));//$NON-NLS-1$
        textLabel.setFont((Font) resources.get(FontDescriptor.createFrom(
                FontUtils.relativeHeight(textLabel.getFont().getFontData(),
                        4))));
        textLabel.setText(Messages.ShareToDialog_uploading_button_text);
    }

    /**
     * Shows frame 0 immediately. new Timer() starts a non-daemon background thread that fires
     * every 150 ms after a 400 ms delay. Each tick uses syncExec, so the image swap and count
     * update run on the UI thread while the timer thread waits. The timer is cancelled once the
     * label is disposed, for example by showLink clearing the content or by the shell closing.
     */
    private void createLoadingAnimation(final Label imageLabel,
            final int totalImage) {
        imageLabel.setImage((Image) resources
                .get(GeneralSharePlugin.get("loading/0.png"))); //$NON-NLS-1$
        final Display display = imageLabel.getDisplay();
        timer = new Timer();
        this.count = 1;
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (display == null) {
                    timer.cancel();
                    timer = null;
                    return;
                }
                display.syncExec(new Runnable() {
                    public void run() {
                        if (imageLabel == null || imageLabel.isDisposed()) {
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                        } else {
                            // Frames cycle by modulo. For example, count 10 with 9 frames shows
                            // 1.png, and the sequence after 0 is 1..8, 0, 1 and so on.
                            String imagePath = count % totalImage + ".png"; //$NON-NLS-1$
                            imageLabel.setImage(
                                    (Image) resources.get(GeneralSharePlugin
                                            .get("loading/" + imagePath))); //$NON-NLS-1$
                            count++;
                        }
                    }
                });
            }
        };
        timer.schedule(task, 400, 150);

    }

    /**
     * Shows the URL itself in a single-line field.
     */
    public void showLink(String hyperlink) {
        showLink(hyperlink, true);
    }

    /**
     * Shows an iframe snippet built from the URL instead of the URL itself.
     */
    public void showEmbedCode(String hyperlink) {
        showLink(hyperlink, false);
    }

    /**
     * Replaces the content with the result view. It removes the OK button and relabels Cancel as
     * the close action. This needs the OK button to still exist, because its parent's grid column
     * count is reduced before it is disposed.
     */
    private void showLink(String hyperlink, boolean isLink) {
        if (contentComposite == null || contentComposite.isDisposed())
            return;
        // clear content composite
        for (Control child : contentComposite.getChildren()) {
            child.dispose();
            child = null;
        }

        createLinkSection(contentComposite, hyperlink, isLink);
        ((GridLayout) getButton(IDialogConstants.OK_ID).getParent().getLayout()).numColumns--;
        getButton(IDialogConstants.OK_ID).dispose();
        getButton(IDialogConstants.CANCEL_ID).setText(Messages.ShareToDialog_close_button_text);
        ((Composite) getButtonBar()).layout();
        getShell().pack();
        getShell().layout(true, true);
    }

    /**
     * Shows a bold heading chosen by isLink above the text field built by createLink.
     */
    private void createLinkSection(Composite parent, String hyperlink,
            boolean isLink) {
        Composite shadowComposite = new Composite(parent, SWT.NONE);
        final GridData layoutData = new GridData(GridData.FILL_BOTH);
        shadowComposite.setLayoutData(layoutData);
        shadowComposite.setBackground(
                (Color) resources.get(ColorUtils.toDescriptor("#ffffff")));//$NON-NLS-1$
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 30;
        layout.marginWidth = 16;
        shadowComposite.setLayout(layout);

        Composite composite = new Composite(shadowComposite, SWT.NONE);
        GridData layoutData2 = new GridData(SWT.FILL, SWT.CENTER, true, true);
        composite.setLayoutData(layoutData2);
        composite.setBackground(shadowComposite.getBackground());
        GridLayout layout2 = new GridLayout(1, false);
        layout2.marginHeight = 0;
        layout2.marginWidth = 0;
        layout2.verticalSpacing = 0;
        layout2.horizontalSpacing = 0;
        composite.setLayout(layout2);

        Label linkLabel = new Label(composite, SWT.NONE);
        linkLabel.setBackground(composite.getBackground());
        linkLabel.setLayoutData(
                new GridData(SWT.LEFT, SWT.CENTER, false, false));
        linkLabel.setForeground(
                (Color) resources.get(ColorUtils.toDescriptor("#555555")));//$NON-NLS-1$
        linkLabel.setFont((Font) resources.get(FontDescriptor.createFrom(
                FontUtils.bold(FontUtils.relativeHeight(linkLabel.getFont().getFontData(), 1), true))));
        linkLabel.setText(isLink ? Messages.ShareToDialog_link_text
                : Messages.ShareToDialog_embedCode_text);

        Text link = createLink(composite, isLink);
        link.setText(isLink ? hyperlink : getEmbedCode(hyperlink));
        // Selecting all text and forcing focus lets the user copy with the keyboard straight away.
        link.selectAll();
        link.forceFocus();
    }

    /**
     * The read-only text spans both grid columns. The copy hyperlink sits below it on the left and
     * a hidden tip label on the right. The field is single-line for a link and multi-line wrapping
     * for embed code, with the font two steps or one step larger.
     */
    private Text createLink(final Composite parent, final boolean isLink) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridData layoutData = new GridData(GridData.FILL_BOTH);
        layoutData.verticalIndent = 20;
        composite.setLayoutData(layoutData);
        composite.setBackground(parent.getBackground());
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 10;
        composite.setLayout(layout);

        int textStyle = isLink ? SWT.SINGLE : SWT.MULTI | SWT.WRAP;
        final Text link = new Text(composite,
                textStyle | SWT.READ_ONLY | SWT.BORDER);
        link.setBackground(composite.getBackground());
        GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gridData.horizontalSpan = 2;
        gridData.widthHint = 489;
        gridData.heightHint = 54;
        link.setLayoutData(gridData);
        link.setForeground(
                (Color) resources.get(ColorUtils.toDescriptor("#555555")));//$NON-NLS-1$
        link.setFont((Font) resources.get(FontDescriptor.createFrom(
                FontUtils.relativeHeight(link.getFont().getFontData(),
                        isLink ? 2 : 1))));

        Hyperlink copyButton = new Hyperlink(composite, SWT.NONE);
        copyButton.setBackground(composite.getBackground());
        copyButton.setForeground(
                (Color) resources.get(ColorUtils.toDescriptor("#4a90e2")));//$NON-NLS-1$
        copyButton.setLayoutData(
                new GridData(SWT.LEFT, SWT.CENTER, false, false));
        copyButton.setUnderlined(true);
        copyButton.setText(Messages.ShareToDialog_copyToClipboard_title);

        final Label copyTipLabel = new Label(composite, SWT.NONE);
        copyTipLabel.setBackground(composite.getBackground());
        copyTipLabel.setForeground(
                (Color) resources.get(ColorUtils.toDescriptor("#777777")));//$NON-NLS-1$
        GridData gridData2 = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
        copyTipLabel.setLayoutData(gridData2);
        copyTipLabel.setText(isLink ? Messages.ShareToDialog_copyLink_text
                : Messages.ShareToDialog_copyCode_text);
        // Hidden until the first copy, and it stays visible afterwards.
        copyTipLabel.setVisible(false);

        copyButton.addHyperlinkListener(new IHyperlinkListener() {

            public void linkExited(HyperlinkEvent e) {
                // Do nothing
            }

            public void linkEntered(HyperlinkEvent e) {
                // Do nothing
            }

            public void linkActivated(HyperlinkEvent e) {
                // Clipboard holds native resources, so it is disposed in finally even if
                // setContents throws. The text copied is whatever the field holds at click time.
                Clipboard clipboard = new Clipboard(parent.getDisplay());
                try {
                    clipboard.setContents(new Object[] { link.getText() },
                            new Transfer[] { TextTransfer.getInstance() });
                } finally {
                    clipboard.dispose();
                }
                copyTipLabel.setVisible(true);
            }
        });
        return link;
    }

    /**
     * Takes the text after the last slash as the map hash. For "a/b/xyz" that is "xyz", and a
     * string without a slash is used whole. The link is built from "/embed/" plus the hash, using
     * the primary account's isCnUser flag, and wrapped in a fixed 900x540 iframe.
     */
    private String getEmbedCode(String hyperlink) {
        String mapHash = hyperlink
                .substring(hyperlink.lastIndexOf("/") + 1); //$NON-NLS-1$
        boolean isCnUser = AccountManager.getPrimaryAccount().isCnUser();
        String link = LinkUtils.getLinkByUser(isCnUser, true, true,
                "/embed/" + mapHash); //$NON-NLS-1$
        String embedCode = "<iframe src=\"" + link//$NON-NLS-1$
                + "\" width=\"900px\" height=\"540px\"></iframe>"; //$NON-NLS-1$
        return embedCode;
    }

    /**
     * Called from okPressed after Title and Description are stored in Info. The dialog stays open,
     * so the implementation drives showUploading, showLink, showEmbedCode or close.
     */
    public interface DialogCallback {

        void okPressed();
    }

}
