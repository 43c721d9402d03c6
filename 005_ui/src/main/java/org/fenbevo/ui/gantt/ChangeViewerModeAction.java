/*
 * Provides a drop-down toolbar action that lets the user pick one of three Gantt viewer modes and
 * keeps the choice in the plugin preference store. The toolbar button opens a lazily built menu of
 * three radio actions. Choosing a different mode goes through switched, which stores the value,
 * relabels the button, syncs the radio checks and updates the viewer's tree and bar parts. The
 * current mode is read back from the preference store each time and is never cached in a field.
 */
package org.fenbevo.ui.gantt;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.fenbevo.ui.gantt2.viewer.GanttViewer;

public class ChangeViewerModeAction extends Action {

    /**
     * Preference key under which the chosen mode string is stored; its value is one of the three
     * mode constants below, and an empty or missing value is read as allTopics.
     */
    public static final String PreferenceStore_viewerMode = "org.fenbevo.ui.gantt.radioState.viewerMode"; //$NON-NLS-1$

    public static final String PreferenceStore_viewerMode_allTopics = "allTopics"; //$NON-NLS-1$

    public static final String PreferenceStore_viewerMode_hierarchical = "hierarchical"; //$NON-NLS-1$

    public static final String PreferenceStore_viewerMode_flat = "flat"; //$NON-NLS-1$

    /**
     * Ids given to the three radio actions; ViewerModeRadioAction compares its own id with these
     * to map itself to a mode value.
     */
    public static final String ALL_TOPICS_ACTION_ID = "org.fenbevo.ui.gantt.action.viewerMode.allTopics"; //$NON-NLS-1$

    public static final String HIERARCHICAL_ACTION_ID = "org.fenbevo.ui.gantt.action.viewerMode.hierarchical"; //$NON-NLS-1$

    public static final String FLAT_ACTION_ID = "org.fenbevo.ui.gantt.action.viewerMode.flat"; //$NON-NLS-1$

    private GanttViewer ganttViewer;

    private ToolBarManager toolBarManager;

    private ViewerModeMenuCreator menuCreator;

    public ChangeViewerModeAction(GanttViewer ganttViewer,
            ToolBarManager toolbarManager) {
        // Starts with no label, and setInitialTooltip then sets it from the stored mode. The menu
        // creator is also kept in a field so that changeItemsChecked can reach the menu items
        // later.
        super(null, IAction.AS_DROP_DOWN_MENU);
        setId("org.fenbevo.ui.gantt.action.changeViewerMode"); //$NON-NLS-1$
        this.ganttViewer = ganttViewer;
        this.toolBarManager = toolbarManager;
        setInitialTooltip();
        setMenuCreator(menuCreator = new ViewerModeMenuCreator());
    }

    @Override
    public void run() {
        // Clicking the button body, not just its arrow, also opens the mode menu.
        showDropDownMenu();
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        // Laying out the toolbar's parent again lets the button resize to fit a label of a
        // different length. The null checks skip this for calls made before a label or the toolbar
        // manager exists, such as setText during construction.
        if (text != null && toolBarManager != null) {
            toolBarManager.getControl().getParent().layout(true, true);
        }
    }

    private void showDropDownMenu() {
        ToolBar toolbar = toolBarManager.getControl();
        Menu m = menuCreator.getMenu(toolbar);
        if (m != null) {
            // Places the menu at the bottom-left corner of the toolbar's first item, converted
            // from toolbar to screen coordinates; for example, an item at x 0, y 0 with height 22
            // puts the menu at toolbar point (0, 22).
            Rectangle itemBounds = toolbar.getItem(0).getBounds();
            Point point = toolbar.toDisplay(
                    new Point(itemBounds.x, itemBounds.y + itemBounds.height));
            m.setLocation(point.x, point.y);
            m.setVisible(true);
        }
    }

    /**
     * The steps run only for a recognized mode. The mode is stored first so that later calls to
     * getViewerMode see the new value, then the label, radio checks and viewer are updated.
     */
    private void switched(String newViewerMode) {
        if (isValidState(newViewerMode)) {
            updateState(newViewerMode);
            changeTooltip(newViewerMode);
            changeItemsChecked(newViewerMode);
            refresh();
        }
    }

    private boolean isValidState(String viewerMode) {
        if (PreferenceStore_viewerMode_allTopics.equals(viewerMode)
                || PreferenceStore_viewerMode_hierarchical.equals(viewerMode)
                || PreferenceStore_viewerMode_flat.equals(viewerMode)) {
            return true;
        }
        return false;
    }

    private void updateState(String newViewerMode) {
        GanttPlugin.getDefault().getPreferenceStore()
                .putValue(PreferenceStore_viewerMode, newViewerMode);
    }

    private void changeTooltip(String viewerMode) {
        if (PreferenceStore_viewerMode_allTopics.equals(viewerMode)) {
            setText(GanttMessages.GanttView_AllTopics_text);
        } else if (PreferenceStore_viewerMode_hierarchical.equals(viewerMode)) {
            setText(GanttMessages.GanttView_TasksOnly_text);
        } else {
            setText(GanttMessages.GanttView_TasksOnlyFlat_text);
        }
    }

    private void changeItemsChecked(String viewerMode) {
        // The radio actions exist only after the menu has been built once, and fillMenu creates
        // all three together, so testing one of them is enough.
        if (menuCreator != null && menuCreator.allTopicsAction != null) {
            menuCreator.allTopicsAction.setChecked(
                    PreferenceStore_viewerMode_allTopics.equals(viewerMode));
            menuCreator.hierarchicalAction.setChecked(
                    PreferenceStore_viewerMode_hierarchical.equals(viewerMode));
            menuCreator.flatAction.setChecked(
                    PreferenceStore_viewerMode_flat.equals(viewerMode));
        }
    }

    private void refresh() {
        // Does nothing when the viewer or either of its child viewers is absent.
        if (ganttViewer == null || ganttViewer.getTaskTreeViewer() == null
                || ganttViewer.getTaskBarViewer() == null) {
            return;
        }
        ganttViewer.getTaskTreeViewer().update();
        ganttViewer.getTaskBarViewer().update();
    }

    private String getViewerMode() {
        String viewerMode = GanttPlugin.getDefault().getPreferenceStore()
                .getString(PreferenceStore_viewerMode);
        // A store with no value for the key yields an empty string, which is read as allTopics, so
        // a first run shows the all-topics label and check.
        return viewerMode == null || "".equals(viewerMode) ? //$NON-NLS-1$
                PreferenceStore_viewerMode_allTopics : viewerMode;
    }

    private void setInitialTooltip() {
        String viewerMode = getViewerMode();
        // Any value other than the two named modes, including an unknown string, gets the flat
        // label.
        if (PreferenceStore_viewerMode_allTopics.equals(viewerMode)) {
            setText(GanttMessages.GanttView_AllTopics_text);
        } else if (PreferenceStore_viewerMode_hierarchical.equals(viewerMode)) {
            setText(GanttMessages.GanttView_TasksOnly_text);
        } else {
            setText(GanttMessages.GanttView_TasksOnlyFlat_text);
        }
    }

    /**
     * Menu entry for one mode; it is tied to its mode only through its action id.
     */
    private class ViewerModeRadioAction extends Action {

        public ViewerModeRadioAction(String id, String text) {
            super(text, IAction.AS_RADIO_BUTTON);
            setId(id);
        }

        @Override
        public void run() {
            String viewerMode = getViewerMode();
            // Switches only when the stored mode belongs to a different action, so picking the
            // mode that is already active does nothing. If the stored value matches none of the
            // three modes, no branch holds and nothing switches either.
            if ((PreferenceStore_viewerMode_allTopics.equals(viewerMode)
                    && !ALL_TOPICS_ACTION_ID.equals(getId()))
                    || (PreferenceStore_viewerMode_hierarchical
                            .equals(viewerMode)
                            && !HIERARCHICAL_ACTION_ID.equals(getId()))
                    || (PreferenceStore_viewerMode_flat.equals(viewerMode)
                            && !FLAT_ACTION_ID.equals(getId()))) {
                switched(getNewState());
            }
        }

        private String getNewState() {
            // Any id other than the first two maps to flat.
            if (ALL_TOPICS_ACTION_ID.equals(getId())) {
                return PreferenceStore_viewerMode_allTopics;
            } else if (HIERARCHICAL_ACTION_ID.equals(getId())) {
                return PreferenceStore_viewerMode_hierarchical;
            } else {
                return PreferenceStore_viewerMode_flat;
            }
        }

    }

    private class ViewerModeMenuCreator implements IMenuCreator {

        /**
         * Built on first request and reused afterwards; dispose clears it so the next getMenu call
         * builds fresh actions and items.
         */
        private Menu menu;

        private IAction allTopicsAction;

        private IAction hierarchicalAction;

        private IAction flatAction;

        @Override
        public Menu getMenu(Control parent) {
            // Whichever getMenu overload runs first fixes the menu's parent, since both overloads
            // share the same cached field.
            if (menu == null) {
                menu = new Menu(parent);
                fillMenu(menu);
            }
            return menu;
        }

        @Override
        public Menu getMenu(Menu parent) {
            if (menu == null) {
                menu = new Menu(parent);
                fillMenu(menu);
            }
            return menu;
        }

        private void fillMenu(Menu menu) {
            allTopicsAction = new ViewerModeRadioAction(
                    ALL_TOPICS_ACTION_ID,
                    GanttMessages.GanttView_AllTopics_text);
            ActionContributionItem item0 = new ActionContributionItem(
                    allTopicsAction);
            // Index -1 appends the item, so the entries appear in the order all topics,
            // hierarchical, flat.
            item0.fill(menu, -1);
            hierarchicalAction = new ViewerModeRadioAction(HIERARCHICAL_ACTION_ID,
                    GanttMessages.GanttView_TasksOnly_text);
            ActionContributionItem item1 = new ActionContributionItem(
                    hierarchicalAction);
            item1.fill(menu, -1);
            flatAction = new ViewerModeRadioAction(FLAT_ACTION_ID,
                    GanttMessages.GanttView_TasksOnlyFlat_text);
            ActionContributionItem item2 = new ActionContributionItem(
                    flatAction);
            item2.fill(menu, -1);

            // The initial check state follows the same rule as setInitialTooltip, so an
            // unrecognized stored value checks the flat item.
            String viewerMode = getViewerMode();
            if (PreferenceStore_viewerMode_allTopics.equals(viewerMode)) {
                allTopicsAction.setChecked(true);
            } else if (PreferenceStore_viewerMode_hierarchical
                    .equals(viewerMode)) {
                hierarchicalAction.setChecked(true);
            } else {
                flatAction.setChecked(true);
            }

        }

        @Override
        public void dispose() {
            if (menu != null) {
                menu.dispose();
                menu = null;
            }
        }

    }

}
